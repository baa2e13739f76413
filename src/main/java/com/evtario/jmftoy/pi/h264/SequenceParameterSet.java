/*
 * Builds a readable text report of a decoded H.264 sequence parameter set for a tree-based packet
 * viewer. The constructor gives a new SequenceParameterSetDecoder to the NALUnitDecodable
 * superclass, and the other methods read it through the inherited dec field. getReadout walks the
 * decoder's fields and prints optional groups only when the decoder left them non-null or when pic
 * order cnt type selects them. It calls appendVUIReport for the VUI block, which nests each
 * sub-structure with curlyIndented. getWidth and getHeight derive the picture size from macroblock
 * counts.
 */
package com.evtario.jmftoy.pi.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.h264.SequenceParameterSetDecoder;
import com.evtario.jmftoy.pi.CommonPacketInterpreter;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;

/**
 *  An h264 sequence parameter set.
 *  
 *  SequenceParameterSetDecoder is the corresponding dec.
 */
public class SequenceParameterSet 
extends NALUnitDecodable<SequenceParameterSetDecoder>
{
	
    /**
     * sequence parameter set
     */
    private static final String    DESCRIPTION = "sequence parameter set";
    /** icon for data items in the trees */
    private static final Icon ICON =
        CommonPacketInterpreter.grabIcon( "sequence-parameter-set.png" );
	
	/** Constructor.
	 * 
	 * @param parent parent in the tree
	 * @param buffer ByteSequence
	 * 
	 * @throws DecodeException
	 */
	public SequenceParameterSet( TreeNode parent, ByteSequence buffer )
	throws DecodeException
	{
		// The decoder is built inside the super call, so a DecodeException from parsing the buffer
		// aborts construction of this tree node.
		super( parent, new SequenceParameterSetDecoder( buffer ) );
	}

	/**
	 *  return a component which describes the packet.
	 */
	public Component getReadout()
	{
		// Sections are appended in a fixed order, so a field's place in the report never depends
		// on which optional groups are present.
		StringBuffer msg = new StringBuffer();
		msg.append( 
"sequence parameter set\n" +
"==\n" +
		UnknownNALUnit.basicNALParameters( dec ) +
report( dec, "profile idc" ) +
		readoutConstraintSetFlag() + '\n' +
report( dec, "level idc" ) + 
report( dec, "seq parameter set id" ) 
		);
		// When chromaStuff is null, the whole chroma and bit-depth group is left out rather than
		// printed with empty values.
		if ( dec.chromaStuff != null )
		{
			msg.append( 
report( dec.chromaStuff, "chroma format idc" ) +
report( dec.chromaStuff, "residual colour transform flag" ) +
report( dec.chromaStuff, "bit depth luma minus8" ) +
report( dec.chromaStuff, "bit depth chroma minus8" ) +
report( dec.chromaStuff, "qpprime y zero transform bypass flag" ) +
report( dec.chromaStuff, "seq scaling matrix present flag" )
			);
			
		}
		msg.append(
report( dec, "log2 max frame num minus4" ) +
report( dec, "pic order cnt type" )
		);
		// Only types 0 and 1 have extra fields here, and any other value adds nothing. So poct0
		// and poct1 are only read when their own type selects them.
		if ( 0 == dec.picOrderCntType )
		{
			msg.append( 
report( dec.poct0, "log2 max pic order cnt lsb minus4" )
			);
		}
		else if ( 1 == dec.picOrderCntType )
		{
			msg.append( 
report( dec.poct1, "delta pic order always zero flag" ) +
report( dec.poct1, "offset for non ref pic" )
			);
		}
		msg.append(
report( dec, "num ref frames" ) + 
report( dec, "gaps in frame num value allowed flag" ) +
report( dec, "pic width in mbs minus1" ) +
report( dec, "pic height in map units minus1" )
			);
		// Size is printed in pixels, derived from the macroblock counts just reported; getWidth
		// and getHeight hold the arithmetic.
		int width = getWidth( dec );
		int height = getHeight( dec );
		msg.append( "picture size : " + width + "x" + height + "\n" );
		msg.append(
				report( dec, "frame mbs only flag" )
		);
		// A null flag means the decoder did not read it, so the line is omitted instead of showing
		// null.
		if ( dec.mbAdaptiveFrameFieldFlag != null )
		{
			msg.append(
					report( dec, "mb adaptive frame field flag" )
			);
			
		}
		msg.append(
				report( dec, "direct 8x8 inference flag" ) +
				report( dec, "frame cropping flag" ) +
				report( dec, "vui parameters present flag" )
		);
		// VUI output goes inside braces and is indented two spaces so it reads as a nested block
		// under the present flag.
		if ( dec.vuiParameters != null )
		{
			msg.append( "{\n" );
			msg.append( Util.indent( "  ", appendVUIReport() ) );
			msg.append( "}\n" );
		}
		msg.append( '\n' + 
report( dec, "after data bit" )
);
		
		return scrolledTextWithDoubleHex( msg.toString(), dec.partitions );
	}
	
	/**
	 * This dereferences dec.vuiParameters without a check, so it relies on getReadout calling it
	 * only after that field was found non-null. Each optional sub-structure is tested for null
	 * and, when present, is appended as its own braced block.
	 */
	public StringBuilder appendVUIReport()
	{
		StringBuilder msg = new StringBuilder();
		SequenceParameterSetDecoder.AspectRatioInfo ari = dec.vuiParameters.aspectRatioInfo;
		if ( ari != null )
		{
			msg.append( "aspect ratio idc : " + ari.aspectRatioIdc +
				" (means " + interpretAspectRatioIdc(ari.aspectRatioIdc) +
				" pixels)\n"
			);
			// When explicit width and height were decoded, they are printed on a tab-indented line
			// as width:height, for example 4:3.
			if ( ari.sarWidth != null )
			{
				msg.append( "\t" + ari.sarWidth + ":" + ari.sarHeight + "\n" );
			}
		}
		msg.append(
				report( dec.vuiParameters, "overscan info present flag" ) +
				report( dec.vuiParameters, "overscan appropriate flag" )
		);
		SequenceParameterSetDecoder.VideoSignalType vst = dec.vuiParameters.videoSignalType;
		if ( vst != null )
		{
			msg.append( curlyIndented(
					report( vst, "video format" ) +
					report( vst, "video full range flag" ) +
					report( vst, "colour description present flag" ) +
					report( vst, "colour primaries" ) +
					report( vst, "transfer characteristics" ) +
					report( vst, "matrix coefficients" )
			) );
		}
		SequenceParameterSetDecoder.ChromaLocInfo cli = dec.vuiParameters.chromaLocInfo;
		if ( cli != null )
		{
			msg.append( curlyIndented(
					report( cli, "chroma sample loc type top field" ) +
					report( cli, "chroma sample loc type bottom field" )
			) );
		}
		SequenceParameterSetDecoder.TimingInfo ti = dec.vuiParameters.timingInfo;
		if ( ti != null )
		{
			msg.append( curlyIndented(
					report( ti, "num units in tick" ) +
					report( ti, "time scale" ) +
					report( ti, "fixed frame rate flag" )
			) );
		}
		msg.append(
				report( dec.vuiParameters, "nal hrd parameters present flag" )
		);
		SequenceParameterSetDecoder.HRDParameters hrd = dec.vuiParameters.nalHrdParameters;
		if ( hrd != null )
		{
			// An exception while formatting the HRD block is printed to stderr and that block is
			// dropped, so the rest of the VUI report is still built.
			try
			{
				msg.append( curlyIndented(
						report( hrd, "cpb cnt minus1" ) +
						report( hrd, "bit rate scale" ) +
						report( hrd, "cpb size scale" ) +
						// the per-CPB entries are not itemized
						"{ stuff }\n" +
						report( hrd, "initial cpb removal delay length minus1" ) +
						report( hrd, "cpb removal delay length minus1" ) +
						report( hrd, "dpb output delay length minus1" ) +
						report( hrd, "time offset length" )
				) );
			}
			catch ( Exception e )
			{
				e.printStackTrace();
				System.err.println( "untested" );
			}
		}
		msg.append(
				report( dec.vuiParameters, "pic struct present flag" )
		);
		SequenceParameterSetDecoder.BitstreamRestriction bsr =
			dec.vuiParameters.bitstreamRestriction;
		if ( bsr != null )
		{
			msg.append( curlyIndented(
					report( bsr, 
						"motion vectors over pic boundaries flag" ) +
					report( bsr, "max bytes per pic denom" ) +
					report( bsr, "max bits per mb denom" ) +
					report( bsr, "log2 max mv length horizontal" ) +
					report( bsr, "log2 max mv length vertical" ) +
					report( bsr, "num reorder frames" ) +
					report( bsr, "max dec frame buffering" )
			) );
		}
		return msg;
	}
	/** 
	 * Indent a multi-line string and wrap in curly braces with fancy
	 * formatting.
	 * @param s 
	 * @return
	 */
	public static String curlyIndented( String s )
	{
		// The braces stay at the outer level while the wrapped content gets the two-space prefix,
		// so nested calls keep indenting one step deeper.
		return "{\n" + Util.indent( "  ", s ) + "}\n";
	}
	
	/** 
	 * Get a description for the aspectRatioIdc.
	 * 
	 * @param aspectRatioIdc
	 * @return
	 */
	public static String interpretAspectRatioIdc( int aspectRatioIdc )
	{
		// Codes 1 to 13 map to fixed ratios and 255 maps to "Extended SAR". Every other code,
		// including 0 and negatives, falls through to "reserved".
		switch ( aspectRatioIdc )
		{
			//    aspect ratio                                 aspect_ratio_idc
			//   1:1                                                  1
			case 1: return "1:1";
			//   12:11                                                2
			case 2: return "12:11";
			//   10:11                                                3
			case 3: return "10:11";
			//   16:11                                                4
			case 4: return "16:11";
			//   40:33                                                5
			case 5: return "40:33";
			//   24:11                                                6
			case 6: return "24:11";
			//   20:11                                                7
			case 7: return "20:11";
			//   32:11                                                8
			case 8: return "32:11";
			//   80:33                                                9
			case 9: return "80:33";
			//   18:11                                               10
			case 10: return "18:11";
			//   15:11                                               11
			case 11: return "15:11";
			//   64:33                                               12
			case 12: return "64:33";
			//   160:99                                              13
			case 13: return "160:99";
			//   Extended SAR                                         255
			case 255: return "Extended SAR";
			default: return "reserved";
		}
	}

	/**
	 * return a report of the constraint set flags.
	 * @return
	 */
	private String readoutConstraintSetFlag()
	{
		StringBuffer rval = new StringBuffer();
		rval.append( "constraint set flags {" );
		// Flags 0 to 3 are printed as digits with separators but no trailing newline, which
		// getReadout adds itself. For example, flags set, clear, clear, clear give "constraint set
		// flags {1, 0, 0, 0}".
		for ( int i = 0; i < 4; i++ )
		{
			if ( i > 0 )
			{
				rval.append( ", " );
			}
			rval.append( dec.getConstraintSetFlag( i ) ? '1' : '0' );
		}
		rval.append( '}' );
		return rval.toString();
	}
	
	public String treeLabel()
	{
		return DESCRIPTION;
	}

	/**
	 * The same static icon is returned for every node whatever the renderer, since it was loaded
	 * once with the class.
	 */
	@Override
	public Icon treeIcon( DefaultTreeCellRenderer cellRenderer )
	{
		return ICON;
	}

	/** 
	 * return the width of the image, based on the sequence parameter set
	 * specs.
	 * 
	 * @param sps
	 * @return
	 */
	static public int getWidth( SequenceParameterSetDecoder sps )
	{
		// Each macroblock is 16 pixels wide, so a picWidthInMbsMinus1 of 79 gives 16 * 80 = 1280.
		int picWidth = 16 * (sps.picWidthInMbsMinus1 + 1);
		return picWidth;
	}

	/**
	 * return the height of the image, based on the sequence parameter set
	 * specs.
	 * 
	 * @param sps
	 * @return
	 */
	static public int getHeight( SequenceParameterSetDecoder sps )
	{
		// Height is counted in map units, and when frameMbsOnlyFlag is false each unit covers two
		// macroblock rows. For example, picHeightInMapUnitsMinus1 of 33 gives 16 * 2 * 34 = 1088,
		// or 544 for frame-only streams. Frame cropping is not subtracted here.
		int picHeight = 16 * (sps.frameMbsOnlyFlag ? 1 : 2 ) *
			(sps.picHeightInMapUnitsMinus1 + 1);
		return picHeight;
	}

}
