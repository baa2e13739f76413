/*
 * Presents the concatenated media payloads of one track as a lazily filled byte sequence. Whenever
 * LazyByteSequence needs more bytes, anotherBuffer advances the shared packet iterator and returns
 * the next matching media payload.
 */
package com.evtario.jmftoy.pi.gxf;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.seeker.LazyByteSequence;

import java.io.EOFException;
import java.io.IOException;
import java.util.Iterator;

public class MediaTrackGrepBuffer extends LazyByteSequence {

	protected Iterator<? extends PacketInterpreter> iter;
	public final int track;

	public MediaTrackGrepBuffer(Iterable<? extends PacketInterpreter> gxfStream, int track) {
		iter = gxfStream.iterator();
		this.track = track;
	}

	/**
	 * Skips anything that is not a GXF packet, has no media payload, or belongs to another track.
	 * The iterator persists across calls, so each payload is returned once, and running out of
	 * packets ends the data with EOFException.
	 */
	@Override
	protected ByteSequence anotherBuffer() throws IOException {
		while(iter.hasNext()) {
			PacketInterpreter pi = iter.next();
			if (pi instanceof GXFPacket) {
				GXFPacket gxfPacket = (GXFPacket) pi;
				if (gxfPacket.payloadPacket instanceof GXFMediaPacket) {
					GXFMediaPacket mediaPacket = (GXFMediaPacket) gxfPacket.payloadPacket;
					if (mediaPacket.dec.getTrackNumber() == track) {
						return mediaPacket.dec.getPayloadBuffer();
					}
				}
			}
		}
		throw new EOFException("ran out of packets");
	}

}
