/*
 * Runs three checks over one transport stream in a single pass: FindMotorolaLandmine through the
 * program decider, Spot0LengthAdaptations, and CheckVODRandomAccess on the video PID that
 * PictureHunter finds. Diagnostics from the analyzer and the first two checks go through one
 * DiagnosticWriterSink that writes to the same writer as the random-access complaints. All
 * findings therefore land in one report, followed by the landmine summary and the timing.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.analysis.CheckPTSDrift;
import com.evtario.jmftoy.analysis.ProgramAssociationAnalyzer;
import com.evtario.jmftoy.analysis.ProgramDecider;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.seeker.PictureHunter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DirectorFindLeftOverVODErrors {
    public static void main(String[] argv) throws IOException {
        List argList = new ArrayList(Arrays.asList(argv));

        boolean stdout = false;
        // An optional -stdout flag must come first; without it, output goes to a text-area window.
        // An empty argument list throws here.
        if (argList.get(0).equals("-stdout")) {
            argList.remove(0);
            stdout = true;
        }
        
        String fname = (String) argList.get(0);
        
        RandomAccessFile f = new RandomAccessFile(fname, "r");
        FileByteSequence buffer = new FileByteSequence(f, fname);
        List packets = new TransportPacketList(null, buffer);
        
        ScanTransportPackets scanner = new ScanTransportPackets(packets);
        
        PrintWriter pw;
        if (stdout) {
            pw = new PrintWriter(System.out);
        }
        else {
            pw = new PrintWriter(JTextAreaWritable.jigger("Motorola landmines"));
        }
        
        // Found before the scan so that CheckVODRandomAccess has its PID when it is registered.
        int videoPID = PictureHunter.findVideoPID(packets, 1000);
        
        CheckPTSDrift.DiagnosticWriterSink diagnosticSink = new CheckPTSDrift.DiagnosticWriterSink(pw);
        FindMotorolaLandmine x = new FindMotorolaLandmine(diagnosticSink);
        scanner.addCallback(new ProgramAssociationAnalyzer(new ProgramDecider(null, x, diagnosticSink), diagnosticSink));
        scanner.addCallback(new Spot0LengthAdaptations(diagnosticSink));
        scanner.addCallback(new CheckVODRandomAccess(videoPID, new CheckVODRandomAccess.DefaultComplainer(pw)));
        
        Util.Timer timer = new Util.Timer();
        scanner.run();
        long elapsed = timer.elapsed();
        
        // The summary is written only after run, once all packets have been seen.
        x.report(pw);
        pw.println(Util.elapsedTimeReport(packets, elapsed));
        pw.close();
    }
}
