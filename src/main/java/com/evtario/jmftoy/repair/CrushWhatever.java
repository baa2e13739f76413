/*
 * Holds a per-PID table of Bonk callbacks, each of which is handed one transport packet, along
 * with small helpers shared by the repair tools. PATBonk reads the program association section
 * from each packet that starts a payload unit. It reports every non-NIT PID that has no entry yet
 * in perPID, so a subclass can register a handler for it. CrushPID overwrites a packet's bytes
 * with the NULL packet from PrependNULLs. copyBuffer pulls a sequence into memory, and
 * maybePopupDialog picks an output filename.
 */
package com.evtario.jmftoy.repair;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.MPEGFileFilter;
import com.evtario.jmftoy.ManyTool;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.PASectionDecoder;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketPayload;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFileChooser;

public class CrushWhatever {

    /**
     * Keyed by PID, and kept in ascending PID order by the TreeMap. PATBonk treats any PID absent
     * here as new, so a handler must be put here once found, or foundPMTPID fires again for that
     * PID on every later PAT.
     */
    Map<Integer,Bonk> perPID = new TreeMap<Integer,Bonk>();

    public CrushWhatever () { }
    /**
     * PID 0 carries the program association table, so this registers the PAT handler.
     */
    public CrushWhatever ( Bonk pid0 ) { perPID.put( 0, pid0 ); }

    public static ByteArraySequence copyBuffer ( ByteSequence src )
    throws IOException {
        // Sizes the array to the full source length and reads all of it into memory.
        byte[] array = new byte[ (int)src.getLength() ];
        AbstractByteSequence.fullRead( src, array );
        return new ByteArraySequence( array );
    }

    public static String maybePopupDialog ( String[] argv ) {
        // A second argument is taken as the output path and no dialog is shown; argv[0] is left to
        // the caller.
        if ( argv.length > 1 ) { return argv[ 1 ]; }

        JFileChooser fc = new JFileChooser();
        fc.setMultiSelectionEnabled( false );
        Collection<String> recent = ManyTool.rememberedFilenames();
        if ( !recent.isEmpty() ) {
            // Starts the chooser in the directory of the first remembered filename.
            fc.setCurrentDirectory( new File( recent.iterator().next() ).getParentFile() );
        }
        fc.addChoosableFileFilter( new MPEGFileFilter() );
        int answer = fc.showDialog( null, "Output File" );
        if ( answer == JFileChooser.APPROVE_OPTION ) {
            return fc.getSelectedFile().getPath();
        } else {
            // Cancelling throws rather than returning null, so callers never receive an empty
            // path.
            throw new IllegalStateException( "user cancelled operation" );
        }
    }

    public static interface Bonk { void bonk( MPEGTransportPacket x )
        throws Exception; }

    /**
     * Declared as a non-static inner class so bonk can consult the enclosing perPID.
     */
    public abstract class PATBonk implements Bonk {
        public void bonk ( MPEGTransportPacket pkt ) throws Exception {
            // Only a packet that starts a payload unit has a pointer field and the start of a
            // section.
            if ( !pkt.getPayloadUnitStartIndicator() ) { return; }
            PacketPayload payload = pkt.payload;
            int pointerField = payload.getBuffer().getUnsignedByte( 0 );
            // The pointer field counts the bytes to skip after itself. With a pointer of 0 the
            // section begins at payload offset 1; with a pointer of 3 it begins at offset 4.
            int newOffset = 1 + pointerField;
            ByteSequence subBuffer = new ShiftedSequence( payload.getBuffer(), newOffset );
            PASectionDecoder child = new PASectionDecoder( subBuffer );
            for ( int i=0; i<child.getPIDCount(); ++i ) {
                PASectionDecoder.PATPID x = child.getPID( i );
                // NIT entries are skipped, so only program map PIDs reach foundPMTPID.
                if ( x.isNIT() ) { continue; }
                Integer PID = x.getPID();
                if ( null == perPID.get( PID ) ) { foundPMTPID( PID ); }
            }
        }
        public abstract void foundPMTPID ( Integer PID );
    }

    protected static class CrushPID implements Bonk {
        public void bonk ( MPEGTransportPacket pkt ) throws Exception {
            // Writes through the packet's own buffer, so the NULL bytes land in whatever storage
            // backs that buffer.
            AbstractByteSequence.overwrite( pkt.decoder.buffer, new ByteArraySequence( PrependNULLs.NULLPacket ) );
        }
    }

}
