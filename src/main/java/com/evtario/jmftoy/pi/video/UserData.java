/*
 * Interprets an MPEG video user-data unit as a tree node, keeping the bytes from offset 0 up to
 * the next start code. A single child is built when the unit carries the identifier tested by
 * isATSC (caption data for type code 3, a hex dump otherwise) or when the SCTE 20 decoder
 * recognises it. Caught decode failures turn that child into a hex dump labelled with the failure.
 */
package com.evtario.jmftoy.pi.video;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.SCTE20Decoder;
import com.evtario.jmftoy.pi.CCData;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;
import com.evtario.jmftoy.pi.SCTE20;

import java.awt.Component;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.tree.TreeNode;

public class UserData extends ParentPacketInterpreter {
	ByteSequence buffer;
	public UserData( TreeNode parent, ByteSequence buf ) {
		super(parent);
		// The search starts at offset 1 so that a start code at offset 0 is not matched.
		long offset = Util.findNextStartCode(buf, 1);
		buffer = new Subsequence(buf,0,offset);
		if(isATSC()) {
			children = new ArrayList(1);
			CommonDecoder dec = new CommonDecoder(buffer);
			// The type code is the byte at offset 8, right after the 4 leading bytes and the
			// 4-byte identifier that isATSC compares.
			int udtc = dec.integer(8*8, 8);
			// The child payload skips 9 bytes: the 4 leading bytes, the 4-byte identifier and the
			// type code byte.
			ByteSequence subbuf = new ShiftedSequence(buffer, 4+5);
			PacketInterpreter child;
			try {
				// Only type code 3 is decoded as caption data; any other code, or any exception,
				// becomes a hex dump labelled with the code or the message.
				if(udtc==3) {
					child = new CCData(this, subbuf);
				} else {
					child = new HexDump("unknown ATSC "+udtc+" ["+subbuf.getLength()+"]", this, subbuf);
				}
			} catch(Exception e) {
				child = new HexDump(e.getMessage(), this, subbuf);
			}
			children.add(child);
		} else if(SCTE20Decoder.is(buffer)) {
			children = new ArrayList(1);
			// Skips the 4 leading bytes and one further byte before the SCTE 20 payload.
			ByteSequence subbuf = new ShiftedSequence(buffer, 4+1);
			PacketInterpreter child;
			try {
				child = new SCTE20(this, subbuf);
			} catch(DecodeException e) {
				child = new HexDump("SCTE20 goes boom ["+subbuf.getLength()+"]", this, subbuf);
			}
			children.add(child);
		}
	}
	public long getLength() {
		return buffer.getLength();
	}
	public Component getReadout() {
		return scrolledTextWithHex("user data\n===\n"+extraInfo(), buffer);
	}
	private String extraInfo() {
		try {
			if(getLength()<4+4) return "";
			if(!isATSC()) return "";
			CommonDecoder dec = new CommonDecoder(buffer);
			return "ATSC\nuser_data_type_code = "+dec.integer(8*8, 8)+"\n";
		} catch(UndeclaredThrowableException e) {
			return e.getCause().getMessage();
		}
	}
	public static final int USER_DATA_START_CODE = 0xb2;
	public boolean isATSC() {
		// Needs at least 9 bytes: the 4 leading bytes, the 4-byte identifier and the type code
		// byte that the constructor reads.
		if(getLength()<4+5) return false;
		CommonDecoder dec = new CommonDecoder(buffer);
		long word = dec.long_(8+8+8+8,8+8+8+8);
		return (word==0x47413934);
	}
	public boolean hasClosedCaption() {
		// A hex-dump child counts as no captions; only the two caption decoders do.
		for(Object node: children) {
			if(node instanceof CCData) return true;
			if(node instanceof SCTE20) return true;
		}
		return false;
	}
	public String treeLabel() {
		return "user data ["+getLength()+"]";
	}
	public Iterator getIterator() { return children.iterator(); }
}
