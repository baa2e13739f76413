/*
 * Rewrites, in place, the packets of one PID in a transport file so that several consecutive PES
 * packets are merged into one whose payload reaches a block size. Packets of that PID are queued
 * in a workspace as they stream by, and pickSubset finds where the running PES payload total first
 * reaches blockSize. maybeRewrite hands the packets before that point to CCRewriter, which
 * fabricates one PES header and uses BufferStomper to write the header and payloads back over the
 * same packets. It then pads the last packet and spreads the filled packets over the run, with
 * NULL packets in the remaining slots. The rewriter's rotation carries across runs so later
 * continuity counters stay consecutive.
 */
package com.evtario.jmftoy.repair;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FrankensteinByteSequence;
import com.evtario.jmftoy.ManyTool;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.TransportPacketAdaptationDecoder;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class RepackAudio
{
    /**
     * Only packets with this PID are processed; blockSize is the PES payload total, in bytes, that
     * closes a run.
     */
    int pid;
    int blockSize;

    //
    // render all ES from a PID: reassemble
    // fragmented packets and elide adaptation fields:
    // =========================================================

    private ArrayList<MPEGTransportPacketDecoder> workspace;
    /**
     * A single rewriter serves the whole file, because its rotation must add up over every run.
     */
    private CCRewriter ccRewrite;

    public RepackAudio(int pid, int blockSize)
    {
        this.blockSize = blockSize;
        this.pid = pid;
        // A capacity hint only: 2 * 1600 / 188 = 17 for the default block size.
        workspace = new ArrayList<MPEGTransportPacketDecoder>(2 * blockSize / 188);
        ccRewrite = new CCRewriter();
    }

    /**
     * Arguments are file [pid [blockSize]], parsed as decimal; the defaults 0x1e2 (482) and 1600
     * match the label used when no file is given.
     */
    public static void main(String[] argv)
        throws IOException
    {
        if (argv.length < 1)
            {
                ManyTool.jigger("repack audio 482[1600]",
                                RepackAudio.class);
            }
        else
            {
                final int pid;
                final int blockSize;

                if (argv.length > 1)
                    {
                        pid = Integer.parseInt(argv[1]);
                        if (argv.length > 2)
                            {
                                blockSize = Integer.parseInt(argv[2]);
                            }
                        else
                            {
                                blockSize = 1600;
                            }
                    }
                else
                    {
                        pid = 0x1e2;
                        blockSize = 1600;
                    }

                rewriteFile(new File(argv[0]),
                            pid,
                            blockSize);
            }
    }

    private static void rewriteFile(File f, 
                                    int pid,
                                    int blockSize)
        throws IOException
    {
        RepackAudio ra = new RepackAudio(pid, blockSize);
        // Opened read-write; no other file is written, so every change goes to f itself.
        TransportPacketBag bag = new TransportPacketBag(f, "rw");

        final int progressScale = 1000;
        final JProgressBar zoom = new JProgressBar(0, progressScale);
        final JFrame fr = new JFrame("rewriting "+f);
        Container p = fr.getContentPane();
        p.setLayout(new BorderLayout());
        p.add(zoom);
        {
            p.add(new JLabel(f.getPath()),
                  BorderLayout.NORTH);
        }
        fr.pack();
        long flen = f.length();
        
        fr.setVisible(true);
        try
            {
                for(MPEGTransportPacketDecoder pkt : bag)
                    {
                        ra.process(pkt);
                        // cursor is one past the file offset of this packet's last byte. For
                        // example, a packet ending at offset 939,999 of a 1,880,000-byte file
                        // gives 1000 * 940000 / 1880000 = 500, half the bar. The product is
                        // computed in long, so large files do not overflow before the division.
                        long cursor = 1 + pkt.buffer.getTrueOffset(pkt.buffer.getLength()-1);
                        int frac = (int) (progressScale * cursor / flen);
                        zoom.setValue(frac);
                    }
                // The packets after the last repacked run follow the nulled ones too.
                ra.ccRewrite.tweakCC(ra.workspace);
            }
        finally
            {
                // The frame is hidden and released even when processing throws.
                fr.setVisible(false);
                fr.dispose();
            }
    }

    /**
     * Each matching packet triggers a fresh attempt, so a run is cut as soon as the PUSI that
     * overruns the block size arrives.
     */
    public void process(MPEGTransportPacketDecoder pkt)
    {
        if (pkt.getPID() != pid)
            {
                return;
            }

        workspace.add(pkt);

        maybeRewrite(workspace, ccRewrite);
    }
    
    private void maybeRewrite(List<MPEGTransportPacketDecoder> workspace, 
                              CCRewriter ccRewrite)
    {
        List<ElementaryPacketDecoder> pess = new ArrayList<ElementaryPacketDecoder>();
        int[] overloadPUSI = new int[] {0};
        // pickSubset rebuilds the PES list from the whole workspace on each call, so pess starts
        // empty every time.
        boolean issuesRaised = pickSubset(workspace, pess, overloadPUSI);
        if (overloadPUSI[0] < 0)
            {
                // block size not reached yet:
                // need more packets to go on:
                return;
            }
        // An exception from rewrite is printed, and the run is still dropped below like any other.
        if (!issuesRaised)
            {
                try 
                    {
                        ccRewrite.rewrite(workspace.subList(0, overloadPUSI[0]), 
                                          pess);
                    }
                catch (Exception e)
                    {
                        e.printStackTrace();
                    }
            }
        else
            {
                // Packets left unrewritten still follow the nulled ones.
                ccRewrite.tweakCC(workspace.subList(0, overloadPUSI[0]));
            }

        // drop the packets before the overrunning PUSI from the workspace.
        for(int i=overloadPUSI[0]-1; i>=0; i--)
            {
                // Removing from the highest index down keeps each remaining index valid; the
                // packet at the old overloadPUSI index, which starts the next PES, becomes
                // workspace[0].
                workspace.remove(i);
            }
    }

    // workspace:     in
    // pess, overloadPUSI: out
    // return value:  issues raised? (if none, result is lawful)
    private boolean pickSubset(List<MPEGTransportPacketDecoder> workspace, 
                               List<ElementaryPacketDecoder> pess, 
                               int[] overloadPUSI)
    {
        // gather payload sub-buffers to here:
        FrankensteinByteSequence fbs = new FrankensteinByteSequence();

        // -1 means no overrun yet; it stays -1 when the workspace ends before the total reaches
        // blockSize.
        overloadPUSI[0] = -1;
        MPEGTransportPacketDecoder pkt;
        for(int i=0; i<workspace.size(); i++)
            {
                pkt = workspace.get(i);

                // as soon as the payload overflows the block size,
                // mark the LAST PES packet considered
                // and record the transport position of the BLAMming PUSI.

                try
                    {
                        // A PUSI closes the PES gathered so far, while the first packet and any
                        // packets before the first PUSI only add payload. Example with blockSize
                        // 1600 and 576-byte PES payloads: the second PUSI gives 0 + 576 < 1600 and
                        // the third gives 1152. The fourth gives 1152 + 576 = 1728 >= 1600, so
                        // three PESs are kept and overloadPUSI is the fourth PUSI's index.
                        if (pkt.getPayloadUnitStartIndicator()
                            && (fbs.getLength() > 0))
                            {
                                ElementaryPacketDecoder pes =
                                    new ElementaryPacketDecoder(fbs, true);
                        
                                if (totalPayload(pess) + pes.getPayloadLength() >= blockSize)
                                    {
                                        // The overrunning PES is kept in the run; it ends just
                                        // before packet i, so all of pess lies in
                                        // workspace[0..i-1] and packet i starts the next run.
                                        pess.add(pes);
                                        overloadPUSI[0] = i;
                                        // stops at first overrun.
                                        return false;
                                    }
                                pess.add(pes);

                                // A fresh sequence for each PES, so each decoder sees only its own
                                // payloads.
                                fbs = new FrankensteinByteSequence();
                            }
                        fbs.add(pkt.getPayloadBuffer());
                    }
                catch (Exception e)
                    {
                        // On a decode failure the packets before this one are reported, so the
                        // caller drops them unrewritten; a failing first packet is dropped alone.
                        overloadPUSI[0] = Math.max(i, 1);
                        return true;
                    }
            }
        return false;
    }

    // writes byte buffers across the payloads of a run of transport packets.
    public static class BufferStomper
    {
        /**
         * Together with payloadOffset, this is a write cursor kept across calls: the index of the
         * packet being filled and the byte position within its payload.
         */
        int pktNum = 0;
        int payloadOffset = 0;
        List<MPEGTransportPacketDecoder> transport;

        public BufferStomper(List<MPEGTransportPacketDecoder> transport)
        {
            this.transport = transport;
        }
            
        /**
         * Writes the whole buffer, spilling into the following packets as each payload fills; the
         * call for the payloads resumes where the header call stopped. Each packet is scrubbed
         * just before writing, so an emptied adaptation field gives its room to payload. Running
         * past the end of the list makes transport.get throw IndexOutOfBoundsException.
         */
        public void copyBufferIntoPayloads(byte[] buffer)
            throws IOException, DecodeException
        {
            int subcursor = 0;
            while (subcursor < buffer.length)
                {
                    MPEGTransportPacketDecoder pkt =
                        transport.get(pktNum);

                    scrubAdaptation(pkt);
                        
                    ByteSequence tgt = pkt.getPayloadBuffer();
                    int w = fullWrite(tgt,
                                      payloadOffset,
                                      buffer, 
                                      subcursor,
                                      buffer.length - subcursor);
                    subcursor += w;
                    payloadOffset += w;
                    // A zero-length payload gives w = 0 and moves straight to the next packet, so
                    // the loop does not stall on it.
                    if (payloadOffset >= tgt.getLength())
                        {
                            pktNum++;
                            payloadOffset = 0;
                        }
                }
        }

        /**
         * Example: a 184-byte payload filled to offset 100 grows the adaptation field by 84, so
         * the 100 data bytes end exactly at byte 187. Afterwards pktNum counts every packet that
         * holds data.
         */
        private void padFinalPayload()
            throws IOException, DecodeException
        {
            if (payloadOffset > 0)
                {
                    MPEGTransportPacketDecoder pkt =
                        transport.get(pktNum);
                    ByteSequence tgt = pkt.getPayloadBuffer();
                    expandAdaptationBy(pkt, 
                                       (int) (tgt.getLength() - payloadOffset));
                    ++pktNum;
                }
        }

        /**
         * Must run before nullInterleave, which moves packets by index; slots from pktNum on need
         * no change because nullInterleave overwrites each of them.
         */
        private void fixPUSI()
        {
            transport.get(0).setPayloadUnitStartIndicator(true);
            for(int i=1; i<pktNum; i++)
                {
                    transport.get(i).setPayloadUnitStartIndicator(false);
                }
        }

        /**
         * spread the filled packets evenly over the whole list, working
         * backwards from the end; slots not taken by a filled packet
         * are overwritten with NULL packets.
         *
         * @return number of packets turned into NULL packets
         */
        private int nullInterleave()
            throws IOException
        {
            // last packet holding payload:
            int tail = pktNum - 1;
            // The error term works as in line drawing: each slot from the back adds n to r, and a
            // filled packet is placed whenever r reaches the list size. Example with 10 slots and
            // 4 filled: slots 9 and 8 become NULL (r = 4, 8), and slot 7 takes packet 3 (12 -> 2).
            // Slot 6 is NULL, slot 5 takes packet 2 (10 -> 0), slots 4 and 3 are NULL, slot 2
            // takes packet 1 and slot 1 is NULL; packet 0 stays in slot 0, and 6 slots are nulled.
            int n = pktNum;
            int r = 0;
            final int denom = transport.size();
            // slot being filled, from the back:
            int i = transport.size() - 1;
            int countNulled = 0;
            while(i > tail)
                {
                    r += n;
                    if (r >= denom)
                        {
                            // The source index tail is always below i, and every slot above i is
                            // already written, so a packet is copied before its own slot can be
                            // overwritten. When i reaches tail, the rest are already in place;
                            // with every slot filled, nothing moves and 0 is returned.
                            ByteSequence src = transport.get(tail).buffer;
                            ByteSequence dst = transport.get(i).buffer;
                            copy(dst, src);
                            r -= denom;
                            tail--;
                            i--;
                        }
                    else
                        {
                            craftNULLPacket(transport.get(i).buffer);
                            countNulled++;
                            i--;
                        }
                }
            return countNulled;
        }

        /**
         * Moves up to dst's length of bytes, so whole packets are copied, including the headers
         * already set by tweakCC and fixPUSI.
         */
        private static void copy(ByteSequence dst, ByteSequence src)
            throws IOException
        {
           // TODO make this more efficient...
            byte[] buf = new byte[(int) dst.getLength()];
            int n = AbstractByteSequence.fullRead(src, buf);
            fullWrite(dst, 0L, buf, 0, n);
        }

    }

    public static class CCRewriter
    {
        // CC ("continuity counter") rotate
        int rotate = 0;

        /**
         * shift each packet's continuity counter by the current rotation.
         */
        public void tweakCC(List<MPEGTransportPacketDecoder> transport)
        {
            // rotate starts at 0 and never increases; setContinuityCounter is given cc + rotate as
            // it is.
            for (MPEGTransportPacketDecoder pkt : transport)
                {
                    int cc = pkt.getContinuityCounter();
                    pkt.setContinuityCounter(cc + rotate);
                }
        }
        
        // split & elide, cc-tweak.
        public void rewrite(List<MPEGTransportPacketDecoder> transport,
                            List<ElementaryPacketDecoder> pess)
            throws IOException, DecodeException
        {
            final byte[] concatenatedPayloads = concatenatePayloads(pess);

            // The merged PES takes its stream id, PTS and DTS from the first PES of the run, with
            // the total payload size as its length.
            ElementaryPacketDecoder firstPES = pess.get(0);

            // build composite PES header
            final byte[] header =
                ElementaryPacketDecoder.fabricateHeader(firstPES.getStreamID(),
                                                        concatenatedPayloads.length,
                                                        firstPES.getPTS(),
                                                        firstPES.getDTS());
            // Uses the rotation from earlier runs and is applied before packets are moved, so each
            // carries its adjusted counter to its new slot. Example with rotate 0: a 10-packet run
            // with counters c..c+9, of which 4 stay filled, keeps c..c+3 and lowers rotate by 6.
            // The next run's first packet, c+10, then becomes c+4.
            tweakCC(transport);
            BufferStomper x = new BufferStomper(transport);
            x.copyBufferIntoPayloads(header);
            x.copyBufferIntoPayloads(concatenatedPayloads);
            x.padFinalPayload();
            x.fixPUSI();
            // Each nulled slot removes one packet of this PID from the stream, so every later
            // packet of the PID is shifted back by that many.
            rotate -= x.nullInterleave();
        }
        
    }

    /**
     * The array is sized from getPayloadLength but filled from each payload buffer's length, and a
     * mismatch throws IllegalStateException; an empty list gives an empty array.
     */
    private static byte[] concatenatePayloads(List<ElementaryPacketDecoder> pess)
        throws IOException
    {
        // grab the payloads
        // ...to a single buffer:
        byte[] concatenatedPayloads = new byte[(int) totalPayload(pess)];
        int cursor = 0;
        for(ElementaryPacketDecoder pkt : pess)
            {
                ByteSequence src = pkt.getPayloadBuffer();
                int len = (int) src.getLength();
                AbstractByteSequence.fullRead(src, 0L, concatenatedPayloads, cursor, len);
                cursor += len;
            }
        if (cursor != concatenatedPayloads.length)
            {
                throw new IllegalStateException("bad math");
            }
        return concatenatedPayloads;        
    }
    
    // inplace, lawful, on-disk MPEG packet
    private static void craftNULLPacket(ByteSequence buffer)
        throws IOException
    {
        // Byte 187 must exist, that is, at least 188 bytes; only the first 188 are overwritten.
        if (buffer.hasByteAt(187L))
            {
                fullWrite(buffer,
                          0L,
                          PrependNULLs.NULLPacket,
                          0,
                          PrependNULLs.NULLPacket.length);
            }
        else
            {
                throw new IllegalArgumentException("buffer is too short");
            }
    }

    // expand adaptation field by x bytes:
    // note: this alters the packet.
    private static void expandAdaptationBy(MPEGTransportPacketDecoder pkt, int x)
        throws IOException, DecodeException
    {
        int first = pkt.getPayloadOffset();
        ByteSequence buf = pkt.buffer;
        final int last = 187;
        int i;
        // Moves the bytes from the payload start up to 187 - x toward the end by x, copying from
        // the back so the overlap is handled; the last x payload bytes are dropped. The gap after
        // the first payload byte is then filled with 0xff. Example with no adaptation, payload at
        // 4 and x = 84: bytes 4..103 move to 88..187 and bytes 6..87 end up 0xff.
        for(i=0; first+x + i <= last; i++)
            {
                byte q = buf.getByte(last - x - i);
                buf.setByte(last - i, q);
            }
        for(; last-i > first; i++)
            {
                buf.setByte(last-i, (byte) 0xff);
            }
        // With an existing field, the length byte at offset 4 grows by x. Without one, the new
        // field is x bytes in all: a length byte holding x-1 and, when x > 1, a zero flags byte at
        // offset 5 followed by stuffing. x = 1 gives a lone zero length byte.
        if (pkt.hasAdaptation())
            {
                // grow the existing adaptation field length
                int q = buf.getUnsignedByte(4L);
                buf.setByte(4L,
                               (byte) (q + x));
            }
        else
            {
                pkt.setHasAdaptation(true);
                buf.setByte(4L,
                               (byte) (x-1));
                if (x > 1)
                    {
                        buf.setByte(5L,
                                    (byte) 0);
                    }
            }
        
    }

    /**
     * Writes up to length bytes, stopping early at the end of the target, and returns how many
     * were written; BufferStomper uses the count to spill the rest into the next packet.
     */
    public static int fullWrite(ByteSequence tgt, 
                                long tgtOffset, 
                                byte[] src, 
                                int srcOffset, 
                                int length)
        throws IOException
    {
        int i;

        for(i=0; (i<length) && (tgt.hasByteAt(tgtOffset+i)); i++)
            {
                tgt.setByte(tgtOffset + i,  src[srcOffset+i]);
            }
        return i;
    }

    // drop adaptation fields that are empty or carry no flags.
    private static void scrubAdaptation(MPEGTransportPacketDecoder pkt)
    {
        try
            {
                if (!pkt.hasAdaptation())
                    {
                        return;
                    }
                TransportPacketAdaptationDecoder adaptation =
                    pkt.getAdaptation();
                // A field shorter than two bytes has no byte at index 1 to read as flags, so it is
                // dropped. Decoder errors are printed, and the packet keeps its field.
                if (adaptation.getLength() < 2)
                    {
                        pkt.setHasAdaptation(false);
                        return;
                    }

                int flags = adaptation.buffer.getUnsignedByte(1);
                if (flags != 0)
                    {
                        return;
                    }

                pkt.setHasAdaptation(false);
                return;
            }
        catch (Exception e)
            {
                e.printStackTrace();
                return;
            }
    }

    /**
     * Summed in long, giving 0 for an empty list; pickSubset compares the result with blockSize,
     * and concatenatePayloads uses it as the array size.
     */
    private static long totalPayload(List<ElementaryPacketDecoder> pes)
    {
        long rval = 0;
        for(ElementaryPacketDecoder pkt : pes)
            {
                rval += pkt.getPayloadLength();
            }
        return rval;
    }
}
