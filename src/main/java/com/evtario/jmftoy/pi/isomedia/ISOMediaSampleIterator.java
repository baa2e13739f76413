/*
 * Yields a track's samples one at a time as views into the underlying buffer. Each sample's length
 * comes from the sample-size table. The sample-to-chunk entries say how many samples belong to
 * each chunk. The chunk-offset table gives the position where each chunk begins. Within a chunk,
 * samples are taken back to back from a running cursor; at a chunk boundary the cursor jumps to
 * the next chunk's offset.
 */
package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.CachingIterator;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.isomedia.ChunkOffsetBoxDecoder;
import com.evtario.jmftoy.decoders.isomedia.SampleSizeBoxDecoder;
import com.evtario.jmftoy.decoders.isomedia.SampleToChunkBoxDecoder;

public class ISOMediaSampleIterator
  extends CachingIterator<ByteSequence>
{
  protected final ByteSequence under;
  protected final SampleToChunkBoxDecoder stcb;
  protected final SampleSizeBoxDecoder sizes;
  protected final ChunkOffsetBoxDecoder chunkOffsets;
  
  protected int sampleNo;
  protected int chunkNo;
  protected int sampleInChunk;
  protected long cursor;

  /**
   * Index of the sample-to-chunk entry that governs the current chunk; it only moves forward.
   */
  int idxSTCB;

  public ISOMediaSampleIterator(
      ByteSequence under,
      SampleToChunkBoxDecoder stcb,
      SampleSizeBoxDecoder sizes,
      ChunkOffsetBoxDecoder chunkOffsets)
  {
    this.under = under;
    this.stcb  = stcb ;
    this.sizes = sizes;
    this.chunkOffsets = chunkOffsets;

    sampleNo = 0;
    chunkNo = 0;
    sampleInChunk = 0;
    cursor = chunkOffsets.getChunkOffset(0);

    idxSTCB = 0;
  }

  /**
   * Synchronized because each call advances the shared counters and cursor. When all
   * sizes.getSampleCount() samples have been produced, it returns null.
   */
  protected synchronized ByteSequence manufactureForCache()
  {
    if (sampleNo >= sizes.getSampleCount()) {
      return null;
    }
    int sn = sampleNo++;

    long byteCount = sizes.getEntrySize(sn);
    long off = cursor;
    cursor += byteCount;

    Subsequence rval = new Subsequence(under, off, byteCount);

    sampleInChunk ++;
    // Example: entries (first chunk 1, 3 samples) and (first chunk 3, 2 samples). After three
    // samples chunkNo becomes 1, and 2 >= 3 fails. After three more, chunkNo becomes 2, 3 >= 3
    // holds, and chunks from then on hold 2 samples. chunkNo is zero-based, so it is compared as
    // chunkNo + 1 against first-chunk values.
    if (sampleInChunk >= stcb.getSamplesPerChunk(idxSTCB)) {
      sampleInChunk = 0;
      chunkNo ++;
      // The next chunk offset is read only while samples remain, so the chunk-offset table is not
      // consulted beyond the chunk that holds the last sample.
      if (sampleNo < sizes.getSampleCount()) {
        cursor = (long) chunkOffsets.getChunkOffset(chunkNo);
     }

      if (idxSTCB + 1 < stcb.getEntryCount() &&
          chunkNo + 1 >= stcb.getFirstChunk(idxSTCB + 1)) 
      {
        idxSTCB ++;
      }
    }

    return rval;
  }
}
