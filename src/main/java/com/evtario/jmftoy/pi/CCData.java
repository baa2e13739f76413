/*
 * Tree leaf for closed caption data; decoding is left to a CCDataDecoder. The readout fills its
 * three header lines through report, which calls the decoder getter whose lowercased name matches
 * the label without spaces. For example, "CC count" matches getcccount. It then adds the caption
 * pairs and any trailing bytes.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FrankensteinByteSequence;
import com.evtario.jmftoy.decoders.CCDataDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

import java.awt.Component;
import java.util.List;

public class CCData extends LeafPacketInterpreter {
	public CCDataDecoder dec;

	/**
	 * @param parent
	 * @param bs
	 * @throws DecodeException 
	 */
	public CCData(PacketInterpreter parent, ByteSequence bs) throws DecodeException {
		super(parent);
		this.dec = new CCDataDecoder(bs);
	}

	public long getLength() {
		return dec.getLength();
	}

	public Component getReadout() {
		StringBuffer extra = new StringBuffer();
		extra.append( shortReport() );
		
		// Leftover bytes are labelled "extra data" when the additional data flag is set. Otherwise
		// they are labelled "garbage", but only if there is at least one.
		ByteSequence additionalCCData = dec.getAdditionalCCData();
		if( dec.getAdditionalDataFlag() ) {
			extra.append( "extra data : " + HexDump.hexDump( additionalCCData ) + '\n' );
		} else {
			if( additionalCCData.getLength() > 0 ) {
				extra.append( "garbage : " + HexDump.hexDump( additionalCCData ) );
			}
		}
		
		return scrolledTextWithHex(
				"ANSI/SCTE 21  - DVS 053\ncc data\n===\n" +
				report( dec,"process CC data flag" ) +
				report( dec,"additional data flag" ) +
				report( dec,"CC count" ) +
				extra,
				dec.buffer);
	}

	/**
	 * @return one line per CC data pair, in braces
	 */
	public String shortReport() {
		// An empty pair list gives "{\n}\n". Each pair gets its own line, indented by two spaces.
		StringBuffer extra = new StringBuffer();
		extra.append( "{\n" );
		List<CCDataDecoder.Pair> pairs = dec.getPairs();
		for( CCDataDecoder.Pair x : pairs ) {
			extra.append( "  " );
			extra.append( x.report() );
			extra.append( '\n' );
		}
		extra.append( "}\n" );
		return extra.toString();
	}

	public String treeLabel() {
		return "closed caption data";
	}

	public ByteSequence harvestLine21Data(FrankensteinByteSequence rval) {
		// Passes the caller's sequence to the decoder and returns whatever the decoder returns.
		return dec.harvestLine21Data(rval);
	}

}
