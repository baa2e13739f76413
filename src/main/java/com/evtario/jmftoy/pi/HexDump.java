/*
 * Wraps a byte sequence as a leaf tree node that shows it as hex, optionally under a message, and
 * labels it from its contents. It also supplies static helpers that format bytes as hex or binary
 * text, test whether a sequence is one repeated byte, and parse hex text back into bytes. The
 * label is computed on the first treeLabel call and cached in the label field; adoptedClone keeps
 * message, buffer and index but passes no label, so a clone derives its own.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.HexTextPane;
import com.evtario.jmftoy.MPEGFileNode;
import com.evtario.jmftoy.Util;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.swing.JScrollPane;
import javax.swing.tree.TreeNode;

/**
 * Represents a packet that, so far, nobody wants to
 * interpret.
 */
public class HexDump extends LeafPacketInterpreter
		 implements MPEGFileNode, PacketInterpreter.Numbered,
					PacketInterpreter.PacketCloneable<HexDump> {
	/**
	 * When non-null, getReadout shows this text above the hex; when null, only a hex pane is
	 * shown.
	 */
	String message;
	/** The buffer in question. */
	public final ByteSequence buffer;
    /**
     * A label by which this node would prefer to be known.
     * If null, getLabel computes one from the buffer contents.
     */
    String label;
	/**
	 * The packet number (within the file).  Set to
	 * -1 if you don't want it.
	 */
	long index;

	/** Creates a hex dump packet interpreter. */
	public HexDump(TreeNode parent, ByteSequence buffer) {
		super(parent);
		this.buffer = buffer;
		this.index = -1;
	}

	/** Wraps a hex dump handler. */
	public HexDump(String msg, TreeNode parent, ByteSequence buffer) {
		this(msg, parent, buffer, -1);
	}

	public HexDump(String msg, TreeNode parent, ByteSequence buffer,
								    long index) {
		// A null label makes getLabel derive one from the bytes later.
		this(null, msg, parent, buffer, index);
	}

    public HexDump(String label, String msg, TreeNode parent,
                           ByteSequence buffer, long index) {
		super(parent);
        this.label = label;
		this.index = index;
		this.message = msg;
		this.buffer = buffer;
	}
	
	public Component getReadout() {
		if (null != message) {
			return scrolledTextWithHex(message, buffer);
		} else {
			return new JScrollPane(new HexTextPane(buffer));
		}
	}
	
	public void deactivate() {
		// nothing left to do
	}
	
    public static String hexDump(byte[] buffer) {
	return hexDump(buffer, 0, buffer.length);
    }

    public static String hexDump(byte[] buffer, int offset, int length) {
	StringBuffer buf = new StringBuffer();
	// Output stops after 8192 bytes. The mask after the shift is needed because bytes sign-extend:
	// (byte)0xA5 >> 4 is negative, and & 0xf turns it into 10, a valid index into Util.hex.
	for (int i = 0; i < length && i < (1024 * 8); i++) {
	    buf.append(Util.hex[(buffer[offset + i] >> 4) & 0xf]);
	    buf.append(Util.hex[buffer[offset + i] & 0xf]);
	    buf.append(' ');
	    if ((i + 1) % 16 == 0) {
		buf.append('\n');
	    }
	}
	return buf.toString();
    }

    public static String hexDump(ByteSequence buffer) {
	StringBuffer buf = new StringBuffer();
	try {
	    // This variant stops after 32768 bytes; if a read fails, the dump keeps what it has and
	    // ends with the exception message.
	    for (int i = 0; buffer.hasByteAt(i) && i < (1024 * 8 * 4); i++) {
		byte b = buffer.getByte(i);
		buf.append(Util.hex[(b >> 4) & 0xf]);
		buf.append(Util.hex[b & 0xf]);
		buf.append(' ');
		if ((i + 1) % 16 == 0) {
		    buf.append('\n');
		}
	    }
	} catch (IOException e) {
	    buf.append(" !! " + e.getMessage());
	}
	return buf.toString();
    }

    public static String binaryDump(ByteSequence buffer) {
	StringBuffer buf = new StringBuffer();
	try {
	    // Stops after 4096 bytes, printing eight bits per byte from the most significant bit down,
	    // with a newline after every eighth byte.
	    for (int i = 0; buffer.hasByteAt(i) && i < 1024 * 4; i++) {
		byte b = buffer.getByte(i);
		for (int j = 0; j < 8; j++) {
		    boolean bit = 0 != ((byte)(1 << (7 - j)) & b);
		    buf.append(bit ? '1' : '0');
		}
		buf.append(' ');
		if ((i + 1) % 8 == 0) {
		    buf.append('\n');
		}
	    }
	} catch (IOException e) {
	    buf.append(" !! " + e.getMessage());
	}
	return buf.toString();
    }

    public static boolean allZero(ByteSequence buffer) {
        System.currentTimeMillis();
        try {
            return allSomething(buffer, (byte)0);
        } catch (IOException ioe) {
            return false;
        }
    }

    public static boolean allSomething(ByteSequence buffer, byte something) throws IOException {
        // Reads 64-byte chunks; when no byte exists at ctr + 64, the last chunk shrinks to what
        // remains, so a 100-byte sequence is read as 64 then 36. An empty sequence returns true.
        for (long ctr = 0; buffer.hasByteAt(ctr);) {
            int n = 64;
            if (!buffer.hasByteAt(ctr + n)) {
                n = (int) (buffer.getLength() - ctr);
            }
            final byte[] copy = new byte[n];
            AbstractByteSequence.fullRead(buffer, ctr, copy, 0, n);
            for (byte b: copy) {
                if (something != b) {
                    return false;
                }
            }
            ctr += n;
        }
        return true;
    }

    public static boolean allOnes(ByteSequence buffer) {
        try {
            // (byte)255 is -1, every bit set; as in allZero, a read failure counts as not
            // matching.
            return allSomething(buffer, (byte)255);
        } catch (IOException ioe) {
            return false;
        }
    }

	protected String getLabel() {
		if (null == label) {
            // Zeros are tested first, so an empty buffer is labelled "zeros".
            label = allZero(buffer) ? "zeros" : allOnes(buffer) ? "0xff" : "unknown";
        }
		return label;
	}
	
	public HexDump adoptedClone(TreeNode parent) {
		return new HexDump(this.message, parent, buffer, index);
	}

	public String treeLabel() {
		return getLabel();
	}

	public long getLength() {
		return buffer.getLength();
	}

	/** Returns the index (order) of the packet within the stream. */
	public long getIndex() {
		return index;		
	}

    /** Parses a hex digit. */
	public static int unhex(char ch) {
		// Returns the digit's position in Util.hex, or -1; input is uppercased before comparing,
		// so lowercase digits match too.
		for (int i = 0; i < Util.hex.length; i++)
			if (Character.toUpperCase(ch) == Util.hex[i])
				return i;
		return -1;
	}
	
	/** Parses a string of hex into a byte[].  Ignores any character
	 * that doesn't relate to a hex digit. */
	public static byte[] parse(CharSequence s) {
		ByteArrayOutputStream ostr = new ByteArrayOutputStream();
		// nibble holds a pending high digit, or -1 when none; non-digits are skipped and a
		// trailing odd digit is dropped, so "1f 2" yields the single byte 0x1F.
		int nibble = -1;
		for (int i = 0; i < s.length(); i++) {
			int parsed = unhex(s.charAt(i));
			if (0 <= parsed) {
				if (nibble < 0)
					nibble = parsed;
				else {
					ostr.write(nibble << 4 | parsed);
					nibble = -1;
				}
			}
		}
		return ostr.toByteArray();
	}
}
