/*
 * The base class for box tree nodes. It holds the decoder and the box's sequence number, formats
 * the size and type shared by all boxes, and renders four-byte codes as text. wrap turns a decoder
 * from BoxIterator.parseBox(ByteSequence, Set) into the matching node. childrenList drains a
 * BoxIterator to build a container's children.
 */
package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.isomedia.AudioSampleEntryDecoder;
import com.evtario.jmftoy.decoders.isomedia.BoxPacketDecoder;
import com.evtario.jmftoy.decoders.isomedia.DataEntryURLBoxDecoder;
import com.evtario.jmftoy.decoders.isomedia.VisualSampleEntryDecoder;
import com.evtario.jmftoy.pi.BogusPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketDecodable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public abstract class BoxPacket<D extends BoxPacketDecoder>
	extends ParentPacketDecodable<D>
	implements PacketInterpreter.Numbered
{
	public final long index;
	
	public BoxPacket(TreeNode parent, long index, D dec)
	{
		super(parent, dec);
		this.index = index;
	}
	
	public long getIndex() { return index; }
		
    /**
     * This is the header report shared by every box: the size, then the type shown with its text
     * form where it has one.
     */
    public String baseReport()
    {
    	return
    		report(dec, "size")
    		+ "box type: " + uintWithString(dec.getBoxType()) + "\n"
    		;
    }
    
    /**
     * Shows the number, and adds the quoted text when all four bytes are acceptable. For example,
     * 0x61626364 gives 1633837924='abcd', and a value with a zero byte gives just the number.
     */
    public static String uintWithString(long x)
    {
    	String s = maybeStringForUint(x);
    	if (s == null) return Long.toString(x);
    	return x + "='" + s + "'";
    }
    
    /**
     * Takes the bytes from the most significant to the least: the shift is 24, 16, 8 and then 0.
     * It returns null at the first byte that is not acceptable.
     */
    public static String maybeStringForUint(long x)
    {
    	char[] text = new char[4];
    	for (int i = 0; i < text.length; ++i)
    	{
    		text[i] = (char) (0xFF & (x >> (24 - 8 * i)));
    		if (unacceptableCharacter(text[i])) return null;
    	}
    	return new String(text);
    }
    
    public static boolean unacceptableCharacter(char ch)
    {
    	// Accepts 0x20 through 0x7F. Above that range only 0xA9 is let through.
    	return (ch < ' ' || ch > 0x7f) && ch != 0xA9;
    }
    
    /** Wraps an already decoded box in the matching tree node.
     */
    public static PacketInterpreter.Numbered wrap(CommonDecoder dec, long idx, PacketInterpreter parent)
    {
    	// The subclass checks must come before the BoxPacketDecoder check, because the specialized
    	// decoders are BoxPacketDecoders too. If that check came first, every entry would become
    	// an UnknownBox.
    	if (dec instanceof DataEntryURLBoxDecoder)
    		return new DataEntryURLBox(parent, idx, (DataEntryURLBoxDecoder) dec);
    	if (dec instanceof VisualSampleEntryDecoder)
    		return new VisualSampleEntry(parent, idx, (VisualSampleEntryDecoder) dec);
    	if (dec instanceof AudioSampleEntryDecoder)
    		return new AudioSampleEntry(parent, idx, (AudioSampleEntryDecoder) dec);
    	if (dec instanceof BoxPacketDecoder)
    		return new UnknownBox(parent, idx, (BoxPacketDecoder) dec);
    	// A decoder that is not a box at all gets a placeholder node.
    	return new BogusPacket("NYI", parent, dec.buffer, idx);
    }
    
    /**
     * The iterator is drained completely, so every child box is parsed here. Its unrecognized
     * types are merged into unrecognizedBoxTypes afterwards, so that set must not be null.
     */
    public List<PacketInterpreter.Numbered> childrenList(ByteSequence buffer, Set<Long> unrecognizedBoxTypes, DefaultTreeModel model)
	{
		List<PacketInterpreter.Numbered> x = new ArrayList<PacketInterpreter.Numbered>();
		BoxIterator iter = new BoxIterator(buffer, this, model);
		while (iter.hasNext()) { x.add(iter.next()); }
		unrecognizedBoxTypes.addAll(iter.unrecognizedBoxTypes);
		return x;
	}
}
