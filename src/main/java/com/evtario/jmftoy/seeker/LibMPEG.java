/*
 * Wraps a native MPEG decoder through JNI. The render library is loaded once, in the static
 * initializer, before any native call. The constructor allocates a native handle, feed passes byte
 * chunks to it, and maybeFetchImage polls the decoder state to extract decoded pictures. State
 * codes come from native methods, not Java constants.
 */
package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.Util;

public class LibMPEG {
	static {
		Util.loadRenderLibrary();
	}
	
	private static native long allocate();
	private static native void deallocate(long pointer);
	static private native long feed(long pointer, long tBuf, byte[] buffer);

	static private native int getState(long pointer);
	static private native void convert(long pointer);
	static private native GOP.Buffer fetchImage(long pointer);

	static private native int STATE_END();
	static private native int STATE_SEQUENCE();
	static private native int STATE_SLICE();
	static private native int STATE_INVALID_END();
	static private native int STATE_BUFFER();
	static private native int STATE_GOP();
	static private native int STATE_INVALID();
	
	long pointer;
	/**
	 * Value returned by each native feed call, passed back into the next one.
	 */
	long tBuf = 0;

	public LibMPEG() {
		pointer = allocate();
	}
	
	protected void finalize() throws Throwable {
		deallocate(pointer);
	}
	
	public void feed(byte[] buffer) {
		tBuf = feed(pointer, tBuf, buffer);
	}
	
	/**
	 * Recurses through states until it gets a picture, returns null when the decoder needs more
	 * input, or throws on the invalid state. The sequence state triggers convert before
	 * continuing, and a failed fetch moves on to the next picture.
	 */
	public GOP.Buffer maybeFetchImage() {		
		int state = getState(pointer);
		if (STATE_SEQUENCE() == state) {
			convert(pointer);
			return maybeFetchImage();
		}

		if (STATE_GOP() == state) {
			return maybeFetchImage();
		}

		if ((STATE_SLICE() == state) || (STATE_END() == state)
			|| (STATE_INVALID_END() == state)) {
			GOP.Buffer rval = fetchImage(pointer);
			if (rval != null) {
				return rval;
			}
			
			// with a bit of luck, the following image will succeed
			return maybeFetchImage();
		}
		
		if (STATE_BUFFER() == state) {
			return null;
		}
		
		if (STATE_INVALID() == state) {
			throw new IllegalStateException("bad state" + state);
		}
		
		return maybeFetchImage();
	}
}
