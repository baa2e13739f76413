/*
 * Supplies the tool classes that ManyTool presents and runs the collection in a JFrame. The fixed
 * TOOLS array is copied into a list, and TOOLS() adds a few further classes, each inside a try
 * block so that a failure to resolve one of them is recorded instead of aborting the whole list.
 * The constructor passes the finished array to ManyTool, and main puts the panel in a frame that
 * exits the JVM on close.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.analysis.AC3Bitrate;
import com.evtario.jmftoy.analysis.BasicAC3Characteristics;
import com.evtario.jmftoy.analysis.BasicVideoCharacteristics;
import com.evtario.jmftoy.analysis.CheckPTSDrift;
import com.evtario.jmftoy.analysis.DumpCC;
import com.evtario.jmftoy.analysis.FindBadGOP;
import com.evtario.jmftoy.analysis.LatePTSScanner;
import com.evtario.jmftoy.analysis.ListLongestGOPs;
import com.evtario.jmftoy.analysis.MGB;
import com.evtario.jmftoy.analysis.MPEGAudioBitrate;
import com.evtario.jmftoy.analysis.PIDRateHistogram;
import com.evtario.jmftoy.analysis.PTSCatalog;
import com.evtario.jmftoy.analysis.PTSCatalog2;
import com.evtario.jmftoy.analysis.PrintPID;
import com.evtario.jmftoy.analysis.SEITimecodeList;
import com.evtario.jmftoy.analysis.TransportContinuity;
import com.evtario.jmftoy.analysis.TransportRate;
import com.evtario.jmftoy.analysis.VODTransportStream;
import com.evtario.jmftoy.repair.CrushAudio;
import com.evtario.jmftoy.repair.CrushDVBAudioRedundancy;
import com.evtario.jmftoy.repair.SetGOPTimeCodes;
import com.evtario.jmftoy.repair.StripNullPackets;
import com.evtario.jmftoy.repair.UnborkDigicipher;
import com.evtario.jmftoy.scte35.SCTE35Catalog;
import com.evtario.jmftoy.seeker.TestPlay;
import com.evtario.jmftoy.spreadsheet.TransportPackets;
import com.evtario.jmftoy.timegraph.GraphBitRateWindow;
import com.evtario.jmftoy.timegraph.Main;
import com.evtario.jmftoy.timegraph.PcapJitter;
import com.evtario.jmftoy.timegraph.VideoBitRate;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JFrame;

/**
 * A large number of tools that work off the UI of ManyTool.
 */
public class MultiTool extends ManyTool {
	/**
	 * The order here is the order handed to ManyTool, except that AvailPlayer is later inserted at
	 * index 1, directly after PacketBrowser.
	 */
	private static final Class<?>[] TOOLS = {
			PacketBrowser.class, VODTransportStream.class,
			BatchReport.class, Detect32Pulldown.class, VBVScan.class,
			MotorolaBombs.class, Spot0LengthAdaptations.class,
			FindMotorolaLandmine.class, ListPictureStructure.class,
			CountDialNorm.class, GOPTimecodeList.class,
			TimeProbe.class, DetectSequenceEnd.class, LastDTS.class,
			CheckVODRandomAccess.class,
			DirectorFindLeftOverVODErrors.class, ExtractH264.class, TestPlay.class,
			AC3Bitrate.class, BasicAC3Characteristics.class,
			BasicVideoCharacteristics.class, CheckPTSDrift.class,
			DumpCC.class, FindBadGOP.class,
			LatePTSScanner.class, ListLongestGOPs.class, MGB.class,
			MPEGAudioBitrate.class, PIDRateHistogram.class,
			PrintPID.class, PTSCatalog.class, PTSCatalog2.class,
			SEITimecodeList.class, TransportContinuity.class,
			TransportRate.class, SCTE35Catalog.class, 
			CrushAudio.class, CrushDVBAudioRedundancy.class, 
			SetGOPTimeCodes.class, UnborkDigicipher.class, StripNullPackets.class, 
			TransportPackets.class, VideoBitRate.class, PcapJitter.class };

	/**
	 * Builds the tool list anew on each call; any Throwable, such as a linkage error raised while
	 * resolving a class literal, goes to exceptionPanel and the rest of the list is still
	 * returned.
	 */
	public static Class<?>[] TOOLS() {
		ExceptionPanel exceptionPanel = new ExceptionPanel();

		ArrayList<Class> rval = new ArrayList<Class>(Arrays.asList(TOOLS));

		try {
			rval.add(1, AvailPlayer.class);
		} catch (Throwable e) {
			exceptionPanel.addException(e);
		}

		// Main and GraphBitRateWindow share one try, so if Main is added and GraphBitRateWindow
		// then fails, Main stays in the list; if Main fails, GraphBitRateWindow is not attempted.
		try {
			rval.add(Main.class);
			rval.add(GraphBitRateWindow.class);
		} catch (Throwable e) {
			exceptionPanel.addException(e);
		}

		try {
			rval.add(StampStoryboard.class);
		} catch (Throwable e) {
			exceptionPanel.addException(e);
		}

		return rval.toArray(new Class[rval.size()]);
	}

	public MultiTool() {
		super(TOOLS());
	}

	public static void main(String[] argv) {
		JFrame f = new JFrame("multitool");
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		MultiTool mt = new MultiTool();
		f.getContentPane().add(mt);
		f.pack();
		f.setVisible(true);
	}
}
