/*
 * A Swing panel that shows a byte buffer as a tree of decoded nodes on the left and, on the right,
 * the readout of the selected node. The constructor wraps the buffer in a
 * SpotlightPacketInterpreter root. Later, changeBuffer tries the standard factories in array order
 * through findLikelyPacketInterpreter, and changeRoot deactivates the old root before installing
 * the node that the chosen factory makes. Each nested PacketInterpreterFactory pairs a likely test
 * on the buffer with a make method that builds the matching tree node. ReadoutListener swaps the
 * right pane on every selection change, and main wraps one file named on the command line in a
 * frame with a File menu.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.decoders.BigEndianDecoder;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.LittleEndianDecoder;
import com.evtario.jmftoy.decoders.dsmcc.DSMCCMessageHeaderDecoder;
import com.evtario.jmftoy.decoders.gxf.GXFPacketDecoder;
import com.evtario.jmftoy.decoders.pcap.Pcap2HeaderDecoder;
import com.evtario.jmftoy.pi.CommonPacketInterpreter;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.MPEGElementaryStream;
import com.evtario.jmftoy.pi.MPEGTransportStream;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.SpotlightPacketInterpreter;
import com.evtario.jmftoy.pi.clipav.ClipAVStream;
import com.evtario.jmftoy.pi.dsmcc.DSMCCSequence;
import com.evtario.jmftoy.pi.gxf.GXFStream;
import com.evtario.jmftoy.pi.h264.NALStream;
import com.evtario.jmftoy.pi.isomedia.ISOMediaStream;
import com.evtario.jmftoy.pi.opencas.DVB_A045Stream;
import com.evtario.jmftoy.pi.pcap.Pcap2PacketStream;
import com.evtario.jmftoy.pi.pcap.PcapPacketStream;
import com.evtario.jmftoy.sniff.MulticastCaptureBuffer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import lombok.SneakyThrows;

public class PacketBrowser extends JPanel {
	/**
	 * stopThreads casts this tree's model root to MPEGFileNode, so any node installed as root must
	 * be one.
	 */
	private JTree tree;
	protected JLabel bufferLabel;
	protected JPanel readoutPanel;

	public PacketBrowser(ByteSequence buffer, PacketInterpreterFactory[] packetInterpreters) {
		super(new BorderLayout());
		// JTree goes on left
		DefaultTreeModel model = new DefaultTreeModel(
				new DefaultMutableTreeNode(Messages.getString("PacketBrowser.0")), true); //$NON-NLS-1$
		// The model starts with a placeholder label root and asksAllowsChildren set, so leaf
		// status comes from each node's getAllowsChildren. The placeholder is replaced straight
		// away, because the interpreter root needs the model itself to be built.
		readoutPanel = new JPanel(new BorderLayout());
		TreeNode root = new SpotlightPacketInterpreter(buffer, null, model, packetInterpreters);

		model.setRoot(root);
		tree = new JTree(model);
		tree.setCellRenderer(new PacketTreeCellRenderer());
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		// The listener writes into readoutPanel, so the split pane's right side always shows
		// whatever the last selection produced.
		tree.addTreeSelectionListener(new ReadoutListener(readoutPanel, tree));

		bufferLabel = new JLabel(AbstractByteSequence.getBufferLabel(buffer));
		add(bufferLabel, BorderLayout.NORTH);

		JPanel p = new JPanel(new BorderLayout());
		p.add(new JScrollPane(tree), BorderLayout.CENTER);

		JSplitPane splits = new JSplitPane();
		splits.setLeftComponent(p);
		splits.setRightComponent(readoutPanel);
		add(splits, BorderLayout.CENTER);

		setReadoutToWelcome();
	}

	/**
	 * Clears the readout and shows fixed text plus a localized message; validate is needed so the
	 * container lays out the new child after removeAll.
	 */
	private void setReadoutToWelcome() {
		String msg = "Packet Browser\n" + //$NON-NLS-1$
				"Copyright 2005-2009 Example Media Corp\n" + //$NON-NLS-1$
				"Author: Jane Doe <jdoe@mail.example>\n" + //$NON-NLS-1$
				"\n" + //$NON-NLS-1$
				Messages.getString("PacketBrowser.3"); //$NON-NLS-1$
		readoutPanel.removeAll();
		readoutPanel.add(CommonPacketInterpreter.scrolledText(msg));
		readoutPanel.validate();
	}

	/**
	 * The first factory in array order whose likely returns true wins, so order sets priority.
	 * Since HexPIF.likely always returns true, any factory placed after it is never reached. A
	 * factory whose likely throws is logged and skipped rather than aborting the search, and null
	 * comes back when nothing matches.
	 */
	public static PacketInterpreterFactory findLikelyPacketInterpreter(
			PacketInterpreterFactory[] packetInterpreters, ByteSequence buffer) {
		for (int i = 0; i < packetInterpreters.length; ++i) {
			PacketInterpreterFactory pif;
			try {
				pif = packetInterpreters[i];
				if (!pif.likely(buffer))
					continue;
				return pif;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Builds an AWT menu with two items: one opens a file chooser, the other starts a multicast
	 * capture.
	 */
	@SneakyThrows
	public Menu fabricateMenu() {
		Menu menu = new Menu("File");
		MenuItem openFile = new MenuItem(Messages.getString("PacketBrowser.2")); //$NON-NLS-1$
		openFile.addActionListener(new TryChangeFile());
		menu.add(openFile);

		MenuItem openSocket = new MenuItem("multicast capture");
		openSocket.addActionListener(new ActionListener() {
			@SneakyThrows
			public void actionPerformed(ActionEvent e) {
				// The group, port and interface name are fixed here. When the capture helper hands
				// its finished buffer to builtBuffer, the browser switches to that buffer through
				// changeBuffer.
				new MulticastCaptureBuffer.Kicker(
						"225.1.2.69", 2580, "eth1") {
					@Override
					public void builtBuffer(MulticastCaptureBuffer buf)
							throws Exception {
						changeBuffer(buf);
					}
				};
			}
		});
		menu.add(openSocket);

		return menu;
	}

	/**
	 * The label reads "changing..." while the factories probe the buffer and the new root is
	 * built. The readout is reset afterwards because any old selection belonged to the discarded
	 * tree.
	 */
	protected void changeBuffer(ByteSequence buffer) throws DecodeException {
		bufferLabel.setText("changing...");
		PacketInterpreterFactory factory = findLikelyPacketInterpreter(
				SpotlightPacketInterpreter.STANDARD_PACKET_INTERPRETERS, buffer);
		changeRoot(factory, buffer);
		bufferLabel.setText(AbstractByteSequence.getBufferLabel(buffer));
		setReadoutToWelcome();
	}

	/**
	 * Copies the stream into memory in 64 KiB reads until read returns 0 or -1. For example, a
	 * 100000-byte stream arrives as chunks of 65536 and 34464 bytes. A read that returns 0 also
	 * ends the loop.
	 */
	public static byte[] slurp(InputStream istr) throws IOException {
		ByteArrayOutputStream ostr = new ByteArrayOutputStream();
		byte buf[] = new byte[65536];
		int n;
		while (0 < (n = istr.read(buf))) {
			ostr.write(buf, 0, n);
		}
		return ostr.toByteArray();
	}

	/**
	 * Needs the file path as the first argument and opens it read-only.
	 */
	public static void main(String argv[]) throws IOException {
		ByteSequence buffer = new FileByteSequence(new RandomAccessFile(argv[0], "r"), argv[0]); //$NON-NLS-1$
		JFrame f = new JFrame("packet browser");
		PacketBrowser x = new PacketBrowser(buffer, SpotlightPacketInterpreter.STANDARD_PACKET_INTERPRETERS);
		f.getContentPane().add(x);
		java.awt.Menu menu = x.fabricateMenu();
		java.awt.MenuBar mb = new java.awt.MenuBar();
		mb.add(menu);
		f.setMenuBar(mb);
		f.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Ensure that the current root is no longer active
				x.stopThreads();
				f.setVisible(false);
				f.dispose();
			}
		});
		f.pack();
		// setSize after pack replaces the packed size with a fixed 800 by 600.
		f.setSize(800, 600);
		f.setVisible(true);
	}

	/**
	 * findLikelyPacketInterpreter calls likely to choose a factory, and changeRoot then calls make
	 * with a null parent to build the new tree root.
	 */
	public static interface PacketInterpreterFactory {
		public MPEGFileNode make(ByteSequence buffer, TreeNode parent,
				DefaultTreeModel model) throws DecodeException;

		public boolean likely(ByteSequence buffer) throws IOException,
				DecodeException;
	}

	/**
	 * stopThreads must run while the old root is still in the model, because it reads the root
	 * from there. setRoot then makes the model notify the tree of the new structure.
	 */
	protected void changeRoot(PacketInterpreterFactory factory,
			ByteSequence buffer) throws DecodeException {
		stopThreads();
		DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
		model.setRoot(factory.make(buffer, null, model));
	}

	public static class DVBA045PIF implements PacketInterpreterFactory {
		public MPEGFileNode make(ByteSequence buffer, TreeNode parent,
				DefaultTreeModel model) throws DecodeException {
			return new DVB_A045Stream(parent, buffer, model);
		}

		public boolean likely(ByteSequence buffer) throws IOException,
				DecodeException {
			return DVB_A045Stream.likely(buffer);
		}

		@Override
		public String toString() {
			return "DVB A045";
		}
	}

	public static class ClipAVPIF implements PacketInterpreterFactory {
		public MPEGFileNode make(ByteSequence buffer, TreeNode parent,
				DefaultTreeModel model) throws DecodeException {
			return new ClipAVStream(parent, buffer, model);
		}

		public boolean likely(ByteSequence buffer) throws IOException,
				DecodeException {
			return ClipAVStream.likely(buffer);
		}

		@Override
		public String toString() {
			return "Clip AV";
		}
	}

	public static class MPEG2VideoPIF implements PacketInterpreterFactory {
		public MPEGFileNode make(ByteSequence bs, TreeNode parent,
				DefaultTreeModel model) {
			return new MPEGVideoStream(parent, bs, model);
		}

		/**
		 * The first 24 bits must equal 1 (bytes 00 00 01), and the 8 bits after them must be 0x00
		 * (picture) or 0xB3 (sequence header). For example, 00 00 01 B3 passes and 00 00 01 B5
		 * fails.
		 */
		public boolean likely(ByteSequence buffer) throws DecodeException {
			CommonDecoder dec = new CommonDecoder(buffer);
			int startCode = dec.integerD(24L, 8);
			return 1 == dec.integerD(0L, 24)
					&& ((0 == startCode) || (0xB3 == startCode));
		}

		@Override
		public String toString() {
			return "MPEG-2 video";
		}

	}

	public static class H264NALPIF implements PacketInterpreterFactory {
		public MPEGFileNode make(ByteSequence bs, TreeNode parent,
				DefaultTreeModel model) {
			return new NALStream(parent, bs, model);
		}
		/**
		 * A start-code prefix followed by code 0x09, the access unit delimiter.
		 */
		public boolean likely(CommonDecoder dec) throws DecodeException {
			int startCode = dec.integerD(24L, 8);
			return (1 == dec.integerD(0L, 24)) && (0x09 == startCode);
		}
		/**
		 * Also tries the buffer viewed one byte in, so a four-byte prefix passes. With 00 00 00 01
		 * 09, offset 0 reads 0 for the prefix and fails, while the shifted view reads 00 00 01 09
		 * and passes.
		 */
		public boolean likely(ByteSequence buffer) throws DecodeException {
			return likely(new CommonDecoder(buffer))
			    || likely(new CommonDecoder(new ShiftedSequence(buffer, 1)));
		}

		@Override
		public String toString() {
			return "H.264 NAL";
		}

	}

	public static class ElementaryPIF implements PacketInterpreterFactory {

		public MPEGFileNode make(ByteSequence bs, TreeNode parent,
				DefaultTreeModel model) {
			return new MPEGElementaryStream(model, parent, new LazyPESList(
					null, bs));
		}

		/**
		 * After the 00 00 01 prefix, any code above 0xB8 (for example the pack header 0xBA) or any
		 * PES packet code counts as an elementary stream.
		 */
		public boolean likely(ByteSequence buffer) throws DecodeException {
			CommonDecoder dec = new CommonDecoder(buffer);
			int startCode = dec.integerD(24L, 8);
			return 1 == dec.integerD(0L, 24)
					&& ((0xB8 < startCode) || MPEGElementaryStream
							.isPESPacketCode(startCode));
		}

		@Override
		public String toString() {
			return "elementary stream";
		}
	}

	public static class TransportPIF implements PacketInterpreterFactory {
		public MPEGFileNode make(ByteSequence bs, TreeNode parent,
				DefaultTreeModel model) {
			return new MPEGTransportStream(model, parent, bs);
		}

		public boolean likely(ByteSequence buffer) throws DecodeException {
			return MPEGTransportStream.probablyTransportStream(buffer);
		}

		@Override
		public String toString() {
			return "transport stream";
		}
	}

	public static class HexPIF implements PacketInterpreterFactory {
		public MPEGFileNode make(ByteSequence bs, TreeNode parent,
				DefaultTreeModel model) {
			return new HexDump(parent, bs);
		}

		/**
		 * Always accepts, so this factory works as a catch-all.
		 */
		public boolean likely(ByteSequence buffer) {
			return true;
		}

		@Override
		public String toString() {
			return "hex dump";
		}

		/**
		 * Compares classes only, so any two HexPIF instances are equal; the class has no state.
		 */
		@Override
		public boolean equals(Object obj) {
			return obj.getClass().equals(getClass());
		}
	}

	public static class GXFPIF implements PacketInterpreterFactory {
		public boolean likely(ByteSequence buffer) throws IOException,
				DecodeException {
			return GXFPacketDecoder.properMagic(buffer);
		}

		public MPEGFileNode make(ByteSequence buffer, TreeNode parent,
				DefaultTreeModel model) throws DecodeException {
			return new GXFStream(parent, buffer, model);
		}

		@Override
		public String toString() {
			return "GXF";
		}
	}

	public static class DSMCCPIF implements PacketInterpreterFactory {
		public MPEGFileNode make(ByteSequence buffer, TreeNode parent,
				DefaultTreeModel model) {
			return new DSMCCSequence(parent, buffer, model);
		}

		/**
		 * The first byte must be 0x11. The header's message length plus the 12-byte header gives
		 * the next packet's offset: with a length of 20, byte 31 must exist, and byte 32, if
		 * present, must also be 0x11.
		 */
		public boolean likely(ByteSequence buffer) throws IOException,
				DecodeException {
			if (!buffer.hasByteAt(0))
				return false;
			if (0x11 != buffer.getUnsignedByte(0))
				return false;
			DSMCCMessageHeaderDecoder dec = new DSMCCMessageHeaderDecoder(
					buffer);
			// 12-byte message header followed by the message body
			int nextPacketOffset = 12
					+ dec.getMessageLength();
			if (!buffer.hasByteAt(nextPacketOffset - 1))
				return false; // we need at least one packet
			// if there is a following packet, it must start with 0x11
			if (buffer.hasByteAt(nextPacketOffset)
					&& 0x11 != buffer.getUnsignedByte(nextPacketOffset))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "DSMCC sequence";
		}

	}

	public static class PCAPPIF implements PacketInterpreterFactory {
		/**
		 * A buffer with the Pcap2 header magic gets the Pcap2 stream, and any other buffer gets
		 * the classic pcap stream.
		 */
		public MPEGFileNode make(ByteSequence buffer, TreeNode parent,
				DefaultTreeModel model) throws DecodeException {
			if (Pcap2HeaderDecoder.hasMagic(buffer)) {
				return new Pcap2PacketStream(buffer, parent, model);
			} else {
				return new PcapPacketStream(buffer, parent, model);
			}
		}

		/**
		 * Reading the first four bytes in both byte orders accepts dumps written on either kind of
		 * machine. Bytes D4 C3 B2 A1, read little-endian, give 0xA1B2C3D4.
		 */
		public boolean likely(ByteSequence buffer) throws IOException {
			// libpcap magic number, in either byte order
			return (0xA1B2C3D4 == new LittleEndianDecoder(
					buffer).int32D(0))
					|| 0xA1B2C3D4 == new BigEndianDecoder(
							buffer).int32D(0)
					|| Pcap2HeaderDecoder.hasMagic(buffer);
		}

		@Override
		public String toString() {
			return "libpcap dump";
		}
	}

	public static class ISO14496_12 implements PacketInterpreterFactory {
		public boolean likely(ByteSequence buffer) throws IOException,
				DecodeException {
			return ISOMediaStream.likely(buffer);
		}

		public MPEGFileNode make(ByteSequence buffer, TreeNode parent,
				DefaultTreeModel model) throws DecodeException {
			return new ISOMediaStream(buffer, parent, model);
		}

		@Override
		public String toString() {
			return "ISO Media";
		}
	}

	/**
	 * Deactivates the current root, whatever interpreter built it.
	 */
	private void stopThreads() {
		MPEGFileNode oldRoot = (MPEGFileNode) tree.getModel().getRoot();
		oldRoot.deactivate();
	}

	/**
	 * Remembers the last directory in user preferences under "mpegDirectory", falling back to "."
	 * the first time. Any failure while opening or decoding is printed and also shown in an error
	 * dialog.
	 */
	private class TryChangeFile implements ActionListener {
	        Preferences myNode() {
			return Preferences.userNodeForPackage(PacketBrowser.class);
		}
		public void actionPerformed(ActionEvent evt) {
			try {
				JFileChooser fc = new JFileChooser();
				String dirName = myNode().get("mpegDirectory", ".");
				fc.setCurrentDirectory(new File(dirName));
				// 0 is JFileChooser.APPROVE_OPTION; a cancelled dialog leaves the current buffer
				// untouched.
				if (0 == fc.showOpenDialog(PacketBrowser.this)) {
					File f = fc.getSelectedFile();
					// When a plain file is chosen, its parent directory is stored, so the next
					// dialog opens beside it.
					myNode().put("mpegDirectory", (f.isDirectory() ? f : f.getParentFile()).getAbsolutePath());
					FileByteSequence buffer = new FileByteSequence(new RandomAccessFile(f, "r"), f.getPath());
					System.out.println("new file is "+buffer.getLength()+" bytes long");
					changeBuffer(buffer);
				}
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(PacketBrowser.this, e
						.getLocalizedMessage(), "DOH!", //$NON-NLS-1$
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * The super call sets the default text and icon, and nodes that are not PacketInterpreters
	 * keep them. An exception from treeLabel shows as its message in place of a label, so one bad
	 * node cannot break painting of the tree.
	 */
	public static class PacketTreeCellRenderer extends DefaultTreeCellRenderer {
		public PacketTreeCellRenderer() {
			super();
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded,
					leaf, row, hasFocus);
			if (!(value instanceof PacketInterpreter)) {
				return this;
			}
			PacketInterpreter pi = (PacketInterpreter) value;
			String msg;
			try {
				msg = pi.treeLabel();
			} catch (Exception e) {
				e.printStackTrace();
				msg = e.getMessage();
			}
			setText(msg);
			setIcon(pi.treeIcon(this));
			return this;
		}
	}

	/**
	 * Walks up from the selected node to the nearest ancestor that is a PacketInterpreter and
	 * shows its readout. A readout that throws is replaced by its stack trace as text. When no
	 * such ancestor exists, a localized label is shown instead.
	 */
	public static class ReadoutListener implements TreeSelectionListener {
		private final Container p;
		protected JTree tree;

		public ReadoutListener(Container p, JTree tree) {
			this.p = p;
			this.tree = tree;
		}

		public void valueChanged(TreeSelectionEvent evt) {
			TreePath path = tree.getSelectionPath();
			if (null == path)
				return;
			TreeNode node = (TreeNode) path.getLastPathComponent();
			while ((null != node) && !(node instanceof PacketInterpreter)) {
				node = node.getParent();
			}
			Component replacement;
			if (null != node) {
				PacketInterpreter x = (PacketInterpreter) node;
				try {
					replacement = x.getReadout();
				} catch (Exception e) {
					replacement = CommonPacketInterpreter
							.scrolledText(ExceptionPanel
									.stringStackTrace(e));
				}
			} else {
				replacement = new Label(Messages.getString("PacketBrowser.1")); //$NON-NLS-1$
			}
			// removeAll, add, validate and repaint must run together so the old readout disappears
			// and the new one is laid out and drawn.
			p.removeAll();
			p.add(replacement);
			p.validate();
			p.repaint();
		}
	}
}
