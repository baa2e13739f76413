/*
 * Splits an MPEG audio elementary stream in the PES buffer into access units. It hunts for an
 * audio start code in the cut-out view, decodes the header there, and maps the byte just past the
 * frame back to a real buffer offset, so the unit size includes any PES header bytes the frame
 * spans. When a header fails to decode, the scan start moves one byte forward and the hunt
 * repeats.
 */
package com.evtario.jmftoy.analysis.tstd;

import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.audio.AudioFrameDecoder;
import com.evtario.jmftoy.decoders.audio.AudioHeaderDecoder;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

public class BufferLogMPEGAudio extends BufferLogPES {

	public BufferLogMPEGAudio(BufferLog.GraphTarget gTarget) {
		super(gTarget);
	}

	@Override
	public BufferLogPES.AbstractAccessUnit getNextAccessUnit(long startPos) {
		long scan = startPos;
		
		PESCutoutBuffer w = new PESCutoutBuffer(buffer, PUSIMarkers);

		while(w.hasByteAt(scan)) {
			long idx = AudioFrameDecoder.huntAudioStartCode(w, scan);
			
			System.out.println("audio header @" + startPos);

			try {
				AudioHeaderDecoder ahd = new AudioHeaderDecoder(new ShiftedSequence(w, idx));
				long end;
				try {
					long pseudoEnd = idx + ahd.properFrameLength();
					// This is the real offset of the first byte after the frame, so end - startPos
					// needs no +1.
					end = w.getOffsetPreCutOut(pseudoEnd);
				} catch (IOException ex) {
					throw new UndeclaredThrowableException(ex, "inconceivable");
				}

				return new AudioAccessUnit(ahd, (int)(end - startPos));
			} catch(DecodeException ex) {
				ex.printStackTrace();
				scan++;
			}
		}

		return null;
	}

	public static class AudioAccessUnit implements BufferLogPES.AbstractAccessUnit {
		protected final int audioFrameLength;
		protected final double PCRs;

		public AudioAccessUnit(AudioHeaderDecoder ahd, int len) throws DecodeException {
			this.audioFrameLength = len;
			// Frame duration in 90 kHz clock ticks; for example, 1152 samples at 48000 Hz give
			// 90000*1152/48000 = 2160.
			this.PCRs = 90000.0 * ahd.samplesPerFrame() / ahd.getSamplingFrequencyHz();
		}

		@Override
		public long bytesToRemove() {
			return audioFrameLength;
		}

		@Override
		public double accessUnitPCRs() {
			return PCRs;
		}
	}
}
