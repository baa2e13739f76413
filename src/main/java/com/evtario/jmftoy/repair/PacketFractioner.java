/*
 * Splits the joined payloads of chosen packets of one PID into packets of new, requested payload
 * sizes, either through a Swing panel or through the static refractionedBuffer. refractionedBuffer
 * builds a new byte sequence by stitching together unchanged packet buffers, rewritten copies of
 * the chosen packets and newly fabricated packets. Failures in either phase are collected and
 * thrown together as a RefractionNotPossibleException. The panel shows the packet tree of the
 * source next to a readout. Its re-fraction button parses the two input fields and feeds them to
 * refractionedBuffer, and the result is copied to the output file.
 */
package com.evtario.jmftoy.repair;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ExceptionPanel;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.FileCopyByteSequence;
import com.evtario.jmftoy.FrankensteinByteSequence;
import com.evtario.jmftoy.PacketBrowser;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.TransportPacketAdaptationDecoder;
import com.evtario.jmftoy.pi.BogusPacket;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.SpotlightPacketInterpreter;
import com.evtario.jmftoy.pi.TransportPacketList;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * Re-packetizes the payloads of a set of transport packets of one PID.
 */
public class PacketFractioner extends JPanel {

    public PacketFractioner ( final ByteSequence src, String ofname ) {
        super( new BorderLayout() );

        // The input panel's callback writes the result to ofname. Any failure, including
        // RefractionNotPossibleException, is shown in an exception panel rather than escaping the
        // button handler.
        add( new InputPanel() {
            protected void refractionCallback (
                    List<Integer> packets, List<Integer> payloadLengths ) {
                try {
                    FileCopyByteSequence cbs = new FileCopyByteSequence(
                            refractionedBuffer( src, packets, payloadLengths ),
                            new File( ofname ) );
                    cbs.popUpProgressBar( new Dimension( 200, 30 ) );
                    cbs.finishCopy();
                } catch ( Exception e ) {
                    ExceptionPanel ep = ExceptionPanel.jigger( "sad panda" );
                    ep.addException( e );
                    ep.popUp();
                }
            }
        }, "North" );

        JPanel bulk = new JPanel( new GridLayout( 1, 0 ) );
        add( bulk, "Center" );

        // The model starts with no root because the interpreter needs the model in its
        // constructor; it becomes the root just after.
        DefaultTreeModel model = new DefaultTreeModel( null );
        final SpotlightPacketInterpreter spi
                = new SpotlightPacketInterpreter( src, null,
                model, SpotlightPacketInterpreter.STANDARD_PACKET_INTERPRETERS );
        model.setRoot( spi );
        final JTree tree = new JTree( model );
        tree.setCellRenderer( new PacketBrowser.PacketTreeCellRenderer() );
        // Created before the listener, which is given this panel to show details of the selected
        // node.
        readoutPanel = new JPanel( new BorderLayout() );
        TreeSelectionModel sm = tree.getSelectionModel();
        sm.addTreeSelectionListener(
                new PacketBrowser.ReadoutListener( readoutPanel, tree ) );
        sm.setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
        bulk.add( new JScrollPane( tree ) );

        bulk.add( readoutPanel );
    }
    protected JPanel readoutPanel;

