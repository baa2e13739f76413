/*
 * Maps message keys to text from the package's resource bundle, which is loaded once when the
 * class initialises.
 */
package com.evtario.jmftoy;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up message strings in the resource bundle com.evtario.jmftoy.messages.
 */
public class Messages
{
    private static final String BUNDLE_NAME = "com.evtario.jmftoy.messages"; //$NON-NLS-1$

    /**
     * A missing bundle makes class initialisation fail, so getString never gets to fall back to a
     * placeholder.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    /**
     * Throws so that this lookup-only class is never instantiated, not even by reflection.
     */
    private Messages() throws Exception
    {
        throw new Exception("don't call me");
    }

    /**
     * Never throws, since some keys are read in static initialisers: a key missing from the
     * bundle comes back as '!' + key + '!'.
     */
    public static String getString(String key)
    {
        try
        {
            return RESOURCE_BUNDLE.getString(key);
        }
        catch (MissingResourceException e)
        {
            return '!' + key + '!';
        }
    }

}
