package com.evtario.jmftoy.pi.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.LazyNALPacketList;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.h264.SliceHeaderDecoder;
import com.evtario.jmftoy.pi.LeafPacketInterpreter;

import java.awt.Component;

import javax.swing.tree.TreeNode;

/**
 * Interpreter for an h264 slice header.
 */

public class SliceHeader extends LeafPacketInterpreter
{
	public SliceHeaderDecoder dec;
	
	/** Description of the packet */
	public static final String DESCRIPTION = "slice header";

	/** standard simple constructor
	 * @param parent parent TreeNode
	 * @param buffer buffer object for this element
	 * @param skip the NAL packet list decoding state
	 * @param nalUnitType the NAL unit type
	 * @param nalRefIdc the nal_ref_idc
	 */
	public SliceHeader( 
			TreeNode parent, 
			ByteSequence buffer, 
			LazyNALPacketList.State skip,
			int nalUnitType,
			int nalRefIdc
			)
	throws DecodeException
	{
		super( parent );
		// nalUnitType and nalRefIdc decide which optional header fields the decoder reads, which
		// is why many fields below can be null.
		this.dec = new SliceHeaderDecoder( 
				buffer, 
				skip, 
				nalUnitType, // that is, the nal unit for this slice header
				nalRefIdc
				);
	}

	public long getLength()
	{
		return dec.buffer.getLength();
	}
	
	/** 
	 * return a swing component for displaying this packet.
	 */
	public Component getReadout()
	{
		StringBuffer msg = new StringBuffer();
		// The slice type is written out by hand instead of through report() so its interpreted
		// letter can follow the number.
		msg.append(
"slice header\n" +
"==\n" +
report( dec, "first mb in slice" ) +
"slice type : " + dec.sliceType + " means " +
interpretSliceType( dec.sliceType ) + '\n' +
report( dec, "pic parameter set id" ) +
report( dec, "frame num" ) +
report( dec, "field pic flag" ) +
report( dec, "bottom field flag" )
		);
		// Each nullable field below is printed only when the decoder read it. A null value means
		// the field was absent, not zero.
		if ( dec.idrPicId != null )
		{
			msg.append( 
report( dec, "idr pic id" ) 
			);
		}
		if ( dec.poct0 != null )
		{
			msg.append( 
report( dec.poct0, "pic order cnt lsb" )
			);
			if ( dec.poct0.deltaPicOrderCntBottom != null )
			{
				msg.append( 
report( dec.poct0, "delta pic order cnt bottom" )
				);
			}
		}
		if ( dec.redundantPicCnt != null )
		{
			msg.append( 
report( dec, "redundant pic cnt" )
			);
		}
		if ( dec.directSpatialMvPredFlag != null )
		{
			msg.append( 
report( dec, "direct spatial mv pred flag" )
			);
		}
		if ( dec.refIdx != null )
		{
			msg.append(
report( dec.refIdx, "num ref idx active override flag" )
			);
			if ( dec.refIdx.numRefIdx10ActiveMinus1 != null )
			{
				msg.append(  
report( dec.refIdx, "num ref idx 10 active minus1" )
				);
			}
			if ( dec.refIdx.numRefIdx11ActiveMinus1 != null )
			{
				msg.append(  
report( dec.refIdx, "num ref idx 11 active minus1" )
				);
			}
		}
		// refPicListReordering is dereferenced without a null check, so the decoder must always
		// set it. When a flag is set, its array must be non-null. Entries print comma-separated on
		// one line.
		if ( dec.refPicListReordering.refPicListReorderingFlag10 )
		{
			msg.append(  "ref_pic_list_reordering 10 = { " );
			for ( int i = 0; 
					i < dec.refPicListReordering.pictureNumberReferences10.length; 
					i++ )
			{
				SliceHeaderDecoder.PictureNumberReference pnr = dec.refPicListReordering.pictureNumberReferences10[i];
				if ( i > 0 )
				{
					msg.append( ", " );
				}
				msg.append( pnr.report() );
			}
			msg.append( " }\n" );
		}
		if ( dec.refPicListReordering.refPicListReorderingFlag11 )
		{
			msg.append(  "ref_pic_list_reordering 11 = { " );
			for ( int i = 0; 
					i < dec.refPicListReordering.pictureNumberReferences11.length; 
					i++ )
			{
				SliceHeaderDecoder.PictureNumberReference pnr = dec.refPicListReordering.pictureNumberReferences11[i];
				if ( i > 0 )
				{
					msg.append( ", " );
				}
				msg.append( pnr.report() );
			}
			msg.append( " }\n" );
		}
		// The two marking forms are checked independently. Each block prints only when its own
		// field is non-null.
		if ( dec.decRefPicMarking5 != null )
		{
			msg.append( "{\n" +
report( dec.decRefPicMarking5, "no output of prior pics flag" ) +
report( dec.decRefPicMarking5, "long term reference flag" ) +
"}\n" 
			);
		}
		if ( dec.decRefPicMarkingX != null )
		{
			msg.append( "{\n" +
report( dec.decRefPicMarkingX, "adaptive ref pic marking mode flag" )
			);
			// A null operations list still prints the mode flag, with an empty brace block.
			if ( dec.decRefPicMarkingX.operations != null )
			{
				for ( SliceHeaderDecoder.MemoryManagementControlOperation operation : 
					dec.decRefPicMarkingX.operations )
				{
					msg.append( "  " + operation.report() + "\n" );
				}
			}
			msg.append( "}\n" );
		}
		if ( dec.cabacInitIdc != null )
		{
			msg.append( 
report( dec, "cabac init idc" ) 
			);
		}
		msg.append( 
report( dec, "slice qp delta" )
		);
		if ( dec.spForSwitchFlag != null )
		{
			msg.append( 
report( dec, "sp for switch flag" ) 
			);
		}
		if ( dec.sliceQsDelta != null )
		{
			msg.append( 
report( dec, "slice qs delta" ) 
			);
		}
		msg.append( 
report( dec, "disable deblocking filter idc" )
		);
		// Only the alpha offset is checked; the beta offset is printed alongside it on the
		// assumption that both are present together.
		if ( dec.sliceAlphaC0OffsetDiv2 != null )
		{
			msg.append(  
report( dec, "slice alpha c0 offset div2" ) +
report( dec, "slice beta offset div2" ) 
			);
		}
		return scrolledTextWithHex( msg, dec.buffer, dec.partitions );
	}
	

