/*
 * Declares per-packet handling of interpreted packets, a wrap-up step, and access to a wrapper
 * node.
 */
package com.evtario.jmftoy.pi;

public interface PacketTreeBuilder<PI extends PacketInterpreter>
{
    public void wrapUpPacketProcessing();
    
    public void handleOnePacket(PI pi);
    
    public PacketInterpreter getWrapperNode();
}
