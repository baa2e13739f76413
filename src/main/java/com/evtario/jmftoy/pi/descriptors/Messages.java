package com.evtario.jmftoy.pi.descriptors;

/**
 * Looks up message strings by delegating to com.evtario.jmftoy.pi.Messages.
 */
public class Messages
{
    /**
     * Throws so that this lookup-only class is never instantiated, not even by reflection.
     */
    private Messages() throws Exception
    {
        throw new Exception("don't call me");
    }

    public static String getString(String key)
	{
		return com.evtario.jmftoy.pi.Messages.getString(key);
	}

}
