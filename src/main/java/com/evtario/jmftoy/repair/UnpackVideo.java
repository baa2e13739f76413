/*
 * Rebuilds the first two seconds of an MPEG transport stream file so that its packets follow fixed
 * per-PID rates, then writes the result to a separate output file. fixOneFile measures the window
 * with a PCR time map and asks a BinAssigner for a sequence of PID slots. It fills each slot by
 * scanning the window backwards with one hunter per PID, reverses the result, puts copies of the
 * first PAT and PMT packets in front, and appends the rest of the file unchanged. It then restamps
 * the PCRs in the rebuilt section and runs timestamp and audio repacking over every packet of the
 * copy. The panel fills its rate fields by measuring a chosen file, and runs the same repair on a
 * background thread; main offers the same repair without the GUI.
 */
package com.evtario.jmftoy.repair;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ExceptionPanel;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.FileCopyByteSequence;
import com.evtario.jmftoy.FrankensteinByteSequence;
import com.evtario.jmftoy.JTextAreaWritable;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.analysis.MeasureVideoBitRate;
import com.evtario.jmftoy.analysis.TransportRate;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.TransportPacketAdaptationDecoder;
import com.evtario.jmftoy.pi.MPEGProgramMapTable;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ProgramElement;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.seeker.PictureHunter;
import com.evtario.jmftoy.seeker.TransportPacketBag;
import com.evtario.jmftoy.streamer.TransportMultiplexer;
import com.evtario.jmftoy.timegraph.VideoBitRate;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class UnpackVideo extends JPanel
{
	private JTextField fileField;
	JTextField trField;
	JTextField patField;
	JTextField pmtField;
	JTextField videoPidField;
	JTextField videoRateField;
	private PrintWriter log;
	private JButton zoom;

	/**
	 * Collects any Throwable from the background repair and pops it up to the user.
	 */
	ExceptionPanel ePanel = ExceptionPanel.jigger("blam");

	JProgressBar progress;

	private UnpackVideo()
	{
		super (new GridBagLayout());
		GridBagConstraints gbc= new GridBagConstraints();

		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbc.weightx = 1.0;
		gbc.anchor = GridBagConstraints.EAST;
		FileFieldWithBrowse ffwb = new FileFieldWithBrowse();
		// Runs when a file is approved in the chooser: it measures the file synchronously on the
		// event thread and fills the rate and PID fields.
		ffwb.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				String ifname = fileField.getText();
				try
				{
					updateFieldsForFile(ifname);
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
			}
		});
		fileField = ffwb.fileField;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 0.0;
		add(ffwb, gbc);

		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.weightx = 0.0;
		add(new JLabel("transport rate"), gbc);
		gbc.gridx = 1;
		gbc.weightx = 1.0;
		trField = new JTextField();
		add(trField, gbc);

		gbc.gridx = 0;
		gbc.weightx = 0.0;
		add(new JLabel("PAT rate"), gbc);
		gbc.gridx = 1;
		gbc.weightx = 1.0;
		patField = new JTextField();
		add(patField, gbc);

		gbc.gridx = 0;
		gbc.weightx = 0.0;
		add(new JLabel("PMT rate"), gbc);
		gbc.gridx = 1;
		gbc.weightx = 1.0;
		pmtField = new JTextField();
		add(pmtField, gbc);

		gbc.gridx = 0;
		gbc.weightx = 0.0;
		add(new JLabel("video PID"), gbc);
		gbc.gridx = 1;
		gbc.weightx = 1.0;
		videoPidField = new JTextField();
		add(videoPidField, gbc);

		gbc.gridx = 0;
		gbc.weightx = 0.0;
		add(new JLabel("video rate"), gbc);
		gbc.gridx = 1;
		gbc.weightx = 1.0;
		videoRateField = new JTextField();
		add(videoRateField, gbc);

		JPanel mid = new JPanel(new BorderLayout());
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.BOTH;
		add(mid, gbc);

		zoom = new JButton("Dilate");
		mid.add(zoom, BorderLayout.EAST);

		progress = new JProgressBar(0,1000);
		mid.add(progress, BorderLayout.CENTER);

		JTextAreaWritable taw = new JTextAreaWritable(40, 15);
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		add(new JScrollPane(taw), gbc);
		log = new PrintWriter(taw.getConduit());

		// The fields are parsed here on the event thread before the worker starts, so a
		// non-numeric PID or video rate throws here rather than reaching the worker's exception
		// handler. The button stays disabled until the repair returns or fails.
		zoom.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				final Map<Integer,Integer> extraRates = new TreeMap<Integer, Integer>();
				extraRates.put(Integer.parseInt(videoPidField.getText()), Integer.parseInt(videoRateField.getText()));

				Thread t = new Thread(new Runnable()
				{

					@Override
					public void run()
					{
						try
						{
							zoom.setEnabled(false);
							backgroundThread(extraRates);
						}
						finally
						{
							zoom.setEnabled(true);
						}
					}
				});
				t.start();
			}
		});
	}

	/**
	 * Any failure, including bad numbers in the rate fields, is shown in the exception panel and
	 * written to the log, and the log is flushed either way.
	 */
	private void backgroundThread(Map<Integer, Integer> extraRates)
	{
		try
		{
			fixOneFile(fileField.getText(),
						Integer.parseInt(trField.getText()),
						Integer.parseInt(patField.getText()),
						Integer.parseInt(pmtField.getText()),
						extraRates, log, Util.outputFilenameFor(fileField.getText()), progress);
		}
		catch (Throwable e)
		{
			ePanel.addException(e);
			ePanel.popUp();
			e.printStackTrace(log);
		}
		log.println();
		log.flush();
	}

	/**
	 * Finds the PCR, first PMT and video PIDs, then measures the transport rate and per-PID rates
	 * against the PCR PID. The PAT and PMT rates are the measured values plus 10.
	 */
	private void updateFieldsForFile(String ifname)
	throws IOException
	{
		progress.setValue(0);
		TransportPacketBag bag = new TransportPacketBag(new File(ifname), "r");
		int patience = 1000000;
		int pcrPID = PictureHunter.findPCRPID(bag, patience);
		int pmtPID = PictureHunter.findFirstPMTPID(bag, patience);
		int videoPID = PictureHunter.findVideoPID(bag, patience);

		int transportRate = (int)TransportRate.getTransportRate(bag, pcrPID);
		int patBitRate = 10 + (int)MeasureVideoBitRate.measurePid(bag, 0x00, 5, pcrPID);
		int pmtBitRate = 10 + (int)MeasureVideoBitRate.measurePid(bag, pmtPID, 5, pcrPID);
		int videoRate = (int)MeasureVideoBitRate.measurePid(bag, videoPID, 5, pcrPID);

		trField.setText(""+transportRate);
		patField.setText(""+patBitRate);
		pmtField.setText(""+pmtBitRate);
		videoPidField.setText(""+videoPID);
		videoRateField.setText(""+videoRate);
	}

	/**
	 * Only approval in the chooser fires the listeners; typing in the text field alone notifies
	 * nobody.
	 */
	public static class FileFieldWithBrowse extends JPanel
	{
		public JTextField fileField;

		FileFieldWithBrowse()
		{
			super(new BorderLayout());
			fileField = new JTextField(40);
			JButton browse = new JButton("Browse");
			browse.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					File f = new File(fileField.getText());
					JFileChooser fc = new JFileChooser();

					// A directory in the field opens the chooser there; any other text is
					// preselected as a file.
					if (f.isDirectory())
					{
						fc.setCurrentDirectory(f);
					}
					else
					{
						fc.setSelectedFile(f);
					}
					int rval = fc.showDialog(FileFieldWithBrowse.this, "ok");
					if (rval == JFileChooser.APPROVE_OPTION)
					{
						fileField.setText(fc.getSelectedFile().getPath());
						fireAction();
					}
				}
			});
			add(fileField, BorderLayout.CENTER);
			add(browse, BorderLayout.EAST);
		}

		public void addActionListener(ActionListener l)
		{
			// Stores listeners in the listener list inherited from JComponent, which fireAction
			// reads back.
			listenerList.add(ActionListener.class, l);
		}

		public void fireAction()
		{
			ActionListener[] listeners = listenerList.getListeners(ActionListener.class);
			ActionEvent evt = new ActionEvent(this, 0, "click");
			for (ActionListener l : listeners) l.actionPerformed(evt);
		}
	}

	/**
	 * Symbol i returned by the assigner stands for ratePerPid[i], so callers must index their
	 * cursors in the same order as this array.
	 */
	public static TransportMultiplexer.BinAssigner binAssigner(RatePerPid[] ratePerPid)
	{
		int[] symbolrates = new int[ratePerPid.length];
		int i = 0;
		for (RatePerPid rate : ratePerPid)
		{
			symbolrates[i++] = rate.rate;
		}
		TransportMultiplexer.BinAssigner ba = new TransportMultiplexer.BinAssigner(symbolrates);
		return ba;
	}

	/**
	 * @param argv input filename, optional video rate, optional output filename
	 * @throws IOException
	 */
	public static void main(String[] argv) throws IOException
	{
		// No arguments opens the GUI; otherwise argv[1], if present, is the video rate and
		// argv[2], if present, the output file name.
		if (argv.length == 0)
		{
			JFrame fr = new JFrame("unpack video");
			UnpackVideo p = new UnpackVideo();
			fr.getContentPane().add(p);
			fr.pack();
			fr.setVisible(true);
			return;
		}
		String ifname = argv[0];
		String ofname;
		if (argv.length > 2)
		{
			ofname = argv[2];
		}
		else
		{
			ofname = Util.outputFilenameFor(ifname);
		}

		TransportPacketBag bag = new TransportPacketBag(new File(ifname), "r");
		int patience = 1000000;
		int pcrPID = PictureHunter.findPCRPID(bag, patience);
		int pmtPID = PictureHunter.findFirstPMTPID(bag, patience);

		int transportRate = (int)TransportRate.getTransportRate(bag, pcrPID);
		int patBitRate = 10 + (int)MeasureVideoBitRate.measurePid(bag, 0x00, 5, pcrPID);
		int pmtBitRate = 10 + (int)MeasureVideoBitRate.measurePid(bag, pmtPID, 5, pcrPID);

		TreeMap<Integer,Integer> ratePerPID = new TreeMap<Integer, Integer>();
		int videoPID = PictureHunter.findVideoPID(bag, patience);
		int videoRate;
		if (argv.length > 1)
		{
			videoRate = Integer.parseInt(argv[1]);
		}
		else
		{
			// Without an explicit rate the video PID gets 500,000 less than the transport rate,
			// e.g. 4,000,000 becomes 3,500,000.
			videoRate = transportRate - 500*1000;
		}
		ratePerPID.put(videoPID, videoRate);

		PrintWriter pw = new PrintWriter(System.out, true);

		fixOneFile(ifname, transportRate, patBitRate, pmtBitRate, ratePerPID, pw, ofname, null); 

		pw.close();
	}

	private static void fixOneFile(String ifname, 
									int transportRate,
									int patBitRate, int pmtBitRate,
									Map<Integer, Integer> extraRates,
									PrintWriter pw, String ofname, JProgressBar progress)
	throws IOException
	{
		// The output is deleted and rewritten below while the input is still read, so both must be
		// distinct files.
		if (new File(ofname).equals(new File(ifname))) throw new IOException("Input file and output file must be different");

		RandomAccessFile raf = new RandomAccessFile(ifname, "r");
		try
		{
			FileByteSequence fbs = new FileByteSequence(raf, ifname);
			TransportPacketList tpl = new TransportPacketList(null, fbs);
			int patience = 1000000;
			VideoBitRate.TimeMapper timeMap = new VideoBitRate.TimeMapper(tpl, PictureHunter.findPCRPID(tpl, patience));
			TimeStamp.F pcrZero = timeMap.timeFor(0L);
			// Advances the first PCR time by 2 * 90000 ticks of the 90 kHz clock and looks up the
			// byte offset reached at that time.
			long sec2 = timeMap.offsetOfTime(pcrZero.plus(2.0 * 90000));
			pw.println("2 seconds at file offset " + sec2); 

			// Rounds the byte offset up to whole 188-byte packets: 376,000 bytes gives 1 + 375,999
			// / 188 = 2000 packets, and 376,001 gives 2001.
			int windowPackets = (int)(1 + (sec2 - 1) / 188);

			int pmtPID = PictureHunter.findFirstPMTPID(tpl.decoders(), patience);

			// The null PID receives whatever rate is left after the PAT, PMT and each extra PID;
			// e.g. 4,000,000 minus 20,000, 20,000 and 3,500,000 leaves 460,000.
			int nullRate = transportRate - patBitRate - pmtBitRate;
			// Slot order is PAT, PMT, the extra PIDs in the map's iteration order, then the null
			// PID last; the hunters and bin assigner are built from this same order.
			RatePerPid[] ratePerPid = new RatePerPid[3+extraRates.size()];
			int i = 0;
			ratePerPid[i++] = new RatePerPid(0x00, patBitRate);
			ratePerPid[i++] = new RatePerPid(pmtPID, pmtBitRate);
			for (Map.Entry<Integer, Integer> entry : extraRates.entrySet())
			{
				ratePerPid[i++] = new RatePerPid(entry.getKey(), entry.getValue());
				nullRate -= entry.getValue();
			}
			ratePerPid[i++] = new RatePerPid(0x1fff, nullRate);

			Set<Integer> knownPIDs = new TreeSet<Integer>();
			// Includes 0x1fff, so the leftover hunter never picks original null packets from the
			// window.
			for (RatePerPid rate : ratePerPid) knownPIDs.add(rate.pid);

			TransportMultiplexer.BinAssigner ba = binAssigner(ratePerPid);

			TreeMap<Integer, int[]> packetsPerPid = new TreeMap<Integer, int[]>();
			for (int index = 0; index < windowPackets; index++)
			{
				int pid = ((MPEGTransportPacket) tpl.get(index)).getPID();
				if (!knownPIDs.contains(pid)) pid = 0x1fff;
				int[] count = packetsPerPid.get(pid);
				if (count == null)
				{
					count = new int[1];
					packetsPerPid.put(pid, count);
				}
				count[0]++;
			}

			ReversePacketHunter[] reverseCursors = buildReverseCursors(ratePerPid, tpl, knownPIDs, windowPackets);

			ArrayList<ByteSequence> newBeginningReversed = new ArrayList<ByteSequence>();
			int rCursor = 0;
			// Each step takes a slot from the bin assigner and asks that PID's hunter for its next
			// packet, limited by rCursor: a hunter never reaches further back than the number of
			// slots already filled. So no packet is placed nearer the unchanged remainder than it
			// stood originally. The loop ends only after every hunter has scanned the whole
			// window, which is why the rebuilt section can outgrow the window.
			while (!exhausted(reverseCursors))
			{
				int symbol = ba.nextSymbol();
				ByteSequence srcPacket = reverseCursors[symbol].nextPacket(rCursor);
				// shouldn't happen. but, insure against it just in case.
				if (srcPacket == null) srcPacket = new ByteArraySequence(PrependNULLs.NULLPacket);
				newBeginningReversed.add(srcPacket);
				rCursor++;
			}

			MPEGTransportPacket patPacket = findFirstPacketWithPid(0x00, tpl);
			MPEGTransportPacket pmtPacket = findFirstPacketWithPid(pmtPID, tpl);
			FrankensteinByteSequence fixed = new FrankensteinByteSequence();
			// The PAT and PMT copies go first and are counted by extraPackets below; the subList
			// and byteShift in repcr both depend on this count of two.
			fixed.add(decrementContinuityCounter(patPacket));
			fixed.add(decrementContinuityCounter(pmtPacket));

			int extraPackets = 2;
			ListIterator<ByteSequence> iter = newBeginningReversed.listIterator(newBeginningReversed.size());
			// The packets were gathered from the window's end backwards, so walking the list from
			// its end restores forward order.
			while (iter.hasPrevious())
			{
				ByteSequence buf = iter.previous();
				fixed.add(buf);
			}

			// Appends the original file from the first byte after the window.
			fixed.add(new ShiftedSequence(fbs, windowPackets*188));

			pw.println("file beginning expanded from " + windowPackets + " to " + (newBeginningReversed.size() + extraPackets) + " packets.");
			pw.println("making copy in " + ofname + ".");

			File oFile = new File(ofname);
			// A failed delete is only an error if the file is still there; a missing output file
			// is fine.
			if (!oFile.delete())
			{
				if (oFile.exists()) throw new IOException("Unable to remove " + oFile);
			}
			FileCopyByteSequence copy = new FileCopyByteSequence(fixed, oFile);
			try
			{
				// Repairs PCRs only in the rebuilt packets, skipping the PAT and PMT copies. Each
				// PCR is mapped through the input's time map at its offset shifted by byteShift.
				// With windowPackets 1000 and 1198 rebuilt packets, byteShift is (1000 - 1200) *
				// 188 = -37,600, so the last rebuilt packet at 1199 * 188 maps to 999 * 188, the
				// last window packet of the input.
				repcr(new TransportPacketList(null, copy).subList(extraPackets, newBeginningReversed.size() + extraPackets), timeMap, ((windowPackets - (newBeginningReversed.size() + extraPackets))*188));
				pw.println("PCRs repaired.");
				TransportPacketBag bag = new TransportPacketBag(copy);
				TimeTweak tt = new TimeTweak(bag);

				List<RepackAudio> ra = buildRepackers(bag, patience);

				// Time and audio processing see every packet of the copy in file order, after the
				// PCR repair above.
				for (MPEGTransportPacketDecoder pkt : bag)
				{
					tt.process(pkt);
					for (RepackAudio repack : ra) repack.process(pkt);
					if (progress != null)
					{
						long off = pkt.buffer.getTrueOffset(0L);
						int max = progress.getMaximum();
						// Multiplies in long arithmetic before dividing: with maximum 1000, offset
						// 500,000 and length 2,000,000 the bar shows 250.
						int frac = (int)(max * off / copy.getLength());
						progress.setValue(frac);
					}
				}
				pw.println("Time restamped.");
				copy.finishCopy();
				pw.println("copy complete.");
			}
			finally
			{
				// The copy is closed before the input file because its content includes sequences
				// that read from the input.
				copy.close();
			}
		}
		finally
		{
			raf.close();
		}
	}

	/**
	 * Builds one RepackAudio, with argument 1600, for each audio stream listed in the first PMT
	 * found; with no PMT the list is empty and no audio is repacked.
	 */
	private static List<RepackAudio> buildRepackers(TransportPacketBag bag,
			int patience)
	{
		List<RepackAudio> ra = new LinkedList<RepackAudio>();
		MPEGProgramMapTable pmt = PictureHunter.findPMT(bag, patience);
		if (pmt != null)
		{
			for (PacketInterpreter si : pmt.streamInfo)
			{
				ProgramElement elt = (ProgramElement) si;
				if (elt.decoder.isAudio())
				{
					ra.add(new RepackAudio(elt.decoder.getElementaryPID(), 1600));
				}
			}
		}
		return ra;
	}

	/**
	 * True only when every hunter has examined all of its window.
	 */
	private static boolean exhausted(ReversePacketHunter[] hunters)
	{
		for (ReversePacketHunter ph : hunters)
		{
			if (!ph.exhausted()) return false;
		}
		return true;
	}

	private static int buildSymbolArray(TreeMap<Integer, int[]> packetsPerPid, TransportMultiplexer.BinAssigner ba, List<Integer> symbolArray, RatePerPid[] ratePerPid)
	{
		int newWindowPackets = 0;
		while (packetsPerPid.size() > 0)
		{
			int symbol = ba.nextSymbol();
			symbolArray.add(symbol);
			int pid = ratePerPid[symbol].pid;
			int[] count = packetsPerPid.get(pid);
			if (count != null)
			{
				count[0]--;
				if (count[0] < 1) packetsPerPid.remove(pid);
			}
			newWindowPackets++;
		}
		return newWindowPackets;
	}

	public static class RatePerPid
	{
		public final int pid;
		public final int rate;

		public RatePerPid(int pid, int rate)
		{
			this.pid = pid;
			this.rate = rate;
		}
	}

	private static ReversePacketHunter[] buildReverseCursors(
														RatePerPid[] ratePerPid,
														TransportPacketList tpl,
														Set<Integer> knownPIDs,
														int windowPackets)
	{
		ReversePacketHunter[] reverseCursors = new ReversePacketHunter[ratePerPid.length];
		for (int i = 0; i < ratePerPid.length; i++)
		{
			RatePerPid perPid = ratePerPid[i];
			if (perPid.pid == 0x1fff)
			{
				reverseCursors[i] = new ReverseLeftoverPacketHunter(tpl, knownPIDs, windowPackets);
			}
			else
			{
				reverseCursors[i] = new ReversePacketHunter(tpl, perPid.pid, windowPackets);
			}
		}
		return reverseCursors;
	}

	/**
	 * @param pkt
	 * @return a new buffer identical to the buffer in the packet, except with the continuity counter
	 * decremented by 1.
	 */
	private static ByteSequence decrementContinuityCounter(MPEGTransportPacket pkt)
	{
		int cc = pkt.decoder.getContinuityCounter();
		try
		{
			ByteSequence rval = new ByteArraySequence(pkt.decoder.buffer);
			new MPEGTransportPacketDecoder(rval).setContinuityCounter(cc - 1);
			return rval;
		}
		catch (Exception e)
		{
			throw new UndeclaredThrowableException (e, "WTF, mate?");
		}
	}

	/**
	 * Scans from the start of the list, skipping entries that are not transport packets, and
	 * throws IllegalStateException if no packet has the PID.
	 */
	private static MPEGTransportPacket findFirstPacketWithPid(int pid, Iterable<PacketInterpreter.Numbered> packets)
	{
		for (PacketInterpreter.Numbered pi : packets)
		{
			if (pi instanceof MPEGTransportPacket)
			{
				MPEGTransportPacket pkt = (MPEGTransportPacket) pi;
				if (pid == pkt.getPID()) return pkt;
			}
		}
		throw new IllegalStateException("I really don't want to have to worry about this");
	}

	/**
	 * A packet whose read or decode fails is logged and skipped, and the loop continues with the
	 * next packet.
	 */
	private static void repcr(List<PacketInterpreter.Numbered> packets, VideoBitRate.TimeMapper timeMap, int byteShift)
	{
		for (PacketInterpreter.Numbered pi : packets)
		{
			try
			{
				if (pi instanceof MPEGTransportPacket)
				{
					MPEGTransportPacket pkt = (MPEGTransportPacket) pi;
					TransportPacketAdaptationDecoder adaptation = pkt.decoder.getAdaptation();
					if (adaptation != null)
					{
						if (adaptation.getPCRFlag())
						{
							adaptation.setProgramClockReference(timeMap.timeFor(adaptation.getTruePCROffset() + byteShift));
						}
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (DecodeException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Walks a window of packets backwards from its last index, returning each packet whose PID
	 * matches. cursor counts the packets already examined, and tail holds the last window index.
	 */
	public static class ReversePacketHunter
	{
		private TransportPacketList packets;
		private int pid;
		int tail;
		int cursor;

		public ReversePacketHunter(TransportPacketList packets, int pid, int tail)
		{
			this.packets = packets;
			this.pid = pid;
			this.tail = tail - 1;
			this.cursor = 0;
		}

		/**
		 * @param limit highest cursor position to examine
		 * @return the buffer of the next matching packet, or null if none was found
		 */
		public ByteSequence nextPacket(int limit)
		{
			// Entries that are not transport packets still use up a cursor step. A null result
			// means either that the window is spent or that the limit was reached before a match.
			while (!exhausted() && cursor <= limit)
			{
				PacketInterpreter.Numbered pi = packets.get(tail - cursor);
				cursor++;
				if (pi instanceof MPEGTransportPacket)
				{
					MPEGTransportPacket pkt = (MPEGTransportPacket) pi;
					if (matches(pkt))
					{
						// Returns the packet's own buffer, not a copy.
						return pkt.decoder.buffer;
					}
				}
			}
			return null;
		}

		protected boolean matches(MPEGTransportPacket pkt)
		{
			return pid == pkt.getPID();
		}

		public boolean exhausted()
		{
			// With tail one below the window size, the hunter is exhausted once all window packets
			// are examined; a window of zero packets is exhausted from the start.
			return cursor > tail;
		}
	}

	/**
	 * Fills the null slot with packets of any PID outside the rated set; the PID passed to the
	 * superclass is never compared, because matches is replaced here.
	 */
	public static class ReverseLeftoverPacketHunter extends ReversePacketHunter
	{
		private Set<Integer> knownPIDs;

		public ReverseLeftoverPacketHunter(TransportPacketList tpl, Set<Integer> knownPIDs, int tail)
		{
			super(tpl, 0x1fff, tail);
			this.knownPIDs = knownPIDs;
		}

		@Override
		protected boolean matches(MPEGTransportPacket pkt)
		{
			return !knownPIDs.contains(pkt.getPID());
		}
	}
}
