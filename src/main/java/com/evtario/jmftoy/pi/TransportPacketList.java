/*
 * Presents a transport stream buffer as a random-access list of packet interpreters. The
 * constructor fixes the packet length at 188 or 204 by counting 0x47 sync bytes at probe
 * positions. findOffset verifies packets lazily, moving forward from lastVerifiedPacket. When a
 * sync byte is missing, it scans ahead to the next one and records an imperfection: the packet
 * index where counting resumes and the cumulative byte shift. findShift, findLength and size read
 * that list so that get can cut each packet's exact subsequence, and the shared state is only
 * touched inside synchronized methods.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.io.EOFException;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.TreeNode;

/** allow iteration over the packets of a transport byte stream. The buffer needs to be packet aligned at the start. */
public class TransportPacketList extends AbstractList<PacketInterpreter.Numbered>
{
    /**
     * Handed to every packet created, and may be null.
     */
    private TreeNode parent;
    private final ByteSequence buffer;

    /**
     * Each entry is {packet index, shift}, where the packet starts at index*packetLength+shift.
     * Entries are appended in increasing index order as findOffset scans.
     */
    List<long[]> imperfections = new ArrayList<long[]>();
    /**
     * Packets with lower indexes than this have already been checked for sync.
     */
    int lastVerifiedPacket = 0;
    public final int packetLength;

    /**
     * Create the packets list.
     * 
     * @param buffer the required buffer
     * @param parent the parent for the packets, optional
     */
    public TransportPacketList(
            TreeNode parent,
            ByteSequence buffer)
    {
        if (buffer == null)
            throw new NullPointerException("buffer may not be null");
        
        this.parent = parent;
        this.buffer = buffer;
        // Chosen once here, and all offset arithmetic below depends on it.
        packetLength = guessPacketLength();
    }

    /**
     * Number of sync positions tested per candidate length at each start offset.
     */
    public static final int PROBE_COUNT = 10;

    /**
     * Tries start offsets 0 to 203. At the first offset where either length finds at least 5 of
     * its 10 probed sync bytes, the length with more hits wins, and a tie goes to 188. For
     * example, 10 hits for 188 and 3 for 204 at offset 0 gives 188. If no offset qualifies, 188 is
     * returned.
     */
    private int guessPacketLength()
    {
        int skew = 0;
        while (skew < 204)
        {
            int right188 = guessRight(
                    188,
                    skew);
            int right204 = guessRight(
                    204,
                    skew);
            if (right188 >= 5 || right204 >= 5)
            {
                if (right188 < right204)
                    return 204;
                // in case of ties, prefer 188
                return 188;
            }
            skew++;
        }
        return 188;
    }

    private int guessRight(
            int packetLength,
            int skew)
    {
        int rval = 0;

        try
        {
            // Probing stops at the end of the buffer, so short buffers can score fewer than
            // PROBE_COUNT. A read error keeps the count found so far.
            for (int i = 0; i < PROBE_COUNT && buffer.hasByteAt(skew + i * packetLength); i++)
            {
                if (0x47 == buffer.getUnsignedByte(skew + i * packetLength))
                    rval++;
            }
        }
        catch (IOException e)
        {
            // no more to do
        }
        return rval;
    }

    @Override
    public int size()
    {
        // Subtracts the last shift before dividing. With no imperfections, a 1880-byte buffer
        // holds 1880/188 = 10 packets. Only imperfections found so far are counted.
        return (int) ((buffer.getLength() - getLastImperfection()) / packetLength);
    }

    @Override
    public PacketInterpreter.Numbered get(
            int index)
    {
        // May extend the verified scan up to index, adding imperfections as it goes.
        long base = findOffset(index);

        if (!buffer.hasByteAt(base))
        {
            throw new IndexOutOfBoundsException(
                    "asked for transport packet beyond the end of the buffer (" + index + ">=" + size() + ')');
        }

        int pLength = findLength(index);
        // The final packet may be cut short at the end of the buffer.
        int length = (int) Math.min(
                pLength,
                buffer.getLength() - base);
        if (base < 0)
        {
            throw new IllegalStateException(
                    index + "*" + pLength + " = " + base);
        }
        ByteSequence subBuffer = new Subsequence(
                buffer,
                base,
                length);
        // A packet that fails to parse becomes a BogusPacket carrying the error text, so the list
        // still yields an element at every index.
        try
        {
            MPEGTransportPacket packet = new MPEGTransportPacket(
                    parent,
                    subBuffer,
                    index);
            return packet;
        }
        catch (Exception e)
        {
            System.err.println(e.getMessage());
            BogusPacket bp = new BogusPacket(
                    e.getLocalizedMessage(),
                    parent,
                    subBuffer,
                    index);
            return bp;
        }
    }

