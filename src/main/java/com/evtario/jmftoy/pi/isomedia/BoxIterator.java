/*
 * Walks a run of consecutive boxes in a byte sequence and turns each one into a tree node. The
 * cursor and index fields advance with every box produced. parseBox maps each box type to its node
 * class. Container boxes get the same unrecognized-type set and tree model so that nested boxes
 * are parsed the same way. A second parseBox overload returns only a decoder, and BoxPacket.wrap
 * later turns that decoder into a node. Box types with no matching node class are recorded in a
 * set, or printed when no set is given, so that gaps in coverage can be reported.
 */
package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.CachingIterator;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.isomedia.AudioSampleEntryDecoder;
import com.evtario.jmftoy.decoders.isomedia.BoxPacketDecoder;
import com.evtario.jmftoy.decoders.isomedia.DataEntryURLBoxDecoder;
import com.evtario.jmftoy.decoders.isomedia.FullBoxDecoder;
import com.evtario.jmftoy.decoders.isomedia.VisualSampleEntryDecoder;
import com.evtario.jmftoy.pi.ExceptionNode;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;
import java.util.HashSet;
import java.util.Set;

import javax.swing.tree.DefaultTreeModel;

public class BoxIterator
extends CachingIterator<PacketInterpreter.Numbered>
{
	private ByteSequence buffer;
	private PacketInterpreter parent;
	/**
	 * Byte offset of the next box within buffer. It grows by each parsed box's length.
	 */
	long cursor = 0L;
	/**
	 * Sequence number handed to each produced node. It is also used up by boxes that fail to
	 * decode.
	 */
	long index = 0L;
	/**
	 * Collects the types of boxes that parseBox fell back on. BoxPacket.childrenList merges this
	 * set into its caller's set once iteration ends.
	 */
	public Set<Long> unrecognizedBoxTypes = new HashSet<Long>();
	private DefaultTreeModel model;
	
	public BoxIterator(ByteSequence buffer, PacketInterpreter parent, DefaultTreeModel model)
	{
		this.buffer = buffer;
		this.parent = parent;
		this.model = model;
	}
	
	@Override
	protected PacketInterpreter.Numbered manufactureForCache()
	{
		// Returns null once no byte remains at the cursor, which happens when the end of the
		// buffer is reached.
		if ( ! buffer.hasByteAt(cursor)) return null;
		// The index is taken before parsing, so a box that throws still keeps its number. For
		// example, if the third box fails, the next box still gets index 3.
		long idx = index++;
		// The box is parsed from a sequence shifted by the cursor, so each box is decoded from its
		// own start.
		ShiftedSequence subBuffer = new ShiftedSequence(buffer, cursor);
		try
		{
			BoxPacket<?> rval = parseBox(parent, idx, subBuffer, unrecognizedBoxTypes, model);
			// The cursor must advance by the whole box length to reach the next sibling box.
			// Without this the same box would be produced again.
			cursor += rval.getLength();
			return rval;
		}
		catch (DecodeException e)
		{
			e.printStackTrace();
			// A box that fails to decode becomes an ExceptionNode over the same bytes, and the
			// cursor moves past it. One bad box therefore does not stop the rest of the sequence
			// from being listed.
			ExceptionNode rval = new ExceptionNode(parent, idx, e, subBuffer);
			cursor += rval.getLength();
			return rval;
		}
	}
	
	// Box types are four-character codes packed big-endian into a 32-bit unsigned value.
	public static BoxPacket<?> parseBox(PacketInterpreter parent, long packetIndex, ByteSequence buffer, Set<Long> unrecognizedBoxTypes, DefaultTreeModel model)
	throws DecodeException
	{
		// Only the box type is read at first. Each matching branch then builds its own node, which
		// decodes the box from the same buffer again.
		BoxPacketDecoder dec = new BoxPacketDecoder(buffer);
		long bt = dec.getBoxType();
		if (1718909296L == bt) return new FileTypeBox(parent, buffer, packetIndex);
		// Container boxes such as this one receive the unrecognized-type set and the tree model so
		// they can parse their own children. Leaf boxes get only the buffer.
		if (1836019574L == bt) return new MovieBox(parent, buffer, packetIndex, unrecognizedBoxTypes, model);
		if (1836476516L == bt) return new MovieHeaderBox(parent, buffer, packetIndex);
		if (1953653099L == bt) return new TrackBox(parent, buffer, packetIndex, unrecognizedBoxTypes, model);
		if (1953196132L == bt) return new TrackHeaderBox(parent, buffer, packetIndex);
		if (1835297121L == bt) return new MediaBox(parent, buffer, packetIndex, unrecognizedBoxTypes, model);
		// Plain container boxes with no fields of their own are anonymous MultiBox subclasses that
		// differ only in their tree label.
		if (1835626086L == bt)
			return new MultiBox<BoxPacketDecoder>(parent, packetIndex, new BoxPacketDecoder(buffer), unrecognizedBoxTypes, model)
			{
				public String treeLabel() { return "media information box"; }
			};
		if (1684631142L == bt)
			return new MultiBox<BoxPacketDecoder>(parent, packetIndex, new BoxPacketDecoder(buffer), unrecognizedBoxTypes, model)
			{
				public String treeLabel() { return "data information box"; }
			};
		if (1937007212L == bt)
			return new MultiBox<BoxPacketDecoder>(parent, packetIndex, new BoxPacketDecoder(buffer), unrecognizedBoxTypes, model)
			{
				public String treeLabel() { return "sample table box"; }
			};
		if (1685218662L == bt) return new DataReferenceBox(parent, buffer, packetIndex, unrecognizedBoxTypes);
		if (1835296868L == bt) return new MediaHeaderBox(parent, buffer, packetIndex);
		if (1751411826L == bt) return new HandlerReferenceBox(parent, buffer, packetIndex);
		if (1937011556L == bt) return new SampleDescriptionBox(parent, buffer, packetIndex, unrecognizedBoxTypes);
		if (1937011827L == bt) return new TimeToSampleBox(parent, buffer, packetIndex);
		if (1937011571L == bt) return new SyncSampleBox(parent, buffer, packetIndex);
		if (1937011555L == bt) return new SampleToChunkBox(parent, buffer, packetIndex);
		if (1937011578L == bt) return new SampleSizeBox(parent, buffer, packetIndex);
		if (1937007471L == bt) return new ChunkOffsetBox(parent, buffer, packetIndex);
		if (1986881636L == bt) return new VideoMediaHeaderBox(parent, buffer, packetIndex);
		if (1936549988L == bt) return new SoundMediaHeaderBox(parent, buffer, packetIndex);
		if (1701082227L == bt)
			return new MultiBox<BoxPacketDecoder>(parent, packetIndex, new BoxPacketDecoder(buffer), unrecognizedBoxTypes, model)
			{
				public String treeLabel() { return "edit box"; }
			};
		if (1701606260L == bt) return new EditListBox(parent, buffer, packetIndex);
		if (1668576371L == bt) return new CompositionTimeToSampleBox(parent, buffer, packetIndex);
		if (1969517665L == bt)
			return new MultiBox<BoxPacketDecoder>(parent, packetIndex, new BoxPacketDecoder(buffer), unrecognizedBoxTypes, model)
			{
				public String treeLabel() { return "user data box"; }
			};
		if (1835365473L == bt) return new MetaBox(parent, buffer, packetIndex, unrecognizedBoxTypes, model);
		if (1768715124L == bt)
			return new MultiBox<BoxPacketDecoder>(parent, packetIndex, new BoxPacketDecoder(buffer), unrecognizedBoxTypes, model)
			{
				public String treeLabel() { return "iTunes list box"; }
			};
		if (1852663908L == bt) return new TrivialFullBox(parent, packetIndex, buffer, "null media header box");
		if (1668313716L == bt) return new CopyrightBox(parent, buffer, packetIndex);
		// These two are shown as plain boxes without being reported as unrecognized.
		if (1718773093L == bt || 1835295092L == bt)
			return new UnknownBox(parent, packetIndex, buffer);
		// Any type not matched above is recorded before the generic UnknownBox is returned. To
		// support a new type, add its test above this line.
		unrecognizedBoxType(bt, unrecognizedBoxTypes);
		// Main hook for unsupported boxes.
	    return new UnknownBox(parent, packetIndex, buffer);
	}
	
	/**
	 * A full box that is shown only by its version and flags, under a caption given by the caller.
	 */
	public static class TrivialFullBox
	extends FullBox<FullBoxDecoder>
	{
		public TrivialFullBox(PacketInterpreter parent, long packetIndex, ByteSequence buffer, String label)
		throws DecodeException
		{
			super(parent, packetIndex, new FullBoxDecoder(buffer));
			desc = label;
		}

		public String treeLabel() { return desc; }
		
	    public Component getReadout()
	    {
	    	StringBuilder msg = new StringBuilder();
	    	msg.append(desc + "\n===\n");
	    	msg.append(fullBoxReport());
	    	return scrolledTextWithHex(msg, dec.buffer);
	    }
		
		protected final String desc;
	}

	
	/**
	 * With a null set the type is printed to standard output, together with its text form.
	 * Otherwise it is added to the set, where a repeated type is stored only once.
	 */
	public static void unrecognizedBoxType(long bt, Set<Long> unrecognizedBoxTypes)
	{
		if (null == unrecognizedBoxTypes)
		{
			System.out.println("Unparsed box " + BoxPacket.uintWithString(bt));
		}
		else
		{
			unrecognizedBoxTypes.add(bt);
		}
	}
	
	/**
	 * Returns a decoder instead of a node, for boxes that are decoded inside another box's
	 * decoder. Three types get specialized decoders, which must be subclasses of BoxPacketDecoder
	 * given this return type. Every other type falls back to the plain decoder already built. The
	 * type is added to the set on every path except the data-entry URL one, so
	 * unrecognizedBoxTypes must not be null here.
	 */
	public static BoxPacketDecoder parseBox(ByteSequence buffer, Set<Long> unrecognizedBoxTypes)
	throws DecodeException
	{
		BoxPacketDecoder dec = new BoxPacketDecoder(buffer);
		long bt = dec.getBoxType();
		if (bt == 1970433056L) return new DataEntryURLBoxDecoder(buffer);
		if (1635148593L == bt || 1836070006L == bt)
		{
			unrecognizedBoxTypes.add(bt);
			return new VisualSampleEntryDecoder(buffer, unrecognizedBoxTypes);
		}
		if (1836069985L == bt)
		{
			unrecognizedBoxTypes.add(bt);
			return new AudioSampleEntryDecoder(buffer);
		}
		unrecognizedBoxTypes.add(bt);
		return dec;
	}
}