    /*
     * Re-fractions the payloads of the given packets (all of one PID)
     * into new packets.
     * The packets before the first given packet are copied; the first
     * given packet is rewritten with payloadLengths[0] bytes of payload.
     * While more payload remains than the other given packets can hold,
     * new packets are fabricated with the following payloadLengths
     * (a null entry there yields a NULL packet instead).
     * Each further given packet is then rewritten, preceded by the packets
     * lying between it and the previous given packet. Everything after
     * the last given packet is appended unchanged.
     * Where payloadLengths runs out, sizes default to what fits.
     *
     * @param packetNumbers indices of the packets to re-fraction
     * @param payloadLengths requested payload sizes, in order
     */
    public static ByteSequence refractionedBuffer ( final ByteSequence src,
                                                    List<Integer> packetNumbers, List<Integer> payloadLengths )
            throws RefractionNotPossibleException {

        // packetNumbers are indices into this list of packets parsed from src.
        TransportPacketList packets = new TransportPacketList( null, src );

        Integer pid = null;
        List<Exception> complaints = new ArrayList<Exception>();
        FrankensteinByteSequence concatenatedPayloads = new FrankensteinByteSequence();
        // Total payload capacity of the chosen packets, counted whether or not each packet
        // currently carries a payload.
        int preexistingPayloadSpace = 0;

        //// Concatenate the existing payloads together, with the intent
        //// to regenerate new ones:
        List<MPEGTransportPacketDecoder> subject = new ArrayList<MPEGTransportPacketDecoder>();
        // A bad index does not stop the loop; every problem is collected so that all of them are
        // reported at once.
        for ( Integer idx : packetNumbers ) {
            try {
                PacketInterpreter.Numbered numbered = packets.get( idx );
                if ( !(numbered instanceof MPEGTransportPacket) ) {
                    throw new IllegalArgumentException(
                            "packet[" + idx + "] is not a transport packet"
                            + "; it is a " + numbered.getClass().getName() );
                }
                MPEGTransportPacket pkt = (MPEGTransportPacket)numbered;
                subject.add( pkt.decoder );
                // The first chosen packet fixes the PID, and every later one must match it.
                if ( null == pid ) {
                    pid = pkt.getPID();
                } else if ( pid.intValue() != pkt.getPID() ) {
                    throw new IllegalArgumentException(
                            "packet[" + idx + "].PID="
                            + pkt.getPID() + "  !=" + pid );
                }
                if ( pkt.decoder.hasPayload() ) {
                    concatenatedPayloads.add( pkt.decoder.getPayloadBuffer() );
                }
                preexistingPayloadSpace += availablePayload( pkt.decoder );
            } catch ( Exception e ) {
                complaints.add( e );
            }
        }
        if ( !complaints.isEmpty() ) {
            throw new RefractionNotPossibleException( complaints );
        }

        //// Now, on to re-creating the new series of packet [and NULL packets, if any]:
        FrankensteinByteSequence rval = new FrankensteinByteSequence();
        // Packets before the first chosen one are copied unchanged. An empty packetNumbers throws
        // IndexOutOfBoundsException here, outside the try, so it escapes unwrapped.
        copyBuffers( packets, rval, 0, packetNumbers.get( 0 ) );
        try {
            MPEGTransportPacketDecoder first = subject.get( 0 );
            int firstAvailablePayload = availablePayload( first );
            // payloadLengths must have a non-null first entry; otherwise the exception is caught
            // below and reported.
            int firstPayloadLength = payloadLengths.get( 0 ).intValue();
            // The first packet may shrink its payload but never exceed its own capacity.
            if ( firstPayloadLength > firstAvailablePayload ) {
                throw new IllegalArgumentException(
                        "payloadLengths[0] > availablePayload(pkt["
                        + packetNumbers.get( 0 ) + "])  :  "
                        + firstPayloadLength + ">" + firstAvailablePayload );
            }
            ByteSequence firstPacket
                    = revisedPacket( first, new Subsequence(
                    concatenatedPayloads, 0, firstPayloadLength ) );
            rval.add( firstPacket );

            // cursor is the position in the joined payloads already placed; plCursor is the next
            // entry of payloadLengths to use.
            long cursor = firstPayloadLength;
            int plCursor = 1;

            // Fabricate extra packets while the payload left over exceeds
            // the space in the remaining given packets:
            int remainingPayloadSpace
                    = preexistingPayloadSpace - availablePayload( first );
            // Example: three chosen packets of 184 capacity (552 in all) holding 500 payload
            // bytes, with a first length of 100, leave cursor at 100 and remaining space at 368.
            // Since 400 > 368, one packet is fabricated. With no further lengths given it gets
            // min(184, 400 - 368) = 32 bytes, after which 368 is no longer > 368.
            while ( (concatenatedPayloads.getLength() - cursor)
                    > remainingPayloadSpace ) {
                final int cc = 0; // fabricated packets all carry continuity counter 0
                long plen;
                if ( plCursor < payloadLengths.size() ) {
                    Integer declaredLength
                            = payloadLengths.get( plCursor++ );
                    if ( null == declaredLength ) {
                        // A null entry inserts a NULL packet and uses up that entry without moving
                        // the cursor, so the loop condition is checked again unchanged.
                        rval.add( new ByteArraySequence( PrependNULLs.NULLPacket ) );
                        continue;
                    } else {
                        plen = declaredLength.intValue();
                    }
                } else {
                    plen = Math.min( 184, (concatenatedPayloads.getLength() - cursor) - remainingPayloadSpace );
                }
                // A requested length reaching past the data is clipped to the bytes that remain.
                if ( !concatenatedPayloads.hasByteAt( cursor + plen - 1 ) ) {
                    // Hit end of the buffered data:
                    plen = concatenatedPayloads.getLength() - cursor;
                }
                // Fabricated packets have no unit start, no priority, no adaptation field and
                // continuity counter 0.
                ByteSequence buf = MPEGTransportPacketDecoder.fabricate(
                        false, false, pid, cc,
                        null, new Subsequence(
                                concatenatedPayloads, cursor, plen ), -1 );
                rval.add( buf );
                cursor += plen;
            }

            int pkCursor = 1;
            // For each further chosen packet, the packets lying between it and the previous chosen
            // one are copied first, then the packet is rewritten with the next requested length.
            while ( pkCursor < packetNumbers.size() ) {
                MPEGTransportPacketDecoder proto = subject.get( pkCursor );
                long plen;
                if ( plCursor < payloadLengths.size() ) {
                    plen = payloadLengths.get( plCursor++ ).intValue();
                } else {
                    // With no requested length left, the packet takes whatever fits: for a
                    // capacity of 184 and 150 bytes left, plen is 150.
                    plen = Math.min( availablePayload( proto ), (concatenatedPayloads.getLength() - cursor) );
                }

                // Copies indices from previous+1 up to current, exclusive. Indices are expected in
                // ascending order; for a descending pair the range is empty and nothing is copied.
                copyBuffers( packets, rval, packetNumbers.get( pkCursor - 1 ).intValue()
                        + 1, packetNumbers.get( pkCursor ) );
                ByteSequence buf = revisedPacket( proto, new Subsequence(
                        concatenatedPayloads, cursor, plen ) );
                rval.add( buf );
                ++pkCursor;
                cursor += plen;
            }

            // Copy all the packets following:
            int idx = packetNumbers.get( packetNumbers.size() - 1 ).intValue();
            // If any packet follows the last chosen one, the rest of src from its offset is
            // appended as a single shifted sequence rather than packet by packet.
            if ( src.hasByteAt( packets.findOffset( idx + 1 ) ) ) {
                PacketInterpreter.Numbered numbered = packets.get( idx + 1 );
                ByteSequence buf = getBufferFrom( numbered );
                long off = buf.getTrueOffset( 0 );
                rval.add( new ShiftedSequence( src, off ) );
            }
        } catch ( Exception e ) {
            complaints.add( e );
        }
        if ( !complaints.isEmpty() ) {
            throw new RefractionNotPossibleException( complaints );
        }
        return rval;
    }

