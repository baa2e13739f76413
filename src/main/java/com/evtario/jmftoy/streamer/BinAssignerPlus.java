/*
 * Gives one stream its share of transport-packet slots from a shared BinAssigner. nextPacketTarget
 * draws symbols until one equals this instance's binIndex, then returns a PacketCandidate2 for the
 * assigner's current packet cursor in the multiplexer.
 */
package com.evtario.jmftoy.streamer;

public class BinAssignerPlus
{
    protected TransportMultiplexer.BinAssigner binAssigner;
    protected final int binIndex;
    TransportMultiplexer mx;

    public BinAssignerPlus(TransportMultiplexer.BinAssigner binAssigner, int binIndex, TransportMultiplexer multiplexer)
    {
        this.binAssigner = binAssigner;
        this.binIndex = binIndex;
        this.mx = multiplexer;
    }

    public BinAssignerPlus(int[] symbolRates, int binIndex, TransportMultiplexer multiplexer) 
    {
        this(new TransportMultiplexer.BinAssigner(symbolRates), binIndex, multiplexer);
    }

    private boolean nextPacketIsMine()
    {
        return this.binAssigner.nextSymbol() == this.binIndex;
    }

    private int getCursor()
    {
        return this.binAssigner.packetCursor;
    }

    public int getFinalizedCursor()
    {
        return this.getCursor();
    }

    public PacketCandidate2 nextPacketTarget()
    {
        return this.nextPacketTarget(null);
    }

    public PacketCandidate2 nextPacketTarget(Integer maxPacketIndex)
    {
        do {
            // With a limit, returns null once the cursor reaches maxPacketIndex before a matching
            // symbol is drawn.
            if (maxPacketIndex != null && getCursor() >= maxPacketIndex) {
                return null;
            }
        } while (!nextPacketIsMine());
        return currentPacketTarget();
    }

    /**
     * Draws no symbol; it only wraps the current cursor position.
     */
    public PacketCandidate2 currentPacketTarget()
    {
        return new PacketCandidate2(mx, getCursor());
    }
}
