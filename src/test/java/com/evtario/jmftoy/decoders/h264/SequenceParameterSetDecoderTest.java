package com.evtario.jmftoy.decoders.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.LazyNALPacketList;
import org.junit.Test;

public class SequenceParameterSetDecoderTest {

	/** Start code and SPS NAL unit of a libx264 High profile 320x240 stream without B-frames. */
	private static final String SPS_POC_TYPE_2 =
		"000001" + "6764000dacb20283f60220000003002000000641e28549";

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; ++i)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** pic_order_cnt_type 2 carries no further POC fields (7.3.2.1.1), so the fields after it keep their place. */
	@Test(timeout = 10000)
	public void picOrderCntType2ReadsNoPocFields() throws Exception {
		SequenceParameterSetDecoder sps = new SequenceParameterSetDecoder(new ByteArraySequence(hex(SPS_POC_TYPE_2)));
		assertEquals(2, sps.picOrderCntType);
		assertNull(sps.poct0);
		assertNull(sps.poct1);
		assertEquals(3, sps.numRefFrames);
		assertEquals(19, sps.picWidthInMbsMinus1);
		assertEquals(14, sps.picHeightInMapUnitsMinus1);
		assertFalse(sps.vuiParameters.picStructPresentFlag);
		assertEquals(25.0, sps.fps(), 0.0);
	}

	/** The same SPS with aspect_ratio_idc 10 instead of 1: Table E-1 gives 18:11. */
	@Test(timeout = 10000)
	public void aspectRatioIdc10Means18To11() throws Exception {
		String sps18To11 = SPS_POC_TYPE_2.replace("83f602", "83f614");
		SequenceParameterSetDecoder sps = new SequenceParameterSetDecoder(new ByteArraySequence(hex(sps18To11)));
		SequenceParameterSetDecoder.AspectRatioInfo ari = sps.vuiParameters.aspectRatioInfo;
		assertEquals(10, ari.aspectRatioIdc);
		assertEquals(18, ari.getInterpretedSARWidth());
		assertEquals(11, ari.getInterpretedSARHeight());
	}

	/**
	 * An SPS whose VUI has pic_struct_present_flag and no HRD parameters, so each clock timestamp
	 * of a pic_timing SEI ends in a 24-bit time_offset (E.2.2); pic_struct 3 carries two of them.
	 */
	@Test(timeout = 10000)
	public void picTimingReadsEachClockTimestampAfterTheTimeOffset() throws Exception {
		LazyNALPacketList.State state = new LazyNALPacketList.State();
		state.sps = new SequenceParameterSetDecoder(new ByteArraySequence(hex(
			"000001" + "6764000aacd94426c044000003000400000300c87c489658")));
		SEIPicTimingDecoder sei = new SEIPicTimingDecoder(new ByteArraySequence(hex(
			"0110" + "3a040529408000005020314a04000002")), state);
		assertEquals(3, sei.picStruct.intValue());
		for (int i = 0; i < 2; ++i) {
			assertEquals(5 + i, sei.timeStamps[i].nFrames);
			assertEquals(10, sei.timeStamps[i].secondsValue.intValue());
			assertEquals(20, sei.timeStamps[i].minutesValue.intValue());
			assertEquals(1, sei.timeStamps[i].hoursValue.intValue());
		}
	}
}