    /**
     * Appends the buffers of packets start through afterLast - 1 to destination, in order.
     */
    public static void copyBuffers ( List<PacketInterpreter.Numbered> packets,
                                     FrankensteinByteSequence destination, int start, Integer afterLast )
    {
        for ( int i=start; i<afterLast.intValue(); ++i ) {
            destination.add( getBufferFrom( packets.get( i ) ) );
        }
    }

    /**
     * Transport packets give their decoder buffer, and unparsed packets their raw bytes, so
     * damaged data passes through as is; any other type throws IllegalStateException.
     */
    public static ByteSequence getBufferFrom ( PacketInterpreter.Numbered numbered ) {
        if ( numbered instanceof MPEGTransportPacket ) {
            MPEGTransportPacket pkt = (MPEGTransportPacket)numbered;
            return pkt.decoder.buffer;
        } else if ( numbered instanceof BogusPacket ) {
            BogusPacket pkt = ( BogusPacket )numbered;
            return pkt.debug_getBuffer();
        } else {
            throw new IllegalStateException( "I can not copy the buffer "
                    + "from " + "packet[" + numbered.getIndex()
                    + "] of class " + numbered.getClass().getName() );
        }
    }

    /**
     * Keeps the prototype's header flags, PID, continuity counter and the adaptation bytes before
     * the stuffing offset, but carries only the new payload.
     */
    public static ByteSequence revisedPacket ( MPEGTransportPacketDecoder prototype,
                                               Subsequence newPayload )
            throws IOException, DecodeException {
        TransportPacketAdaptationDecoder adaptation = prototype.getAdaptation();
        ByteSequence adaptationBuf = null == adaptation ? null
                : new Subsequence( adaptation.buffer, 0, adaptation.getStuffingOffset() );
        return MPEGTransportPacketDecoder.fabricate( prototype.getPayloadUnitStartIndicator(),
                prototype.getTransportPriority(), prototype.getPID(),
                prototype.getContinuityCounter(),
                adaptationBuf, newPayload, -1 );
    }

