/*
 * Checks two sides of BlockDecoded's variable-length code tables: that its main method prints the
 * cosine table and the B.15 code listing to standard output, and that stash builds a code tree
 * which sanityCheck reports as incomplete until every branch ends in a value.
 */
package com.evtario.jmftoy.decoders.video;

import static org.junit.Assert.*;

import com.evtario.jmftoy.decoders.VBLDecode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * BlockDecoded's main prints its tables; the code tree they are built into refuses clashes and
 * names its holes.
 */
public class BlockDecodedTablesTest {
	@Test(timeout = 30000)
	public void mainPrintsTheCosinesAndTheB15Codes() {
		// Standard output is swapped for a buffer while main runs and restored in the finally
		// block, so a failing main cannot leave later tests writing into this buffer.
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			BlockDecoded.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String out = bytes.toString();
		assertTrue(out, out.startsWith("static double SQRT_HALF = 0.7071067811865476;\n\nstatic double cosines[8][8] = {\n    { 1.0, 0.9807852804032304, "));
		assertTrue(out.contains("\n};\n"));
		assertTrue(out.contains("\n10 \t0 1\n"));                    // table B.15: 10 is run 0 level 1
		assertTrue(out.contains("\n0000000000011011 \t31 1\n"));
	}

	@Test
	public void stashRefusesACodeTwiceAndSanityCheckNamesTheFirstHole() {
		// A root with both branches null, so every code must be added by stash.
		VBLDecode<String> tree = new VBLDecode<String>((VBLDecode<String>) null, (VBLDecode<String>) null);
		BlockDecoded.stash(tree, "0", "a");
		// The space in "1 0" is ignored: the value lands at tree.one.zero, as the assertion below
		// shows.
		BlockDecoded.stash(tree, "1 0", "b");
		try {
			// After "0" and "10", the branch reached by 11 is still empty, and the message names
			// that path.
			BlockDecoded.sanityCheck(tree);
			fail("hole not found");
		} catch (IllegalStateException e) {
			assertEquals("There's a hole in your Huff for 11", e.getMessage());
		}
		BlockDecoded.stash(tree, "11", "c");
		BlockDecoded.sanityCheck(tree);
		assertEquals("b", ((VBLDecode<?>) tree.one).zero);
		try {
			BlockDecoded.stash(tree, "0", "d");
			fail("overwrote a code");
		} catch (IllegalStateException e) {
			assertEquals("attempt to overwrite vbl", e.getMessage());
		}
	}
}
