package com.evtario.jmftoy;

import com.evtario.jmftoy.analysis.TransportRate;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.pi.MPEGProgramMapTable;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ProgramElement;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.pi.video.GOPHeader;
import com.evtario.jmftoy.seeker.MPEGFrameEngine;
import com.evtario.jmftoy.seeker.MPEGFrameFactory;
import com.evtario.jmftoy.seeker.PictureHunter;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Reports timing information for MPEG transport stream files:
 * 
 * - first and last video DTS, and the span in PCR ticks, seconds and frames
 * - frame rate, drop frame, and the first GOP header timecode
 * - transport rate
 * - PTS range for all program element streams
 */
public class TimeProbe  extends JPanel{
	
	JTextAreaWritable log = new JTextAreaWritable();
	PrintWriter out;
	private JFileChooser fc;

	WorkQueue wq;
	
	public TimeProbe(){
		super(new BorderLayout());
		
		add(new JScrollPane(log));
		
		out = new PrintWriter(log.getConduit());

		// File scans run on this background thread at minimum priority, so the Swing thread stays
		// responsive.
		wq = new WorkQueue("analyzer",out);
		wq.setPriority(Thread.MIN_PRIORITY);
		wq.start();
		
		final JPanel east = new JPanel(new BorderLayout());
		add(east,BorderLayout.EAST);

		fc = new JFileChooser(".");
		fc.setDialogType(JFileChooser.CUSTOM_DIALOG);
		fc.setMultiSelectionEnabled(true);
		fc.addChoosableFileFilter(new MPEGFileFilter());
		east.add(fc);
		
		final JButton go = new JButton(Messages.getString("TimeProbe.5")); //$NON-NLS-1$
		go.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				analyzeAllSelectedFiles();
			}
			
		});
		east.add(go,BorderLayout.SOUTH);
		
		final JButton clear = new JButton(Messages.getString("TimeProbe.6")); //$NON-NLS-1$
		clear.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				log.setText(""); //$NON-NLS-1$
			}
			
		});
		east.add(clear, BorderLayout.NORTH);
	}
	
	private void analyzeAllSelectedFiles() {
		final File[] files = fc.getSelectedFiles();

		addWork(files);
	}

	public void addWork(File... files) {
		wq.addWork(Arrays.asList(files));		
	}

	static public class WorkQueue extends Thread{
		PrintWriter out;
		LinkedList queue = new LinkedList();
		
		public WorkQueue(final String name, PrintWriter out) {
			super(name);
			this.out = out;
		}

		/**
		 * The worker holds its monitor only while it checks or takes from the queue, so addWork
		 * does not wait for the file currently being reported.
		 */
		public void run() {
			for (;;){			
				iterate();
			}
		}

		private void iterate() {
			final File f;
			synchronized (this) {
				if (queue.isEmpty()){
					try {
						// Timed wait. The loop re-checks the queue, so a missed notify delays work by
						// at most 10 seconds.
						wait(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return;
				}
				f = (File)queue.removeFirst();
			}
			try {
				reportOneFile(f);
			} catch (Exception e) {
				out.println("*** problem with " + f); //$NON-NLS-1$
				e.printStackTrace(out);
				out.println();
			}
		}
		
		public void reportOneFile(File f) throws IOException {
			out.println("=== report for " + f); //$NON-NLS-1$

			// Cheap magic-number check before the packet structures are built.
			final boolean ts;
			try (RandomAccessFile probe = new RandomAccessFile(f,"r")) { //$NON-NLS-1$
				ts = TransportPacketBag.probablyMPEGTransportStream(probe,f.getPath());
			}
			if (!ts){
				out.println("Does not have the magic numbers I would expect from an MPEG Transport Stream"); //$NON-NLS-1$
				out.println();
				return;
			}
			final long startTime = System.currentTimeMillis();

			final RandomAccessFile ra = new RandomAccessFile(f, "r"); //$NON-NLS-1$
			try {
			final FileByteSequence fbs = new FileByteSequence(ra,f.getPath());
			final TransportPacketList tpl = new TransportPacketList(null, fbs);
			final TransportPacketBag bag = new TransportPacketBag(fbs);

			// Probe for PIDs.
			final int video_pid = PictureHunter.findVideoPID(tpl,100000);
			final int pcr_pid = PictureHunter.findPCRPID(tpl,100000);

			// Probe for the video stream.
			PictureHunter.findVideoStream(bag, video_pid);
			final MPEGFrameFactory.InterpolationParams iparams = MPEGFrameEngine.magicallyChooseParser(bag).getParams();
			
			// Map of PID's to min and max PTS's
			final Map<Integer,TimeStamp[]> minmaxPerPid = new TreeMap<Integer,TimeStamp[]>();
			
			// find minimum and maximum PTS's for every program element stream
			final MPEGProgramMapTable pmt = PictureHunter.findPMT(bag,100000); 
			for (PacketInterpreter pi : pmt.streamInfo){
				if (pi instanceof ProgramElement){
					ProgramElement elt = (ProgramElement)pi;
					int ppid = elt.decoder.getElementaryPID();
					
					// One entry per elementary PID. Because this is a TreeMap, the report lists
					// PIDs in ascending order.
					minmaxPerPid.put(ppid, calcPTSMinMax(bag,ppid));
				}
			}
				

			// Elapsed time covers the PID probing and the PTS scans, but not the transport rate
			// computed below.
			final long elapsed = System.currentTimeMillis()-startTime;

			out.println("first video DTS = " + iparams.firstDTS); //$NON-NLS-1$
			out.println("last video DTS = " + iparams.lastDTS); //$NON-NLS-1$
			
			long pcrs = iparams.dtsDelta();
			NumberFormat nf = NumberFormat.getNumberInstance();
			nf.setMaximumFractionDigits(4);
			// Uses the 90 kHz MPEG clock. For example, 180000 ticks is 2 s, and at 29.97 fps that
			// is 59.94 frames. The "+1" counts the frame at the first DTS as well as the last.
			out.println("pcrs " + pcrs + " ; seconds " + nf.format(pcrs / 90000.0) + " ; frames " + nf.format(pcrs * iparams.fps / 90000.0) + "+1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			out.println("first GOP timecode = " + GOPHeader.interpretTimeCode(iparams.firstGOPTimeCode)); //$NON-NLS-1$
			out.println("fps = " + iparams.fps); //$NON-NLS-1$
			out.println(iparams.isDropFrame() ? "drop frame" :"not drop frame"); //$NON-NLS-1$ //$NON-NLS-2$

			String msg = nf.format(TransportRate.getTransportRate(bag,pcr_pid)) + "bps transport rate"; //$NON-NLS-1$
			out.println(msg);

			for (Integer pid : minmaxPerPid.keySet()){
				TimeStamp[] a = minmaxPerPid.get(pid);
				out.print(MessageFormat.format("PID {0} PTS : {1} .. {2}",pid,a[0],a[1])); //$NON-NLS-1$
				
				// a[1] is null whenever a[0] is, so a null here means no PTS span to print.
				if (null != a[1]){
					long delta = a[1].minus(a[0]);
					out.print(MessageFormat.format("  [{0} PCRs = {1,number,#.##} s]",delta,delta/90000.0)); //$NON-NLS-1$
				}
				out.println();
			}

			out.println(elapsed+" milliseconds elapsed"); //$NON-NLS-1$
			out.println();
			} finally {
				ra.close();
			}
		}
		
		/**
		 * Given a PID, finds the first PES header PTS and, if there is one,
		 * the last PES header PTS from the end of the file.
		 * @param bag packets of the file
		 * @param ppid elementary stream PID
		 * @return minimum and maximum PTS; either may be null
		 */
		public static TimeStamp[] calcPTSMinMax(TransportPacketBag bag, int ppid) throws IOException{
			final TimeStamp[] minmax = new TimeStamp[2];
				
			minmax[0] = firstPESPTS(bag,ppid); // this can return null as well
			// The end of the file is searched only if a first PTS was found, so a null minimum
			// always pairs with a null maximum.
			if (minmax[0] != null)
				minmax[1] = lastPESPTS(bag,ppid);
			
			return minmax;			
		}
		
		/**
		 * @param bag packets of the file, searched from the end
		 * @param ppid elementary stream PID
		 * */
		public static TimeStamp lastPESPTS(TransportPacketBag bag, int ppid) throws IOException{
			// The packets are iterated backwards, so the first match is the file's last PTS.
			return firstPESPTS(bag.backwards(),ppid);
		}
		
		/**
		 * @param bag -- Just an iterable over the file's packets, in either direction.
		 * @param ppid -- elementary stream PID
		 * @return first time stamp that matches requested elementary stream PID
		 */
		public static TimeStamp firstPESPTS(Iterable<MPEGTransportPacketDecoder> bag, int ppid) throws IOException{
			for (MPEGTransportPacketDecoder dec : bag){
				try {
					// A PTS can appear only in a PES header, and a PES header begins only in
					// packets with payload_unit_start_indicator set.
					if (ppid == dec.getPID() && dec.getPayloadUnitStartIndicator() && dec.hasPayload()){
						ElementaryPacketDecoder edec = new ElementaryPacketDecoder(dec.getPayloadBuffer(),true);
						if (edec.hasPTS()){
							return edec.getPTS();
						}
					}
				} catch (DecodeException e) {
					// report and skip packets that fail to decode
					e.printStackTrace();
				}
			}
			return null;
		}

		public synchronized void addWork(List list){
			// notifyAll wakes the worker from its timed wait so it can take the new files.
			queue.addAll(list);
			notifyAll();
		}
	}
	

	public Dimension getPreferredSize(){
		return new Dimension(800,600);
	}

	public static void main(String[] argv){
		final JFrame fr = new JFrame( "time code probe" ); //$NON-NLS-1$
		fr.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );

		final TimeProbe tp = new TimeProbe();

		// Files are queued before the frame is shown. The worker thread is already running and
		// starts on them at once.
		tp.addWork(asFiles(argv));
		
		fr.getContentPane().add( tp );
		fr.pack();
		fr.setVisible(true);
	}

	public static File[] asFiles(final String... names){
		final File[] rval = new File[names.length];
		for (int i=0; i<names.length; i++)
			rval[i] = new File(names[i]);
		return rval;
	}
}