    /**
     * Capacity is 188 minus the 4-byte header minus the adaptation bytes before stuffing. A
     * stuffing offset of 8 gives 188 - 12 = 176; without an adaptation field it is 184.
     */
    public static int availablePayload ( MPEGTransportPacketDecoder prototype )
    throws DecodeException, IOException {
        TransportPacketAdaptationDecoder adaptation = prototype.getAdaptation();
        if ( null != adaptation ) {
            return 188 - ( 4 + adaptation.getStuffingOffset() );
        } else {
            return 184;
        }
    }

    /**
     * Two text fields for packet indices and payload sizes, plus a button whose press hands both
     * parsed lists to refractionCallback.
     */
    public static abstract class InputPanel extends JPanel {
        public InputPanel () {
            super( new BorderLayout() );
            GridBagConstraints gbc = new GridBagConstraints();
            JPanel middle = new JPanel( new GridBagLayout() );
            gbc.gridy = 0;
            victimW = addLabeledField( middle, gbc, "victim packets" );
            ++gbc.gridy;
            payloadsW = addLabeledField( middle, gbc, "payload sizes" );

            add( middle, "Center" );

            JPanel buttonBox = new JPanel( new FlowLayout() );
            JButton go = new JButton( "re-fraction" );
            go.addActionListener( new ActionListener() {
                public void actionPerformed ( ActionEvent e ) {
                    beginRefraction();
                }
            } );
            buttonBox.add( go );
            add( buttonBox, "South" );
        }
        private JTextField victimW, payloadsW;

        /**
         * Parsing runs before the callback, so a NumberFormatException from a bad field escapes
         * the button handler instead of reaching the callback's exception panel.
         */
        public void beginRefraction () {
            List<Integer> packets = parseIntegerList( victimW.getText() );
            List<Integer> payloadLengths = parseIntegerList( payloadsW.getText() );
            refractionCallback( packets, payloadLengths );
        }

        protected abstract void refractionCallback (
                List<Integer> packets, List<Integer> payloadLengths );
    }

    /**
     * Splits on whitespace. Integer.decode accepts hex such as 0x1F and treats a leading 0 as
     * octal, so 010 gives 8, and the word null (in any case) gives a null entry. Empty text, or
     * text with leading whitespace, produces an empty token that decode rejects with
     * NumberFormatException.
     */
    public static List<Integer> parseIntegerList ( String text ) {
        List<Integer> rval = new ArrayList<Integer>();
        for ( String part : text.split( "\\s+" ) ) {
            Integer x = "null".equalsIgnoreCase( part )
                    ? null : Integer.decode( part );
            rval.add( x );
        }
        return rval;
    }

    /**
     * The label column keeps its size while the field column stretches horizontally; the caller
     * advances gridy between rows.
     */
    public static JTextField addLabeledField (
                                                     Container container, GridBagConstraints gbc, String label ) {
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        container.add( new JLabel( label ), gbc );
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        JTextField field = new JTextField( 40 );
        container.add( field, gbc );
        return field;
    }

    /**
     * Expects an input path and an output path; the input is opened read-only.
     */
    public static void main ( String[] argv ) throws IOException {
        JFrame fr = new JFrame( "packet fractioner" );
        String fname = argv[ 0 ];
        String ofname = argv[ 1 ];
        FileByteSequence fbs = new FileByteSequence( new RandomAccessFile( fname, "r"), fname );
        fr.getContentPane().add( new PacketFractioner( fbs, ofname ) );
        fr.pack();
        fr.setVisible( true );
    }

    public static class RefractionNotPossibleException extends Exception {
        public RefractionNotPossibleException ( List<? extends Throwable> complaints ) {
            // The first complaint becomes the cause, and the full list is copied into complaints.
            super( "re-fraction not possible", complaints.isEmpty() ? null : complaints.get( 0 ) );
            this.complaints = new ArrayList<Throwable>( complaints );
        }
        public List<Throwable> complaints;
    }

}
