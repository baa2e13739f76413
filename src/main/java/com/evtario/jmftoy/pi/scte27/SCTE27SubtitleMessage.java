package com.evtario.jmftoy.pi.scte27;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FrankensteinByteSequence;
import com.evtario.jmftoy.MPEGCRC;
import com.evtario.jmftoy.analysis.DiagnosticSink;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.scte27.SCTE27SubtitleMessageDecoder;
import com.evtario.jmftoy.pi.BogusPacket;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketDecodable;
import com.evtario.jmftoy.pi.UnknownPSI;

import java.awt.Component;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/** a subtitle message
 */
public class SCTE27SubtitleMessage
    extends ParentPacketDecodable<SCTE27SubtitleMessageDecoder>
    implements PacketInterpreter.Numbered,
	       PacketInterpreter.SelfDiagnosing
{
    /** this class's human-readable name */
    public static final String DESCRIPTION = "SCTE 27 subtitle message";

    /** constructor
	@param buffer the packet we're working on
	@param index sequential number of the packet we're looking at
	@throws DecodeException if this is not an SCTE 27 section
    */
    public SCTE27SubtitleMessage(PacketInterpreter parent,
				 ByteSequence buffer,
				 long index)
	throws DecodeException
    {
	super(parent, new SCTE27SubtitleMessageDecoder(buffer));
	this.packetIndex = index;
	// Segments are pooled per parent, so only sections under the same parent are joined.
	Context ctx = getContext(parent);
	// Must run before hasReconstruction so that this section is the buffered tail it checks.
	ctx.parse(dec);
	children = new ArrayList<>();
	if (dec.getSegmentationOverlayIncluded()) {
	    children.add(new HexDump("fractional message_body", this, dec.getMessageBody()));
	    // Only the section that closes a message gets the reassembled body; earlier segments show
	    // just their fragment and leave messageBody null.
	    if (ctx.hasReconstruction()) {
		StringBuilder errorMessages = new StringBuilder();
		ByteSequence subBuffer = ctx.consumeReconstruction(errorMessages);
		// On any sequencing error the reassembled bytes are kept but shown as a bogus packet
		// instead of being parsed.
		if (errorMessages.length() < 1) {
		    messageBody = new SCTE27SubtitleMessageBody(this, subBuffer);
		    children.add(messageBody);
		} else {
		    messageBody = null;
		    children.add(new BogusPacket(errorMessages.toString(),
						 this,
						 subBuffer,
						 1L));
		}
	    } else {
		messageBody = null;
	    }
	} else {
	    // Unsegmented sections are not buffered by the context and are parsed directly.
	    messageBody = new SCTE27SubtitleMessageBody(this,
							dec.getMessageBody());
	    children.add(messageBody);
	}
    }

    public final SCTE27SubtitleMessageBody messageBody;

    /**
     * Static and shared by all messages; nothing in this class removes entries.
     */
    protected static final Map<PacketInterpreter,Context> reconstructionContext = new HashMap<PacketInterpreter,Context>();
    protected static Context getContext(PacketInterpreter parent)
    {
	Context ctx = reconstructionContext.get(parent);
	if (null == ctx) {
	    ctx = new Context();
	    reconstructionContext.put(parent, ctx);
	}
	return ctx;
    }

    public Component getReadout()
    {
	StringBuffer msg = new StringBuffer();
	msg.append("SCTE 27 subtitle message\n===\n");
	msg.append(report(dec, "table id")
		   + report(dec, "section length")
		   + report(dec, "segmentation overlay included")
		   + report(dec, "protocol version")
		   );
	if (dec.getSegmentationOverlayIncluded()) {
	    msg.append("  " + report(dec, "table extension")
		       + "  " + report(dec, "last segment number")
		       + "  " + report(dec, "segment number")
		       );
	}
	if (null != messageBody) {
	    msg.append(SCTE27SubtitleMessageBody.bodyReport(messageBody.dec));
	}
	UnknownPSI.reportCRC(msg,
			     dec.getCRC32(),
			     dec.buffer);
	return scrolledTextWithHex(msg, dec.buffer);
    }
	
    public String treeLabel()
    {
	String segmentation;
	if (dec.getSegmentationOverlayIncluded()) {
	    // Segment numbers count from 0, so segment 1 with last segment 2 reads "1/3".
	    segmentation = " " + dec.getSegmentNumber() + "/" + (1 + dec.getLastSegmentNumber());
	} else {
	    segmentation = "";
	}
	return "SCTE 27 subtitle message" + segmentation;
    }

    public final long packetIndex;

    public long getIndex() { return packetIndex; }

    /** apply CRC to our underlying packets
     */
    public void scanForErrors(DiagnosticSink sink)
	throws IOException
    {
	// The error is tagged with the transport packet number found for this section's buffer.
	if (!MPEGCRC.check(dec.buffer)) {
	    sink.diagnostic(new DiagnosticSink.ErrorDiagnostic("bad CRC",
						MPEGTransportPacket.lookupPacketNumber(dec.buffer)));
	}
    }

    /** We may get this information on multiple packets.
	So while we're parsing, we put the packets in
	here.
	<p>
	Theoretically, there could be multiple discontiguous
	subtitles over the stream, so segments are matched
	by table extension.
    */
    public static class Context
    {
	LinkedList<SCTE27SubtitleMessageDecoder> buffer = new LinkedList<SCTE27SubtitleMessageDecoder>();
	/** called when we see an interesting SCTE section after parsing
	 */
	public void parse(SCTE27SubtitleMessageDecoder dec)
	{
	    if (!dec.getSegmentationOverlayIncluded()) return;
	    buffer.add(dec);
	}
	/** figure out if the most recently buffered segment is
	    the last segment of its message
	*/
	public boolean hasReconstruction()
	{
	    // Only the tail is checked, so a final segment triggers reassembly even if earlier ones
	    // never arrived; consumeReconstruction reports the gaps.
	    if (buffer.isEmpty()) return false;
	    SCTE27SubtitleMessageDecoder tail = buffer.getLast();
	    if (tail.getSegmentNumber() == tail.getLastSegmentNumber()) return true;
	    return false;
	}
	/** remove the buffers we've decided to parse from our
	    internal buffer, and return them.  Check the internal
	    buffers for the following errors:
	    <ol>
	      <li>duplicate segment numbers for same table_extension
	      <li>missing segment numbers for same table_extension
	    </ol>
	    Findings of such errors are appended to errorMessages.
	 */
	public ByteSequence consumeReconstruction(Appendable errorMessages)
	{
	    // Requires a nonempty buffer, since getLast throws on an empty list. Segments are expected
	    // to count 0, 1, 2 in arrival order.
	    int cursor = 0;
	    int tableExtension = buffer.getLast().getTableExtension();
	    FrankensteinByteSequence rval = new FrankensteinByteSequence();
	    Iterator<SCTE27SubtitleMessageDecoder> iter = buffer.iterator();
	    while (iter.hasNext()) {
		SCTE27SubtitleMessageDecoder dec = iter.next();
		// ignore segments from other incomplete TEs
		if (dec.getTableExtension() != tableExtension) continue;
		int seg = dec.getSegmentNumber();
		// After a mismatch the cursor resyncs to the segment found, so 0,2,3 gives one message
		// ("found segment 2 when expecting 1") and so do duplicates 0,0,1; every matching body is
		// still appended.
		if (cursor != seg) {
		    String err = MessageFormat.format("found segment {0} when expecting {1}\n", seg, cursor);
		    try {
			errorMessages.append(err);
			cursor = seg;
		    } catch (IOException e) {
			// Appendable.append declares IOException; it is rethrown unchecked so callers need not
			// declare it.
			throw new UndeclaredThrowableException(e);
		    }
		}
		rval.add(dec.getMessageBody());
		cursor++;
		// Consumed segments leave the buffer; those of other table extensions stay for a later
		// message.
		iter.remove();
	    }
	    return rval;
	}
    }
}
