/*
 * Decodes a recovery point SEI message (payload type 6). After the type and size bytes are
 * skipped, it reads an Exp-Golomb frame count, two flags and a 2-bit changing_slice_group_idc.
 */
package com.evtario.jmftoy.decoders.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

public class SEIRecoveryPointDecoder extends SEIMessageDecoder{
	public static final int PAYLOAD_TYPE=6;
	public final int recoveryFrameCnt;
	public final boolean exactMatchFlag;
	public final boolean brokenLinkFlag;
	public final int changingSliceGroupIdc;
	public final long[] partitions;
	public SEIRecoveryPointDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
		VariableBitDecoder vbd = new VariableBitDecoder(this);
		vbd.integer(8*offset1);
		recoveryFrameCnt=vbd.uExpGolomb();
		exactMatchFlag=vbd.bit();
		brokenLinkFlag=vbd.bit();
		changingSliceGroupIdc=vbd.integer(2);
		partitions = vbd.partitionsArray();
	}
}
