/*
 * Command-line tool that walks every entry of a transport file opened read-write and sets the new
 * PID on each MPEG transport packet whose PID equals the old one; other entries and packets are
 * left alone.
 */
package com.evtario.jmftoy.repair;

import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.TransportPacketList;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * change all packets in a file with PID=oldPID to PID=newPID.
 * muss in place geschehen, naturellement.
 */
public class RenumberPID
{
    /**
     * Throwing here means the class can be used only through main.
     */
    private RenumberPID()
    {
        throw new UnsupportedOperationException("this is an application, not an object");
    }

    public static void main(String[] argv)
        throws IOException
    {
        if (argv.length != 3)
            {
                throw new IllegalArgumentException
                    ("Usage:\n  java "
                     +RenumberPID.class.getName()
                     +" file oldPID newPID");
            }
        String fname = argv[0];
        // Both PIDs are parsed as decimal, and no range check is made before they reach setPID.
        int oldPID = Integer.parseInt(argv[1]);
        int newPID = Integer.parseInt(argv[2]);
        
        // Opened read-write: no output file is written, so the renumbering has to land in this
        // file.
        RandomAccessFile raf = new RandomAccessFile(fname, "rw");
        TransportPacketList tpl = 
            new TransportPacketList(null,
                                    new FileByteSequence(raf,
                                                         fname));
        
        for(PacketInterpreter.Numbered pi : tpl)
            {
                if (pi instanceof MPEGTransportPacket)
                    {
                        MPEGTransportPacket pkt = (MPEGTransportPacket) pi;
                        if (pkt.getPID() == oldPID)
                            {
                                pkt.decoder.setPID(newPID);
                            }
                    }
            }
    }
}
