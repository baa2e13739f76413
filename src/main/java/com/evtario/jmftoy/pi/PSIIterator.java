package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.CachingIterator;
import com.evtario.jmftoy.LazyPseudoPUSIList;
import com.evtario.jmftoy.ShiftedSequence;

import java.util.Iterator;

/** Given an Iterator of LazyPseudoPUSIList$PUSIBlocks, return an Iterator
 * of either parsed PSI payloads or BogusPackets. */
public class PSIIterator extends CachingIterator<PacketInterpreter.Numbered> {
  
  protected final Iterator<LazyPseudoPUSIList.PUSIBlock> iter;
  final PacketInterpreter parent;
  protected LazyPseudoPUSIList.PUSIBlock currentBlock;
  long cursor;
  long index;
  
  public PSIIterator(Iterator<LazyPseudoPUSIList.PUSIBlock> iter, PacketInterpreter parent) {
    this.iter = iter;
    this.parent = parent;
    index = 0;
  }
  /**
   * Each call yields one item numbered by index: a section parsed at the start of a block, or a
   * BogusPacket. It returns null only once every block is used up.
   */
  protected PacketInterpreter.Numbered manufactureForCache() {
    if (currentBlock==null || !currentBlock.buffer.hasByteAt(cursor)
      || HexDump.allOnes(new ShiftedSequence(currentBlock.buffer,cursor))) {
      // move on to the next block once this one is used up or only stuffing remains
      if (!iter.hasNext()) return null;
      // Only one block is fetched per call, so a new block is parsed even if it is empty or all
      // stuffing.
      currentBlock = iter.next();
      cursor = 0;
    }
    ShiftedSequence subBuf = new ShiftedSequence(currentBlock.buffer,cursor);
    try {
      // Only offset 0 of a block is parsed as PSI; any non-stuffing bytes after it become a single
      // BogusPacket, and the rest of that block is dropped.
      if (cursor==0) {
        PacketInterpreter raw = PSIStream.parsePSIPayload(subBuf,parent,index);
        PacketInterpreter.Numbered rval = new PSIStream.NumberWrapper(raw,index);
        // The byte at cursor, always 0 here, is passed as the table ID.
        specialKickback(currentBlock.buffer.getUnsignedByte(cursor),raw);
        cursor += raw.getLength();
        return rval;
        
      } else {
        BogusPacket rval = new BogusPacket("garbage after PSI block",parent,subBuf,index);
        currentBlock = null;
        cursor = 0;
        return rval;
      }
      
    } catch (Exception e) {
      // A failed parse drops the block, so the next call moves on to the next block.
      currentBlock = null;
      cursor = 0;
      return new BogusPacket(e.getLocalizedMessage(),parent,subBuf,index);
    } finally {
      // This runs for every returned item, bogus ones included, so numbers stay consecutive; the
      // null return above the try does not use one.
      index++;
    }
  }
  // hook for subclasses, called with the table ID of each parsed block
  protected void specialKickback(int tableID, PacketInterpreter pkt) {
  }
}
