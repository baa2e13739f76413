/*
 * Runs the MPEG-2 video decoder on the sample transport stream and on small hand-built byte
 * arrays. videoElementaryStream pulls the video payload out of the sample's 188-byte packets, and
 * interpret turns each start code into the unit the stream's tree builder would make. The two
 * share one MPEGVideoStream.State per pass, so picture-level fields such as the coding type reach
 * the slices that follow. The remaining tests check the VLC tables, the macroblock and slice
 * header readers, the picture readout's tab choice, the slice image producer, and the handling of
 * SCTE-20 caption user data.
 */
package com.evtario.jmftoy.decoders.video;

import static org.junit.Assert.*;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.VBLDecode;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.video.MacroblockCanvas;
import com.evtario.jmftoy.pi.video.PictureHeader;
import com.evtario.jmftoy.pi.video.Slice;
import com.evtario.jmftoy.pi.video.UserData;
import com.evtario.jmftoy.pi.video.UserDataListReorderedIterator;

import java.awt.image.ImageConsumer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTabbedPane;

import org.junit.Test;

/**
 * The MPEG-2 slice decoder behind PacketBrowser's image tab, on the sample's I, P and B pictures,
 * and the VLC tables it reads them with.
 */
public class VideoDecodeTest {

	/** Payload of the sample's video PID 481, PES headers dropped. */
	private static byte[] videoElementaryStream() throws Exception {
		// The file is read in full; a missing resource makes getResourceAsStream return null, and
		// the test fails at readAllBytes.
		byte[] ts;
		try (InputStream in = VideoDecodeTest.class.getResourceAsStream("/streams/mpeg2.ts")) {
			ts = in.readAllBytes();
		}
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		// Whole 188-byte packets only; a trailing partial packet is dropped.
		for (int p = 0; p + 188 <= ts.length; p += 188) {
			// adaptation_field_control: bit 1 set means an adaptation field is present, bit 0 set
			// means a payload is present.
			int afc = (ts[p + 3] >> 4) & 3;
			// The 13-bit PID comes from the low 5 bits of byte 1 and all of byte 2. Packets of
			// other PIDs, and packets without a payload, are skipped.
			if ((((ts[p + 1] & 0x1f) << 8) | (ts[p + 2] & 0xff)) != 481 || (afc & 1) == 0) continue;
			// The payload starts after the 4-byte header, plus the length byte and body of any
			// adaptation field. For example, with both bits set and an adaptation field length of
			// 7, off = 4 + 1 + 7 = 12, leaving 176 payload bytes.
			int off = 4 + ((afc & 2) != 0 ? 1 + (ts[p + 4] & 0xff) : 0);
			// When payload_unit_start_indicator (0x40) is set, a PES header is assumed to start
			// right here. It is 9 fixed bytes plus PES_header_data_length, which is the 9th of
			// them (index off + 8), so all of it is skipped.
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
		// Indexed by pictureCodingType, where 1 is I, 2 is P and 3 is B; index 0 stays unused.
		int[] slicesOfType = new int[4];
		Slice firstPSlice = null;
		// The loop runs only while a fourth byte exists after a possible 00 00 01 prefix, because
		// that byte is the start code value.
		for (int i = 0; i + 3 < es.length; i++) {
			if (es[i] != 0 || es[i + 1] != 0 || es[i + 2] != 1) continue;
			// Each start code is interpreted as the video stream's tree builder does it.
			PacketInterpreter pi = MPEGVideoStream.interpretVideoCode(null, es[i + 3] & 0xff, new ShiftedSequence(seq, i), state, null);
			if (pi instanceof Slice) {
				Slice slice = (Slice) pi;
				int increments = 0;
				// Every macroblock must decode without a recorded failure. The decoder's
				// explanation text is the failure message, so a broken slice shows what was read.
				for (MacroBlockDecoded mb : slice.decoder.getMacroBlocks()) {
					assertNull(slice.decoder.explanation.toString(), mb.failure);
					increments += mb.macroblockAddressIncrement;
				}
				// Every slice of the sample spans one whole row of 352 / 16 macroblocks.
				assertEquals("slice at " + i + " of a picture of type " + state.pictureCodingType, 22, increments);
				// The state still holds the type from the picture header met most recently, so
				// each slice is counted under its own picture.
				slicesOfType[state.pictureCodingType]++;
				if (firstPSlice == null && state.pictureCodingType == 2) firstPSlice = slice;
			}
			// Together with the loop's i++, this skips the four bytes of the start code just
			// handled.
			i += 3;
		}
		// The sample must contain at least one slice of each picture type for the checks above to
		// cover I, P and B decoding.
		assertTrue(slicesOfType[1] > 0 && slicesOfType[2] > 0 && slicesOfType[3] > 0);
		// The slice readout's one-row canvas takes the whole P slice, ending at its 22nd column.
		assertEquals(21, new MacroblockCanvas(22, 1).setMacroBlocks(-1, firstPSlice.decoder.getMacroBlocks()));
	}

	/**
	 * Takes ints so that bytes above 0x7F can be written without casts, then decodes one code from
	 * bit 0 of those bytes.
	 */
	private static <T> VBLDecode.Answer<T> decode(VBLDecode<T> table, int... bytes) {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
		return table.decode(new CommonDecoder(new ByteArraySequence(b)), 0);
	}

	@Test
	public void tablesGiveTheStandardsCodesTheirValuesAndLengths() {
		// B.15: 0000 111 is run 2 level 2
		VBLDecode.Answer<BlockDecoded.RunLevel> rl = decode(BlockDecoded.ISO13818_2_B15, 0x0e, 0x00);
		// Only the 7 bits of the code are consumed; the rest of the input is left unread.
		assertEquals(7, rl.bitlength);
		assertEquals("R2 L2", rl.answer.toString());
		// B.3: 0000 01 is intra with quant; 0000 00 is no code
		VBLDecode.Answer<MacroBlockDecoded.TypeFlags> type = decode(MacroBlockDecoded.ISO13818_2_B3, 0x04);
		assertEquals(6, type.bitlength);
		assertTrue(type.answer.intra && type.answer.quant && !type.answer.pattern);
		// An all-zero 6-bit prefix is no code in B.3, so decode answers with a null value rather
		// than throwing.
		assertNull(decode(MacroBlockDecoded.ISO13818_2_B3, 0x00).answer);
		// B.1: macroblock_escape is 0000 0001 000
		VBLDecode.Answer<Integer> inc = decode(MacroBlockDecoded.ISO13818_2_B1, 0x01, 0x1f);
		assertSame(MacroBlockDecoded.MACROBLOCK_ESCAPE, inc.answer);
		// The escape is returned as the shared MACROBLOCK_ESCAPE instance, so callers can compare
		// by identity; assertSame checks that.
		assertEquals(11, inc.bitlength);
	}

	/** The units of an elementary stream, each interpreted as the video stream's tree builder does it. */
	private static List<PacketInterpreter> interpret(byte[] es) {
		// Unlike the scan above, this keeps every unit, including non-slices, and does not skip
		// past start codes, so each 00 00 01 is interpreted once in order.
		ByteArraySequence seq = new ByteArraySequence(es);
		MPEGVideoStream.State state = new MPEGVideoStream.State();
		List<PacketInterpreter> units = new ArrayList<>();
		for (int i = 0; i + 3 < es.length; i++)
			if (es[i] == 0 && es[i + 1] == 0 && es[i + 2] == 1)
				units.add(MPEGVideoStream.interpretVideoCode(null, es[i + 3] & 0xff, new ShiftedSequence(seq, i), state, null));
		return units;
	}

	/** Two I picture headers with temporal references 0 and 1, each followed by SCTE-20 user data of one caption pair. */
	private static final byte[] TWO_PICTURES_WITH_SCTE20 = {
			0, 0, 1, 0, 0x00, 0x08, 0, 0, 0,
			0, 0, 1, (byte) 0xb2, 0x03, 0x01, 0x08, 0, 0, 0, 0, 0,
			0, 0, 1, 0, 0x00, 0x48, 0, 0, 0,
			0, 0, 1, (byte) 0xb2, 0x03, 0x01, 0x08, 0, 0, 0, 0, 0 };

	@Test
	public void concealmentVectorsOfAFieldPictureIntraMacroblockReadTheFieldSelect() throws Exception {
		// An intra (type 1) field picture (structure 1) with concealment motion vectors on, unit f
		// codes and chroma format 1, which together select the path that reads a concealment
		// vector.
		MPEGVideoStream.State st = new MPEGVideoStream.State();
		st.pictureCodingType = 1;
		st.pictureStructure = 1;
		st.concealmentMotionVectors = true;
		st.fCode = new int[][] { { 1, 1 }, { 1, 1 } };
		st.chromaFormat = 1;
		// All-ones input makes every flag bit read as 1, so the field select read for vector 0 of
		// direction 0 comes out true.
		byte[] ones = new byte[32];
		Arrays.fill(ones, (byte) 0xFF);
		// an intra macroblock has no motion type, so a field picture reads one vector with its field select
		MacroBlockDecoded mb = new MacroBlockDecoded(new CommonDecoder(new ByteArraySequence(ones)), 0, st, new DCLuminancePredictors(0), 1);
		assertEquals(Boolean.TRUE, mb.motion_vertical_field_select[0][0]);
	}

	@Test
	public void sliceExtraInformationAndMacroblocksFollowTheEightExtensionBits() throws Exception {
		// quantiser_scale_code 1, extension flag, intra_slice 0, slice_picture_id_enable 0, id 0, extra_bit_slice 0
		byte[] slice = { 0, 0, 1, 1, 0x0C, 0x01, 0x55, 0x55, 0x55, 0x55 };
		// A fresh State is enough here: the slice header fields asserted on come from the slice's
		// own bytes.
		SliceDecoder dec = new SliceDecoder(new MPEGVideoStream.State(), new ByteArraySequence(slice));
		assertEquals(0, dec.getExtraInformation().length);
		// The expected value is built from the 0x55 bytes after the header. A reader that consumed
		// too few or too many extension bits would start the macroblock read at another bit and
		// give a different number.
		assertEquals(0x155, dec.getMacroblockType());
	}

	@Test(timeout = 60000)
	public void pictureReadoutWithoutCaptionsIgnoresARememberedCaptionTab() throws Exception {
		// Only the stream's first picture header is kept; it carries no captions.
		PictureHeader first = null;
		for (PacketInterpreter pi : interpret(videoElementaryStream()))
			if (first == null && pi instanceof PictureHeader) first = (PictureHeader) pi;
		// rememberedTab is a static field, so it is set by reflection. The finally block puts it
		// back to 0 so that other tests start from the first tab.
		Field tab = PictureHeader.class.getDeclaredField("rememberedTab");
		tab.setAccessible(true);
		tab.setInt(null, 2); // the closed caption tab of some earlier picture
		try {
			// A picture without a caption tab must open on tab 0, even though the remembered tab
			// is 2.
			assertEquals(0, ((JTabbedPane) first.getReadout()).getSelectedIndex());
		} finally {
			tab.setInt(null, 0);
		}
	}

	@Test(timeout = 60000)
	public void sliceImageDrawsEachMacroblockAtItsAddressAfterSkippedOnes() throws Exception {
		// Finds the first slice where some macroblock has an increment other than 1, that is,
		// where macroblocks were skipped. Once blocks is set, later units are passed over.
		List<MacroBlockDecoded> blocks = null;
		for (PacketInterpreter pi : interpret(videoElementaryStream())) {
			if (blocks != null || !(pi instanceof Slice)) continue;
			List<MacroBlockDecoded> mbs = ((Slice) pi).decoder.getMacroBlocks();
			for (MacroBlockDecoded mb : mbs)
				if (mb.macroblockAddressIncrement != 1) blocks = mbs;
		}
		List<Integer> columns = new ArrayList<>();
		// A producer with 16 by 16 pixel macroblocks, so each setPixels x coordinate divided by 16
		// gives the macroblock column that was drawn.
		Slice.MacroblockImageProducer producer = new Slice.MacroblockImageProducer(blocks, 16, 16);
		// A dynamic proxy stands in for the consumer. It records a column for every setPixels call
		// and returns null for all other methods.
		producer.addConsumer((ImageConsumer) Proxy.newProxyInstance(ImageConsumer.class.getClassLoader(), new Class<?>[] { ImageConsumer.class },
				(proxy, m, a) -> m.getName().equals("setPixels") ? columns.add((Integer) a[0] / 16) : null));
		producer.run();
		List<Integer> addresses = new ArrayList<>();
		// Starts at -1 so that an increment of 1 gives column 0. For example, increments 1, 3, 1
		// give columns 0, 3, 4.
		int address = -1;
		for (MacroBlockDecoded mb : blocks)
			addresses.add(address += mb.macroblockAddressIncrement);
		assertEquals(addresses, columns);
	}

	@Test
	public void userDataOfTheLastPictureIsYieldedToo() {
		int userData = 0;
		// The reordering iterator is fed the four units of the two pictures. Counting user data
		// entries across everything it yields must give one per picture, including the last
		// picture, which has no following picture to trigger its output.
		for (Iterator<List<UserData>> it = new UserDataListReorderedIterator(interpret(TWO_PICTURES_WITH_SCTE20).iterator()); it.hasNext();)
			userData += it.next().size();
		assertEquals(2, userData);
	}

	@Test
	public void scte20CaptionsOfEachPictureAreWrittenOnce() throws Exception {
		// parse is called for every unit, then finishParse, which must add the last picture's
		// captions without writing the first picture's a second time.
		MPEGVideoStream.CaptionAnalyzer ca = new MPEGVideoStream.CaptionAnalyzer();
		for (PacketInterpreter pi : interpret(TWO_PICTURES_WITH_SCTE20))
			ca.parse(pi);
		ca.finishParse();
		// The collected SCTE-20 bytes are held in a private stream, so they are read by
		// reflection.
		Field scte20 = MPEGVideoStream.CaptionAnalyzer.class.getDeclaredField("scte20");
		scte20.setAccessible(true);
		assertEquals(4, ((ByteArrayOutputStream) scte20.get(ca)).size()); // one pair of two bytes per picture
	}
}
