/*
 * Scans the transport packets of one PID for the MPEG group_start_code (0xB8) and reports each
 * carrying packet that lacks an adaptation field or has random_access_indicator clear. Each
 * payload-bearing packet of that PID is joined with the previous such packet's payload, so a start
 * code split across the boundary is still seen. The packet is then kept as prev for the next call.
 * Reports go through a Complainer, which either prints to a writer or sends to a DiagnosticSink.
 * main runs the check over a file, taking the PID from PictureHunter.findVideoPID over 1000
 * pictures.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.analysis.DiagnosticSink;
import com.evtario.jmftoy.analysis.TransportStreamScanner;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.TransportPacketAdaptationDecoder;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.seeker.PictureHunter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Detects whether every transport packet carrying a GOP header also has the
 * random_access_indicator bit set.
 */
public class CheckVODRandomAccess implements TransportStreamScanner {

	/**
	 * The last packet of this PID that had a payload; it supplies the front half of the joined
	 * bytes and can be charged with a GOP that starts inside it.
	 */
	protected MPEGTransportPacket prev;
	protected Complainer complainer;
	protected final int PID;

	/**
	 * @param	PID	correct value can be found with  PictureHunter.findVideoPID(packets, numPictures)
	 */
	public CheckVODRandomAccess(int PID, Complainer complainer) {
		this.PID = PID;
		this.complainer = complainer;
	}
	public void processGarbage(PacketInterpreter p) {}
	public void processTransportPacket(MPEGTransportPacket pkt, ScanTransportPackets scanner) {
		try {
			checkRandomAccess(pkt);
		} catch (Exception e) {
			// Any failure is reported instead of stopping the scan, and prev then stays as it was.
			complainer.exception(e, pkt);
		}
	}
	private void checkRandomAccess(MPEGTransportPacket pkt) throws IOException, DecodeException {
		// Packets without a payload or of another PID are skipped and do not replace prev.
		if (!pkt.decoder.hasPayload()) return;
		if (pkt.getPID() != PID) return;

		// Join the previous payload with this one so a start code split across packets is found.
		FrankensteinByteSequence all = new FrankensteinByteSequence();
		ByteSequence prevPayload;
		if (prev!=null) {
			prevPayload = prev.decoder.getPayloadBuffer();
			all.add(prevPayload);
		} else {
			prevPayload = null;
		}
		all.add(pkt.decoder.getPayloadBuffer());

		// The previous payload was scanned on its own turn: only a start code that begins in its
		// last three bytes (split across the two packets) is looked for there.
		long scan = prevPayload!=null ? Math.max(0, prevPayload.getLength()-3) : 0;
		boolean found = false;
		while(true) {
			// The byte three past the offset Util.findNextStartCode returns is read as the start
			// code value. The loop ends when that byte lies past the end; after a start code that
			// is not a GOP, it steps four bytes on.
			scan = Util.findNextStartCode(all, scan);
			if (!all.hasByteAt(scan+3)) break;
			int startCode = all.getUnsignedByte(scan+3);
			// group_start_code
			if (0xb8 == startCode) {
				found = true;
				break;
			}
			scan += 4;
		}
		// Example: with a 184-byte previous payload, scanning starts at 181; a GOP found at 182 is
		// charged to prev, and one found at 190 is charged to pkt. Only the first GOP in the
		// joined bytes is reported.
		if (found) {
			// A GOP starting before the end offset of the previous payload is charged to the
			// previous packet; otherwise it is charged to this one.
			if (prevPayload!=null && scan < prevPayload.getLength()) {
				complainWithoutRandomAccess(prev);
			} else {
				complainWithoutRandomAccess(pkt);
			}
		}

		// Set only after the search, so the next packet sees this one as prev.
		prev = pkt;
	}
	private void complainWithoutRandomAccess(MPEGTransportPacket pkt) throws DecodeException, IOException {
		// A missing adaptation field and a clear indicator are separate complaints; a set
		// indicator reports nothing.
		if (!pkt.decoder.hasAdaptation()) {
			complainer.complainNoAdaptation(pkt);
			return;
		}
		TransportPacketAdaptationDecoder adaptation = pkt.decoder.getAdaptation();
		if (!adaptation.getRandomAccessIndicator()) {
			complainer.complainRandomAccessFalse(pkt);
			return;
		}
	}
	public void transportPostprocess() {}
	public interface Complainer {
		public void complainRandomAccessFalse(MPEGTransportPacket pkt);
		public void complainNoAdaptation(MPEGTransportPacket pkt); 
		public void exception(Exception e, MPEGTransportPacket pkt);
	}
	public static class DefaultComplainer implements Complainer {

