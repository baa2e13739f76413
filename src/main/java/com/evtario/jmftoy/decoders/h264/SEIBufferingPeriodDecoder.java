/*
 * Decodes a buffering period SEI message. The bit lengths and counts of its HRD fields come from
 * the SPS held in the shared state, so that SPS must already be parsed. Without an SPS or VUI both
 * arrays are null and only the SPS id is read. The NAL array is read before the VCL array, from
 * the same reader.
 */
package com.evtario.jmftoy.decoders.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.LazyNALPacketList;
import com.evtario.jmftoy.decoders.DecodeException;

public class SEIBufferingPeriodDecoder extends SEIMessageDecoder{
	public static final int PAYLOAD_TYPE=0;
	public final int seqParameterSetId;
	public static class HRDStuff {
		public final long initialCpbRemovalDelay;
		public final long initialCpbRemovalDelayOffset;
		public HRDStuff(long initialCpbRemovalDelay, long initialCpbRemovalDelayOffset) {
			this.initialCpbRemovalDelay=initialCpbRemovalDelay;
			this.initialCpbRemovalDelayOffset=initialCpbRemovalDelayOffset;
		}
	}
	/**
	 * Reads count pairs of len-bit delay and offset values; with len 24 and count 2 it consumes 96
	 * bits.
	 */
	public static HRDStuff[] scanHrd(VariableBitDecoder vbd, int len, int count) throws DecodeException {
		HRDStuff[] rval = new HRDStuff[count];
		for (int i=0; i<count; ++i) {
			long delay = vbd.long_(len);
			long offset = vbd.long_(len);
			rval[i]=new HRDStuff(delay,offset);
		}
		return rval;
	}
	
	public final int afterLastDataBit;
	public final HRDStuff[] nalHrdStuff;
	public final HRDStuff[] vclHrdStuff;
	
	public SEIBufferingPeriodDecoder(ByteSequence buffer, LazyNALPacketList.State state) throws DecodeException {
		super(buffer);
		VariableBitDecoder vbd = new VariableBitDecoder(this);
		// Reads and discards the payload type and size bytes so vbd sits at the payload start.
		vbd.integer(8*offset1);
		seqParameterSetId=vbd.uExpGolomb();
		if (state.sps==null||state.sps.vuiParameters==null) {
			nalHrdStuff=null;
			vclHrdStuff=null;
		} else {
			SequenceParameterSetDecoder.VUIParameters vuiParameters = state.sps.vuiParameters;
			// Each value is initial_cpb_removal_delay_length_minus1+1 bits long, and there is one
			// pair per CPB, cpb_cnt_minus1+1 in all.
			nalHrdStuff = vuiParameters.nalHrdParametersPresentFlag
				? scanHrd(vbd,(vuiParameters.nalHrdParameters.initialCpbRemovalDelayLengthMinus1+1), (vuiParameters.nalHrdParameters.cpbCntMinus1+1))
				: null;
			vclHrdStuff = vuiParameters.vclHrdParametersPresentFlag
				? scanHrd(vbd,(vuiParameters.vclHrdParameters.initialCpbRemovalDelayLengthMinus1+1),(vuiParameters.vclHrdParameters.cpbCntMinus1+1))
				: null;
		}
		partitions = vbd.partitionsArray();
		afterLastDataBit = vbd.afterLastDataBit();
	}
}
