/*
 * Wraps an SCTE 27 message_body: the decoder splits out the header fields and the block, a
 * simple-bitmap child is built when the subtitle type is 1, and the static bodyReport text is
 * shared with SCTE27SubtitleMessage's readout.
 */
package com.evtario.jmftoy.pi.scte27;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.scte27.SCTE27SubtitleMessageBodyDecoder;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.ParentPacketDecodable;

import java.awt.Component;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;

import javax.swing.tree.TreeNode;

/** a subtitle message_body
 */
public class SCTE27SubtitleMessageBody
    extends ParentPacketDecodable<SCTE27SubtitleMessageBodyDecoder>
{
    /** this class's human-readable name */
    public static final String DESCRIPTION = "SCTE 27 subtitle message_body";

    public SCTE27SubtitleMessageBody(TreeNode parent,
				     ByteSequence buffer)
    {
	super(parent, new SCTE27SubtitleMessageBodyDecoder(buffer));
	// Other subtitle types get no child from this constructor, and simpleBitmap stays null.
	if (dec.getSubtitleType() == 1) {
	    simpleBitmap = new SCTE27SimpleBitmap(this, dec.getBlock());
	    children = Arrays.asList(new SCTE27SimpleBitmap[] { simpleBitmap });
	}
    }

    SCTE27SimpleBitmap simpleBitmap = null;

    public Component getReadout()
    {
	StringBuffer msg = new StringBuffer();
	msg.append("SCTE 27 subtitle message_body\n===\n");
	msg.append(bodyReport(dec));
	return scrolledTextWithHex(msg, dec.buffer);
    }

    public String treeLabel()      { return "SCTE 27 subtitle message_body"; }

    /**
     * Formats the language code as hex plus its string form, then the display and block fields;
     * static so a parent message can report a body from that body's decoder.
     */
    public static String bodyReport(SCTE27SubtitleMessageBodyDecoder dec)
    {
	String iso639;
	try {
	    iso639 = MessageFormat.format("ISO 639 language code : [ {0} ] \"{1}\"\n",
					  HexDump.hexDump(dec.getISO639LanguageCode()),
					  dec.getISO639LanguageString()
					  );
	} catch (IOException e) {
	    // If reading the language code throws, the exception message takes that line's place and
	    // the rest of the report still follows.
	    iso639 = e.getLocalizedMessage();
	    e.printStackTrace();
	}
	return iso639
	    + report(dec, "pre clear display")
	    + report(dec, "immediate")
	    + report(dec, "display standard")
	    + report(dec, "display in PTS")
	    + report(dec, "subtitle type")
	    + report(dec, "display duration")
	    + report(dec, "block length")
	    ;
    }
}