		PrintWriter pw;
		public DefaultComplainer(PrintWriter pw) {
			this.pw = pw;
		}
		public void complainRandomAccessFalse(MPEGTransportPacket pkt) {
			pw.println(MessageFormat.format("packet #{0} has GOP, but random_access_indicator=0.", new Long(pkt.index)));
		}
		public void complainNoAdaptation(MPEGTransportPacket pkt) {
			pw.println(MessageFormat.format("packet #{0} has GOP, but lacks adaptation field and random_access_indicator.", new Long(pkt.index)));
		}
		public void exception(Exception e, MPEGTransportPacket pkt) {
			pw.println(MessageFormat.format("while processing packet #{0}", new Long(pkt.index)));
			e.printStackTrace(pw);
		}
	}
	public static class DiagnosticComplainer implements Complainer {
		DiagnosticSink sink;
		public DiagnosticComplainer(DiagnosticSink sink) {
			this.sink = sink;
		}
		public void complainNoAdaptation(MPEGTransportPacket pkt) {
			sink.diagnostic(new DiagnosticSink.ErrorDiagnostic("has GOP, but lacks adaptation field and random_access_indicator.", Long.valueOf(pkt.index)));
		}
		public void complainRandomAccessFalse(MPEGTransportPacket pkt) {
			sink.diagnostic(new DiagnosticSink.ErrorDiagnostic("has GOP, but random_access_indicator=0.", Long.valueOf(pkt.index)));
		}
		public void exception(Exception e, MPEGTransportPacket pkt) {
			sink.diagnostic(new DiagnosticSink.ErrorDiagnostic(e, Long.valueOf(pkt.index)));
		}
	}
	public static void main(String[] argv_) throws IOException {
		ArrayList argv = new ArrayList(Arrays.asList(argv_));
		boolean stdout = false;
		// An optional leading -stdout flag sends the report to standard output instead of the
		// writer from JTextAreaWritable.jigger.
		if ("-stdout".equals(argv.get(0))) { //$NON-NLS-1$
			argv.remove(0);
			stdout = true;
		}

		String fname = (String)argv.get(0);
		RandomAccessFile f = new RandomAccessFile(fname, "r"); //$NON-NLS-1$
		FileByteSequence buffer = new FileByteSequence(f, fname);
		List packets = new TransportPacketList(null, buffer);
		ScanTransportPackets scanner = new ScanTransportPackets(packets);
		PrintWriter pw;
		if (stdout) {
			pw = new PrintWriter(System.out);
		} else {
			pw = new PrintWriter(JTextAreaWritable.jigger("Check random_access_indicator")); //$NON-NLS-1$
		}
		scanner.addCallback(
				new CheckVODRandomAccess(PictureHunter.findVideoPID(packets, 1000), new DefaultComplainer(pw))
		);
		// Times only the scan; the elapsed report is printed after it, before the writer is
		// closed.
		Util.Timer timer = new Util.Timer();
		scanner.run();
		long elapsed = timer.elapsed();
		pw.println(Util.elapsedTimeReport(packets, elapsed));
		pw.close();
	}
}
