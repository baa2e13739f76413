/*
 * Regroups one PID's transport packets into blocks running from one payload unit start to the
 * next, concatenating payloads in a FrankensteinByteSequence with the pointer field removed.
 * Blocks are built lazily by nextBlock as get asks for indexes: cursor walks base, fbs holds the
 * block being assembled, and eof stops all reading once base is exhausted. Bytes seen before the
 * first unit start, and pointer-skipped bytes at the very start, come out as blocks flagged
 * garbage. Each block's index is its position in this list, and size() counts only the blocks
 * built so far.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.pi.LeafPacketInterpreter;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * Wrap an existing list that represents a single transport PID, and
 * cheat a little so that consecutive PES "payloads" can be grouped
 * as if there were no one-byte pointer fields at the front of most
 * "payloads".
 *
 */
public
class LazyPseudoPUSIList<T extends PacketInterpreter.Numbered> extends AbstractList<LazyPseudoPUSIList.PUSIBlock> {
    PacketInterpreter parent;
    List<? extends T> base;
    private int pid;
    /**
     * Blocks built so far; a block's index equals the list size when it was created.
     */
    List<PUSIBlock> packets;
    int cursor = 0;
    boolean eof = false;
    FrankensteinByteSequence fbs = null;

    public LazyPseudoPUSIList( List<? extends T> base, int pid, PacketInterpreter parent ) {
        this.base = base;
        this.pid = pid;
        this.parent = parent;
        this.packets = new ArrayList<PUSIBlock>();
    }

    public synchronized
    LazyPseudoPUSIList.PUSIBlock get( int index ) {
        // Once eof is set the loop stops, and packets.get throws IndexOutOfBoundsException for an
        // index not built, which isEmpty and LazyIterator rely on.
        while( index >= packets.size() && !eof ) {
            getNextPacket();
        }
        return packets.get( index );
    }

    private synchronized
    void getNextPacket() {
        if( eof ) {
            return;
        }
        // nextBlock returns null only at end of input with no pending bytes, in which case nothing
        // is added.
        PUSIBlock newPacket = nextBlock( packets.size() );
        if( newPacket != null ) {
            packets.add( newPacket );
        }
    }

    private
    PUSIBlock nextBlock( long packetNumber )
    {
        // first is true when no block was in progress; a block closed while first is still true
        // did not begin at a unit start and is labelled garbage.
        boolean first = (fbs == null);
        try {
            try {
                while( true ) {
                    // base.get throws IndexOutOfBoundsException past its end, caught below as end
                    // of input; entries that are not transport packets or carry another PID are
                    // skipped.
                    T pi = base.get( cursor++ );
                    if( pi instanceof MPEGTransportPacket ) {
                        MPEGTransportPacket pkt = (MPEGTransportPacket) pi;
                        if( pkt.decoder.getPID() == pid ) {
                            ByteSequence payload = pkt.decoder.getPayloadBuffer();
                            if( fbs == null ) {
                                fbs = new FrankensteinByteSequence();
                                if( pkt.getPayloadUnitStartIndicator() ) {
                                    // The first payload byte is the pointer field: with pointer 3,
                                    // payload bytes 1..3 finish the previous unit and the new unit
                                    // begins at byte 4.
                                    int skip = payload.getUnsignedByte( 0 );
                                    fbs.add( new ShiftedSequence( payload, skip+1 ) );
                                    if( skip > 0 ) {
                                        // At the very start those skipped bytes belong to a unit
                                        // whose beginning was never seen, so they are returned
                                        // alone as garbage while fbs already holds the new unit
                                        // for the next call.
                                        return fabricateGarbageGob(
                                            packetNumber,
                                            new Subsequence( payload, 1, skip )
                                        );
                                    }
                                    // The block opened here starts at a unit start, so it will
                                    // close as payload rather than garbage.
                                    first = false;
                                } else {
                                    fbs.add( payload );
                                }
                            } else {
                                if( pkt.getPayloadUnitStartIndicator() ) {
                                    int skip = payload.getUnsignedByte( 0 );
                                    if( skip > 0 ) {
                                        // Mid-stream, the pointer-skipped bytes complete the
                                        // pending block before it is closed.
                                        fbs.add( new Subsequence( payload, 1, skip ) );
                                    }
                                    PUSIBlock newPacket;
                                    if( first ) {
                                        newPacket = fabricateGarbageGob( packetNumber, fbs );
                                    } else {
                                        newPacket = fabricatePayloadGob( packetNumber, fbs );
                                    }
                                    // A fresh sequence starts the next unit with the bytes after
                                    // the pointer field.
                                    fbs = new FrankensteinByteSequence();
                                    fbs.add( new ShiftedSequence( payload, skip+1 ) );
                                    return newPacket;
                                } else {
                                    fbs.add( payload );
                                }
                            }
                        }
                    }
                }
            } catch( IndexOutOfBoundsException e ) {
                // Running off the end of base closes the pending block as payload and stops all
                // further reads; with no packet of this PID seen there is no block to close.
                eof = true;
                return (fbs == null) ? null : fabricatePayloadGob( packetNumber, fbs );
            }
        } catch( Exception e ) {
            // Any other failure is printed and the pending bytes are returned as a block flagged
            // garbage.
            e.printStackTrace();
            return new PUSIBlock( "fractured payload", parent, fbs, packetNumber, true );
        }
    }

    private
    PUSIBlock fabricateGarbageGob(
    long packetNumber,
        ByteSequence buffer
    ) {
        return new PUSIBlock(
            "initial garbage",
            parent,
            buffer, packetNumber,
            true
        );
    }

    private
    PUSIBlock fabricatePayloadGob(
        long packetNumber,
        ByteSequence buffer
    ) {
        StringBuffer msg = new StringBuffer();
        msg.append( "pseudo PUSI payload gob\n" );
        msg.append( "==\n" );
        try {
            // The transport packet number where the block starts is added to the message when it
            // can be found; an IOException is printed and the message is kept without it.
            Long pktNumber = MPEGTransportPacket.lookupPacketNumber( buffer );
            if( pktNumber != null ) {
                msg.append( "starts in pkt #" + pktNumber );
            }
        } catch( IOException e ) {
            e.printStackTrace();
        }
        return new PUSIBlock(
            msg.toString(), parent,
            buffer, packetNumber, false
        );
    }

    public synchronized
    int size() {
        if( !eof ) {
            new Exception( "LazyPESList.size()" ).printStackTrace();
        }
        return packets.size();
    }

    public
    Iterator<PUSIBlock> iterator() {
        return new LazyPESList.LazyIterator<PUSIBlock>( this );
    }

    public
    boolean isEmpty() {
        try { this.get(0); return false; } catch( IndexOutOfBoundsException e ) { return true; }
    }

    public
    String toString() {
        return "LazyPUSISplitList";
    }

    public
    static class PUSIBlock
        extends LeafPacketInterpreter
        implements PacketInterpreter.Numbered
    {

        public final String msg;
        public final ByteSequence buffer;
        public final boolean garbage;
        public final long index;
        public PUSIBlock(
            String msg,
            TreeNode parent,
            ByteSequence buffer,
            long index,
            boolean garbage
        ) {
            super(parent);
            this.msg = msg;
            this.buffer = buffer;
            this.index = index;
            this.garbage = garbage;
        }

        public long getLength() {
            return buffer.getLength();
        }

        public long getIndex() {
            return index;
        }

        public
        Component getReadout() {
            return this.scrolledTextWithHex( msg, buffer );
        }

        public
        String treeLabel() {
            return MessageFormat.format( "pseudo-PUSI #{0}", Long.valueOf( index ) );
        }
    }
}
