/*
 * Scans a raw MPEG transport stream for 188-byte packets of one PID and forwards their payloads to
 * a PESBuffer, which reassembles PES data and hands it to a callback. Input collects in the
 * inherited rolling buffer, and bytes are skipped until the 0x47 sync byte lines up.
 */
package com.evtario.jmftoy.seeker;

import java.io.IOException;
import java.io.InputStream;

public class TransportBuffer extends RollingBuffer
{
    InputStream istr;
    int PID;

    PESBuffer pb = new PESBuffer();

    public TransportBuffer(InputStream istr, int PID)
    {
        this.istr = istr;
        this.PID = PID;
    }

    public void run_(PESBuffer.Callback cb)
            throws IOException
    {
        byte[] tmp = new byte[32768];
        while (true) {
            // The field count is the number of buffered bytes; the local count below is the size
            // of one read.
            if (count < 188) {
                int count = istr.read(tmp);
                if (count < 1)
                    break;
                load(tmp, 0, count);
                continue;
            }
            if (buffer[base] != (byte)0x47) {
                consume(1);
                continue;
            }
            parse(cb);
            consume(188);
        }
    }

    private void parse(PESBuffer.Callback cb) throws IOException
    {
        // The PID is the low 5 bits of byte 1 and all of byte 2. Bit 0x20 of byte 3 marks an
        // adaptation field, and the payload starts after that field's length byte.
        int PID   = ((buffer[base +1]&0x1F)<<8) | (0xFF&buffer[base +2]);
        if (this.PID == PID) {
            boolean hasAdaptation = (0 != (buffer[base+3]&0x20));
            int offset;
            if (hasAdaptation) {
                offset = 5 + (0xFF & buffer[base + 4]);
                if (offset > 188)
                    throw new IllegalStateException("doh!"); //$NON-NLS-1$
            } else {
                offset = 4;
            }

            pb.load(buffer, base + offset, 188 - offset);
            while (pb.parse(cb))
                ;
        }
    }
}
