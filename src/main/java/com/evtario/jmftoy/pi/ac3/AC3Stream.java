package com.evtario.jmftoy.pi.ac3;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.CountingReportSummary;
import com.evtario.jmftoy.pi.LazyPacketTreeBuilder;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.awt.Component;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * A facade for chunk of elementary stream to map it out a little
 */
public class AC3Stream extends ParentPacketInterpreter {

	/**
	 * where obsessive tabulation of AC-3 parameters occurs
	 */
	protected CountingReportSummary crs;


	/**
	 * Iterate the given buffer on a background thread, building children in
	 * the tree.
	 */
	public AC3Stream(TreeNode parent, ByteSequence buffer, DefaultTreeModel model) {
		super(parent);

		LazyAC3List packets = new LazyAC3List(buffer, this);

		children = new ArrayList<PacketInterpreter>();
		
		crs = new CountingReportSummary(com.evtario.jmftoy.Messages.getString("AC3Stream.4") + "\n");

		// The builder thread fills children and crs after the constructor returns, so both keep
		// growing while the tree is shown.
		Thread t = new LazyPacketTreeBuilder<PacketInterpreter.Numbered>(
				this, packets, children, model, "scan ac3"	) { //$NON-NLS-1$
					@Override protected void perPacketCallback(PacketInterpreter.Numbered pkt) {
						// Super runs first, so the packet reaches the tree before it is counted in
						// the catalog.
						super.perPacketCallback(pkt);
						AC3Stream.this.updateParametersCatalog(pkt);
					}
					
					@Override public void run() {
						try {
							super.run();
						} finally {
							// The finally block closes the summary even if the scan throws
							// partway.
							AC3Stream.this.crs.closeReport();	
						}
					}
			};

			t.start();
	}


	/**
	 * Update a catalog of ac-3 streams parameters active at various times
	 */
	private void updateParametersCatalog(PacketInterpreter.Numbered pkt) {
		// Only decoded sync frames feed the catalog; bogus packets are skipped.
		if (pkt instanceof AC3SyncFrame) {
			updateParametersCatalog2((AC3SyncFrame) pkt);
		}
	}

	private void updateParametersCatalog2(AC3SyncFrame ac3SyncFrame) {
		crs.addReport(kludgeFrmSizeCod(ac3SyncFrame.parametersSummary()));
	}

	/**
	 * Fix up reports so that frmsizecod always shows as two alternatives
	 * (the pair sharing everything but the lowest bit). Ugh.
	 */
	public final static Pattern FRM_SIZE_COD = Pattern.compile(
			"frmsizecod\\s*:\\s*(\\d+)", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
	/**
	 * Example: "frmsizecod: 37" gives a = 36, b = 37, which yields "frmsizecod: 36 or 37". Only
	 * the first match is rewritten, and text with no match is returned unchanged.
	 */
	public static String kludgeFrmSizeCod(String origReport) {
		Matcher m = FRM_SIZE_COD.matcher(origReport);
		if (m.find()) {
			int frmSizeCod = Integer.parseInt(m.group(1));
			int a = frmSizeCod & ~1;
			int b = a + 1;
			return origReport.substring(0, m.start(1)) + a + " or " + b + origReport.substring(m.end(1)); //$NON-NLS-1$
		} else {
			return origReport;
		}
	}


	/**
	 * Return the growing tabulation widget
	 */
	public Component getReadout() {
		JTextArea ta = crs.getReportWidget();
		return new JScrollPane(ta, 
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	}

	/**
	 * @inheritDoc
	 */
	public String treeLabel() {
		return "AC-3 stream"; //$NON-NLS-1$
	}

	public long getLength() {
		// Always 0, whatever the size of the wrapped buffer.
		return 0;
	}

}
