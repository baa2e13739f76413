package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.TransportPacketAdaptationDecoder;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.io.IOException;

/**  Given a bag of transport packets,
  * work out whether it has signalled any splicing points.
  */
public class HasSplicingPoint {
    // intentionally code a static utility class
    private HasSplicingPoint() {
        // Throws so that even reflective instantiation cannot create an instance.
        throw new UnsupportedOperationException("utility class");
    }
    
    public static void main(String[] argv) {
        // just a command-line-interface to hasSplicingPoint
        for (String fname : argv) {
            try {
                TransportPacketBag bag = new TransportPacketBag(fname,"r");
                if (hasSplicingPoint(bag)) System.out.println(fname + " has splicing points");
                else                       System.out.println(fname + " lacks splicing points");
            } catch (Exception oops) {
                // A failing file is reported, and the remaining files are still processed.
                oops.printStackTrace();
                System.out.println(fname + " exploded");
            }
        }
    }

    /** given a bag ( Iterable ) of Transport Packets, say
      * whether any of them sets the splicing_point_flag
      * in its adaptation field.
      */
    public static boolean hasSplicingPoint(Iterable<MPEGTransportPacketDecoder> bag) {
        // Stops at the first flagged packet, and an empty bag gives false. Packets whose
        // adaptation field cannot be decoded are printed and skipped, so false can also mean that
        // decode errors hid a flag.
        for (MPEGTransportPacketDecoder pkt : bag) {
            try {
                TransportPacketAdaptationDecoder adaptation = pkt.getAdaptation();
                if (adaptation == null) continue;
                if (adaptation.getSplicingPointFlag()) return true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (DecodeException de) {
                de.printStackTrace();
            }
        }
        return false;
    }
}
