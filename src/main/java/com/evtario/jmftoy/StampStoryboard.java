/*
 * Builds a window of I-picture thumbnails for each MPEG-1/2 video stream while a transport stream
 * file is scanned. main shows the frame first and then runs the scan on the main thread. Each new
 * stream gets a StampStoryboard whose titled grid joins a shared vertical box. IFrameList collects
 * each picture into curr, and stamp renders it when the next picture header arrives or the stream
 * ends. Every Swing change made during the scan is queued with invokeLater, because the scan does
 * not run on the event thread.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.analysis.ProgramAssociationAnalyzer;
import com.evtario.jmftoy.analysis.ProgramDecider;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.pi.video.PictureHeader;
import com.evtario.jmftoy.seeker.IFrameList;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * A storyboard of a transport stream: one stamp per I-picture of each MPEG-1/2 video stream, in
 * a window. Each stamp has one 2x2 patch per macroblock, painted from the DC coefficients (see
 * PictureHeader.renderMacroblocksStamp), and is captioned with its time since the stream's first
 * stamp.
 */
public class StampStoryboard extends IFrameList {
	/**
	 * Grid columns; the window's starting width also allows 100 pixels per column.
	 */
	private static final int COLUMNS = 8;

	/** the stamps of this stream, added as the scan finds them */
	private final JPanel board = new JPanel(new GridLayout(0, COLUMNS, 4, 4));

	/**
	 * PTS of the first stamp drawn; captions are differences from it.
	 */
	private TimeStamp firstPTS;

	public StampStoryboard(final int PID, final int streamID, final Box boards) {
		board.setBorder(BorderFactory.createTitledBorder("PID " + PID + " stream " + streamID)); //$NON-NLS-1$ //$NON-NLS-2$
		// The constructor runs during the scan, so the board joins the window on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				boards.add(board);
				boards.revalidate();
			}
		});
	}

	/**
	 * An I-picture's slices are complete when the next picture header arrives, so that is when
	 * its stamp is drawn.
	 */
	public void processVideoPacket(PacketInterpreter pkt, MPEGVideoStream.State st) {
		if (pkt instanceof PictureHeader) {
			stamp();
		}
		// stamp runs first so it sees the picture collected before this header; super then starts
		// the next one.
		super.processVideoPacket(pkt, st);
	}

	public void videoPostprocess() {
		// The last picture has no following header, so it is stamped here.
		stamp();
		super.videoPostprocess();
	}

	/**
	 * Draws the current I-picture, if it has slices, then lets it go so that only stamps stay in
	 * memory.
	 */
	private void stamp() {
		final Frame fr = curr;
		// Cleared before the checks, so a picture is stamped at most once even when rendering
		// fails.
		curr = null;
		if (fr == null || fr.state == null) {
			return;
		}
		allFrames.remove(fr);
		Image img;
		try {
			img = fr.renderStamp();
		} catch (RuntimeException e) {
			// A picture the pure-Java decoder can't read is left out.
			e.printStackTrace();
			return;
		}
		// Stamps are tiny (a 352x240 picture gives 44x30), so small ones are enlarged to about 60
		// pixels high, keeping the macroblock patches square.
		int h = 2 * ((fr.state.getVerticalSize() + 15) / 16);
		// 240 lines give h 30 and a factor of 2; 480 lines give h 60 and a factor of 1, leaving
		// the image as it is.
		int factor = Math.max(1, 60 / h);
		if (factor > 1) {
			int w = 2 * ((fr.state.getHorizontalSize() + 15) / 16);
			// SCALE_REPLICATE copies pixels, so the patches stay sharp-edged.
			img = img.getScaledInstance(w * factor, h * factor, Image.SCALE_REPLICATE);
		}
		TimeStamp pts = fr.PTS;
		// When the first picture has no PTS, firstPTS stays null and the next picture that has one
		// becomes the reference.
		if (firstPTS == null) {
			firstPTS = pts;
		}
		final JLabel label = new JLabel((pts == null || firstPTS == null) ? "?" //$NON-NLS-1$
				: String.format("%.2f s", pts.minus(firstPTS) / 90000.0), //$NON-NLS-1$
				new ImageIcon(img), SwingConstants.CENTER);
		label.setVerticalTextPosition(SwingConstants.BOTTOM);
		label.setHorizontalTextPosition(SwingConstants.CENTER);
		label.setToolTipText("PTS " + pts + ", picture header at byte " + fr.trueOffsetAtPictureHeader()); //$NON-NLS-1$ //$NON-NLS-2$
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				board.add(label);
				board.revalidate();
			}
		});
	}

	public static void main(String[] argv) throws IOException {
		final String fname = argv[0];
		RandomAccessFile f = new RandomAccessFile(fname, "r"); //$NON-NLS-1$
		FileByteSequence buffer = new FileByteSequence(f, fname);
		List<PacketInterpreter.Numbered> packets = new TransportPacketList(null, buffer);
		ScanTransportPackets scanner = new ScanTransportPackets(packets);

		final Box boards = Box.createVerticalBox();
		JFrame frame = new JFrame("stamp storyboard: " + fname); //$NON-NLS-1$
		// At the top of the view, so a short storyboard isn't stretched to the window's height.
		JPanel top = new JPanel(new BorderLayout());
		top.add(boards, BorderLayout.NORTH);
		frame.getContentPane().add(new JScrollPane(top));
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setSize(COLUMNS * 100, 600);
		frame.setVisible(true);

		final GenericVideoScanner<StampStoryboard> x = new GenericVideoScanner<StampStoryboard>() {
			@Override
			public StampStoryboard makeVideoPacketScanner(int PID, int streamID) {
				return new StampStoryboard(PID, streamID, boards);
			}
		};
		// Video streams reach the storyboards only through program association.
		scanner.addCallback(new ProgramAssociationAnalyzer(new ProgramDecider(null, x, null), null));
		Util.Timer timer = new Util.Timer();
		scanner.run();
		long elapsed = timer.elapsed();
		System.out.println(Util.elapsedTimeReport(packets, elapsed));
		// Checked after the scan; when no stream was ever created, a message takes the place of
		// the empty view.
		if (x.allStreams().isEmpty()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					boards.add(new JLabel("no MPEG-1/2 video in " + fname)); //$NON-NLS-1$
					boards.revalidate();
				}
			});
		}
	}
}
