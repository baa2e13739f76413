package com.evtario.jmftoy.pi.video;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.seeker.LazyByteSequence;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * yields buffers harvested from user data, each covering at least one picture's worth
 * that produced something; throws EOFException when the packets run out.
 */
public abstract class UserDataExtractedBuffer<T> extends LazyByteSequence {
	protected UserDataListReorderedIterator base;
	public UserDataExtractedBuffer(Iterator<PacketInterpreter> base) {
		this.base = new UserDataListReorderedIterator(base);
	}
	/**
	 * Pulls picture groups until the harvest yields something. Groups that yield nothing are
	 * skipped, so one call may consume several. Ends with EOFException once the groups run out.
	 */
	protected ByteSequence anotherBuffer() throws IOException {
		List<List<T>> multi = new ArrayList<List<T>>();
		while(base.hasNext()) {
			List<UserData> pkt = base.next();
			for(UserData userData: pkt) {
				harvestFromUserData(multi, userData);
			}
			if(!multi.isEmpty()) {
				return toBytes(multi);
			}
		}
		throw new EOFException("ran out of packets");
	}
	public abstract void harvestFromUserData(List<List<T>> multi, UserData userData);
	public abstract ByteSequence toBytes(List<List<T>> multi);		
}