    /**
     * Verifies up to index+1 first, so any imperfection where the next packet begins has already
     * been recorded. If packet index+1 begins an imperfection, the length is packetLength plus the
     * change in shift. For example, with packetLength 188 and a first entry {6, -178}, packet 5 is
     * 188-178 = 10 bytes long. Otherwise it is packetLength.
     */
    public synchronized int findLength(
            int index)
    {
        // skip everthing we aren't already sure of
        try
        {
            findOffset(index + 1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // iterative check max and min
        int bottom = 0;
        int middle, above = middle = (imperfections.size() - 1);

        // The first entry has no predecessor, so its shift is taken relative to zero.
        if (middle >= 0)
        {
            long[] curr = getImperfection(0);
            if ((index + 1) == curr[0])
            {
                return (int) (packetLength + curr[1]);
            }
        }

        // Binary search over the entries by start index. getImperfection(-1) returns {0,0}, so
        // comparing against entry 0 still works.
        while (bottom <= above)
        {
            long[] curr = getImperfection(middle);
            long[] prev = getImperfection(middle - 1);
            if ((index + 1) == curr[0])
            {
                return (int) (packetLength + curr[1] - prev[1]);
            }
            else if (index < curr[0])
            {
                above = middle - 1;
                middle = (bottom + above) / 2;
            }
            else
            {
                bottom = middle + 1;
                middle = (bottom + above) / 2;
            }
        }

        return packetLength;
    }

    /**
     * A negative n yields a fresh {0,0}, meaning no shift before the first entry.
     */
    public synchronized long[] getImperfection(
            int n)
    {
        if (n < 0)
            return new long[] { 0, 0 };

        return imperfections.get(n);
    }

    /**
     * Returns zero when there are no entries or index comes before the first one. Otherwise it
     * binary-searches the entries for the one governing index and returns its shift, returning at
     * once on an exact start match.
     */
    public synchronized long findShift(
            int index)
    {
        if (imperfections.size() < 1)
            return 0;

        long[] curr = getImperfection(0);
        if (index < curr[0])
            return 0;

        int below = 0;
        int above, middle = above = imperfections.size() - 1;
        while (middle > below)
        {
            curr = getImperfection(middle);
            if (index == curr[0])
                return curr[1];
            else
            if (index > curr[0])
            {
                below = middle;
                middle = (below + above) / 2;
            }
            else
            {
                above = middle;
                middle = (below + above) / 2;
            }
        }

        curr = getImperfection(middle);
        return curr[1];
    }

    public synchronized long findOffset(
            int index)
    {
        // Scans only when index lies beyond the verified range; otherwise the offset is plain
        // arithmetic.
        if (index > lastVerifiedPacket)
        {
            long shift = findShift(lastVerifiedPacket);
            long base = lastVerifiedPacket * (long) packetLength + shift;
            try
            {
                while (lastVerifiedPacket < index && buffer.hasByteAt(base))
                {
                    if (0x47 == getByteOrNegative(
                            buffer,
                            base))
                    {
                        lastVerifiedPacket++;
                        base += packetLength;
                    }
                    else
                    {
                        // Worked case with packetLength 188: packet 5 is expected at 940 but has
                        // no sync byte, and the next 0x47 is at 950. Shift becomes -188+10 = -178
                        // and {6, -178} is recorded. Packet 6 then starts at 6*188-178 = 950, and
                        // packet 5 spans the 10 stray bytes.
                        shift -= packetLength;
                        // Let's try scraping away to the next sync byte...
                        while (buffer.hasByteAt(base) && (0x47 != getByteOrNegative(
                                buffer,
                                base)))
                        {
                            base += 1;
                            shift += 1;
                        }
                        lastVerifiedPacket++;
                        imperfections.add(new long[] { lastVerifiedPacket, shift });
                    }

                }
                // Returns the offset of packet lastVerifiedPacket, which is index unless the
                // buffer ran out first.
                return base;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // give something back, apparently we got more than we bargained for
                return base;
            }
        }
        // Offset of an already verified packet, from the shift recorded for it.
        return index * (long) packetLength + findShift(index);
    }

    /**
     * End of file still propagates. Any other read error yields -1, which never equals 0x47 and so
     * counts as a missing sync byte.
     */
    private static int getByteOrNegative(
            ByteSequence buffer,
            long base) throws EOFException
    {
        try
        {
            return buffer.getByte(base);
        }
        catch (EOFException e)
        {
            throw e;
        }
        catch (IOException e)
        {
            // Not sure why, but the other end of this should be satisfied anyways
        }

        return -1;
    }

    /**
     * Shift of the newest entry, or 0 when none has been found.
     */
    public synchronized long getLastImperfection()
    {
        if (imperfections.isEmpty())
            return 0;

        long[] last = imperfections.get(imperfections.size() - 1);
        return last[1];
    }

    /**
     * Replaces the entries and marks every packet up to the last entry's index as verified. An
     * empty list resets that mark to 0 through the {0,0} sentinel.
     */
    public synchronized void debug_setImperfections(
            List<long[]> newImperfections)
    {
        imperfections = newImperfections;
        lastVerifiedPacket = (int) getImperfection(newImperfections.size() - 1)[0];
    }

    /**
     * Wraps the same buffer in a TransportPacketBag, with no packet alignment or imperfection data
     * passed along.
     */
    public TransportPacketBag asBag()
    {
        return new TransportPacketBag(
                buffer);
    }

    /**
     * Yields the decoder of each element by casting it to MPEGTransportPacket, so any other
     * element type raises ClassCastException.
     */
    static public class DecoderIterator<T extends PacketInterpreter> implements Iterator<MPEGTransportPacketDecoder>
    {
        private Iterator<T> base;

        public DecoderIterator(
                Iterator<T> base)
        {
            this.base = base;
        }

        @Override
        public boolean hasNext()
        {
            return base.hasNext();
        }

        @Override
        public MPEGTransportPacketDecoder next()
        {
            return ((MPEGTransportPacket) base.next()).decoder;
        }

        @Override
        public void remove()
        {
            // Removal is refused because the underlying list is derived from the buffer.
            throw new UnsupportedOperationException();
        }

    }

    /**
     * Each call to iterator() starts a new pass over this list.
     */
    public Iterable<MPEGTransportPacketDecoder> decoders()
    {
        return new Iterable<MPEGTransportPacketDecoder>()
        {

            @Override
            public Iterator<MPEGTransportPacketDecoder> iterator()
            {
                return new DecoderIterator<>(
                        TransportPacketList.this.iterator());
            }
        };

    }
}
