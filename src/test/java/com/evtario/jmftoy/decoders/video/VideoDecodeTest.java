package com.evtario.jmftoy.decoders.video;

import static org.junit.Assert.*;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.VBLDecode;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.video.MacroblockCanvas;
import com.evtario.jmftoy.pi.video.Slice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * The MPEG-2 slice decoder behind PacketBrowser's image tab, on the sample's I, P and B pictures,
 * and the VLC tables it reads them with.
 */
public class VideoDecodeTest {

	/** Payload of the sample's video PID 481, PES headers dropped. */
	private static byte[] videoElementaryStream() throws Exception {
		byte[] ts;
		try (InputStream in = VideoDecodeTest.class.getResourceAsStream("/streams/mpeg2.ts")) {
			ts = in.readAllBytes();
		}
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		for (int p = 0; p + 188 <= ts.length; p += 188) {
			int afc = (ts[p + 3] >> 4) & 3;
			if ((((ts[p + 1] & 0x1f) << 8) | (ts[p + 2] & 0xff)) != 481 || (afc & 1) == 0) continue;
			int off = 4 + ((afc & 2) != 0 ? 1 + (ts[p + 4] & 0xff) : 0);
			if ((ts[p + 1] & 0x40) != 0) off += 9 + (ts[p + off + 8] & 0xff);
			es.write(ts, p + off, 188 - off);
		}
		return es.toByteArray();
	}

	@Test(timeout = 60000)
	public void everySliceOfTheSampleDecodesAllItsMacroblocks() throws Exception {
		byte[] es = videoElementaryStream();
		ByteArraySequence seq = new ByteArraySequence(es);
		MPEGVideoStream.State state = new MPEGVideoStream.State();
		int[] slicesOfType = new int[4];
		Slice firstPSlice = null;
		for (int i = 0; i + 3 < es.length; i++) {
			if (es[i] != 0 || es[i + 1] != 0 || es[i + 2] != 1) continue;
			// Each start code is interpreted as the video stream's tree builder does it.
			PacketInterpreter pi = MPEGVideoStream.interpretVideoCode(null, es[i + 3] & 0xff, new ShiftedSequence(seq, i), state, null);
			if (pi instanceof Slice) {
				Slice slice = (Slice) pi;
				int increments = 0;
				for (MacroBlockDecoded mb : slice.decoder.getMacroBlocks()) {
					assertNull(slice.decoder.explanation.toString(), mb.blam);
					increments += mb.macroblockAddressIncrement;
				}
				// Every slice of the sample spans one whole row of 352 / 16 macroblocks.
				assertEquals("slice at " + i + " of a picture of type " + state.pictureCodingType, 22, increments);
				slicesOfType[state.pictureCodingType]++;
				if (firstPSlice == null && state.pictureCodingType == 2) firstPSlice = slice;
			}
			i += 3;
		}
		assertTrue(slicesOfType[1] > 0 && slicesOfType[2] > 0 && slicesOfType[3] > 0);
		// The slice readout's one-row canvas takes the whole P slice, ending at its 22nd column.
		assertEquals(21, new MacroblockCanvas(22, 1).setMacroBlocks(-1, firstPSlice.decoder.getMacroBlocks()));
	}

	private static <T> VBLDecode.Answer<T> decode(VBLDecode<T> table, int... bytes) {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
		return table.decode(new CommonDecoder(new ByteArraySequence(b)), 0);
	}

	@Test
	public void tablesGiveTheStandardsCodesTheirValuesAndLengths() {
		// B.15: 0000 111 is run 2 level 2
		VBLDecode.Answer<BlockDecoded.RunLevel> rl = decode(BlockDecoded.ISO13818_2_B15, 0x0e, 0x00);
		assertEquals(7, rl.bitlength);
		assertEquals("R2 L2", rl.answer.toString());
		// B.3: 0000 01 is intra with quant; 0000 00 is no code
		VBLDecode.Answer<MacroBlockDecoded.TypeFlags> type = decode(MacroBlockDecoded.ISO13818_2_B3, 0x04);
		assertEquals(6, type.bitlength);
		assertTrue(type.answer.intra && type.answer.quant && !type.answer.pattern);
		assertNull(decode(MacroBlockDecoded.ISO13818_2_B3, 0x00).answer);
		// B.1: macroblock_escape is 0000 0001 000
		VBLDecode.Answer<Integer> inc = decode(MacroBlockDecoded.ISO13818_2_B1, 0x01, 0x1f);
		assertSame(MacroBlockDecoded.MACROBLOCK_ESCAPE, inc.answer);
		assertEquals(11, inc.bitlength);
	}
}
