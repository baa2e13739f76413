/*
 * Writes each transport packet's bytes to a file, then passes the packet unchanged to an optional
 * next sink, so sinks can be chained.
 */
package com.evtario.jmftoy.streamer;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.TimeStamp;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileSink implements PacketSink
{
    PacketSink chain;
    OutputStream ostr;

    public FileSink(String fname, PacketSink chain) throws FileNotFoundException
    {
        this.chain = chain;
        ostr = new FileOutputStream(fname);
    }

    public void sendPacket(ByteSequence pkt, TimeStamp.F pcr, boolean discontinuity)
    {
        try {
            byte[] buf = new byte[(int)pkt.getLength()];
            AbstractByteSequence.fullRead(pkt, buf);
            ostr.write(buf);
        } 
        catch (IOException e) {
            // A write failure is printed and the packet is still forwarded.
            e.printStackTrace();
        }
        if (chain != null) {
            chain.sendPacket(pkt, pcr, discontinuity);
        }
    }

    public void close() throws IOException
    {
        // Closes only the file, not the chained sink.
        ostr.close();
    }

}