	/** 
	 * return typical slice_type text string for a given slice_type value.  
	 * Values in the range 5..9 are marked with a '*'.
	 * 
	 * @param sliceType
	 * @return
	 */
	static public String interpretSliceType( int sliceType )
	{
		// Values 5..9 map to the same letters as 0..4, marked with '*'. Anything outside 0..9,
		// including negatives, falls through to "illegal".
		switch ( sliceType )
		{
		case 0: return "P"; // P (P slice)
		case 1: return "B"; // B (B slice)
		case 2: return "I"; // I (I slice)
		case 3: return "SP"; // SP (SP slice)
		case 4: return "SI"; // SI (SI slice)
		case 5: return "P*"; // P (P slice)
		case 6: return "B*"; // B (B slice)
		case 7: return "I*"; // I (I slice)
		case 8: return "SP*"; // SP (SP slice)
		case 9: return "SI*"; // SI (SI slice)
		}
		return "illegal";
	}

	public String treeLabel()
	{
		return DESCRIPTION;
	}
	/** 
	 * return the slice_type text, lower-cased for field pictures.
	 *
	 * @return the slice type text
	 */
	public String sliceTypeString()
	{
		String slicePretty = interpretSliceType( dec.sliceType );
		// Field pictures are shown lower-case, e.g. "SP*" becomes "sp*", so they stand apart from
		// frame slices.
		if ( dec.fieldPicFlag )
		{
			slicePretty = slicePretty.toLowerCase();
		}
		return slicePretty;
	}
}
