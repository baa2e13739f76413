/*
 * Prints a short property summary of one transport stream file named by the first argument:
 * running time, aspect ratio with a coarse screen format, the audio modes of its AC-3 streams and
 * the transport rate. main reads the file through two views of the same FileByteSequence: a
 * TransportPacketBag for frame parsing and the PCR PID hunt, and a TransportPacketList for finding
 * the first PMT. The other public static helpers turn raw numbers into labels.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.decoders.ProgramMapTableDecoder;
import com.evtario.jmftoy.pi.MPEGProgramMapTable;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.pi.ac3.AC3SyncFrame;
import com.evtario.jmftoy.seeker.GOP;
import com.evtario.jmftoy.seeker.MPEGFrameEngine;
import com.evtario.jmftoy.seeker.MPEGFrameFactory;
import com.evtario.jmftoy.seeker.PictureHunter;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Set;

/** expects target file name on command line. */
public class PrintVODProperties
{   
    // pure utility class
    private PrintVODProperties() throws Exception
    { throw new Exception("Utility class"); }

    public static void main(String argv[]) throws IOException
    {   
        String fname = argv[0];
        RandomAccessFile raf = new RandomAccessFile(fname, "r");
        FileByteSequence fbs = new FileByteSequence(raf, fname);
        TransportPacketBag bag = new TransportPacketBag(fbs);

        MPEGFrameFactory.Parser mpfParser = MPEGFrameEngine.magicallyChooseParser(bag);

        MPEGFrameFactory.InterpolationParams ip = mpfParser.getParams();

        PrintStream pw = System.out;
        pw.println("run_time_seconds = " + ip.getLengthInSeconds());

        try { 
            // Only the GOP at offset 0 is parsed, so the reported aspect ratio is that of the
            // first GOP; an empty GOP prints a stack trace and the audio and rate lines still
            // follow.
            GOP g = mpfParser.parse(mpfParser.vpiFor(0L));
            double ar = GOP.aspectRatioFor(g);
            pw.println("aspect_ratio = " + ar);
            pw.println("screen_format = " + interpretAspectRatio(ar));
        } catch (GOP.EmptyGOPException ex) {
            ex.printStackTrace();
        }

        // Search limit handed to both the first-PMT lookup and the PCR PID hunt.
        int patience = 1000000;

        TransportPacketList tpl = new TransportPacketList(null, fbs);
        pw.println("audio_type = " + extractAudioModes(patience, tpl));

        int pcrPid = PictureHunter.findPCRPID(bag, patience);
        double trate = TransportRate.getTransportRate(bag, pcrPid);
        pw.println("transport_rate = " + trate);

    }

    public static String extractAudioModes(int patience,
                                           TransportPacketList tpl)
        throws EOFException
    {
        ProgramMapTableDecoder pmtd = MPEGProgramMapTable.getFirstPMT(tpl, patience);
        Set<Integer> ac3PIDs = AC3Bitrate.AC3PIDs(pmtd);

        StringBuffer audioMode = new StringBuffer();
        // Each AC-3 PID contributes one label from its first sync frame's acmod and dsurmod, and
        // labels are joined by '|', e.g. two PIDs give 'Stereo|Dolby 5.1'.
        for (Integer pid : ac3PIDs) {
            AC3SyncFrame frame = AC3Bitrate.getFirstFrame(tpl, pid);
            String mode = getAC3AudioMode(frame.bsi.decoder.getAcmod(), frame.bsi.decoder.getDsurmod());
            if (audioMode.length() > 0) audioMode.append("|");
            audioMode.append(mode);
        }
        return audioMode.toString();
    }

    public static String interpretAspectRatio(double ar)
    {
        // Each band reaches 0.1 either side of its target and the bands do not overlap; e.g. 1.85
        // is 0.072 from 16/9 and gives Widescreen, while 2.35 is 0.14 from 2.21 and falls through
        // to OAR.
        if (closeEnough(ar, 4.0/3.0, 0.1))
            return "Standard";
        else if (closeEnough(ar, 16.0/9.0, 0.1))
            return "Widescreen";
        else if (closeEnough(ar, 2.21, 0.1))
            return "Letterbox";
        else
            return "OAR";
    }

    public static boolean closeEnough(double x, double q, double slop)
    {
        return Math.abs(q - x) <= slop;
    }

    public static String getAC3AudioMode(int acmod, int dsurmod) {
        String audio_mode="";
        // acmod 0 and 1 give Mono, 2 gives Stereo unless dsurmod is 2, 7 gives Dolby 5.1, and
        // every other value gives Dolby Digital.
        if (acmod == 0 || acmod == 1) audio_mode = "Mono";
        else if (acmod == 2) {
            if(2 == dsurmod){
                audio_mode = "Dolby ProLogic";
            }else{
                audio_mode = "Stereo";
            }
        }
        else if (acmod == 7) audio_mode = "Dolby 5.1";
        else audio_mode = "Dolby Digital";
        return audio_mode;
    }
}
