/*
 * Decodes a picture timing SEI message using values held in the shared state. The CPB and DPB
 * delays are read only when the state reports them present, with bit lengths from the state.
 * pic_struct and the clock timestamps are read only when the SPS VUI sets picStructPresentFlag.
 * pic_struct fixes how many timestamp slots follow, and each slot is read only when its flag bit
 * is set.
 */
package com.evtario.jmftoy.decoders.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.LazyNALPacketList;
import com.evtario.jmftoy.decoders.DecodeException;

import java.util.Objects;

public class SEIPicTimingDecoder extends SEIMessageDecoder {
	public static final int PAYLOAD_TYPE=1;
	public final Integer cpbRemovalDelay;
	public final Integer dpbOutputDelay;
	public final Integer picStruct;
	/**
	 * Maps the 4-bit pic_struct to a count of clock timestamps, e.g. 5 gives 3; values 9 to 15
	 * throw IllegalArgumentException, which escapes the constructor.
	 */
	public static int NumClockTS(int picStruct) {
		switch(picStruct)
		{
		default: throw new IllegalArgumentException("reserved value of pic_struct (="+picStruct+")");
		case 0: return 1;
		case 1: return 1;
		case 2: return 1;
		case 3: return 2;
		case 4: return 2;
		case 5: return 3;
		case 6: return 3;
		case 7: return 2;
		case 8: return 3;
		}
	}
	public static class TimeStamp {
		public final int ctType;
		public final boolean nuitFieldBasedFlag;
		public final int countingType;
		public final boolean fullTimestampFlag;
		public final boolean discontinuityFlag;
		public final boolean cntDroppedFlag;
		public final int nFrames;
		public final Integer secondsValue;
		public final Integer minutesValue;
		public final Integer hoursValue;
		/**
		 * Reads one clock timestamp; absent time fields are null. With the full flag clear,
		 * minutes follow only after seconds and hours only after minutes, so seconds and minutes
		 * present without hours leaves hoursValue null.
		 */
		public TimeStamp(VariableBitDecoder vbd, int timeOffsetLength) throws DecodeException {
			ctType=vbd.integer(2);
			nuitFieldBasedFlag=vbd.bit();
			countingType=vbd.integer(5);
			fullTimestampFlag=vbd.bit();
			discontinuityFlag=vbd.bit();
			cntDroppedFlag=vbd.bit();
			nFrames=vbd.integer(8);
			if (fullTimestampFlag) {
				secondsValue=vbd.integer(6);
				minutesValue=vbd.integer(6);
				hoursValue=vbd.integer(5);
			} else if (vbd.bit()) { // seconds_flag
				secondsValue=vbd.integer(6);
				if (vbd.bit()) { // minutes_flag
					minutesValue=vbd.integer(6);
					if (vbd.bit()) { // hours_flag
						hoursValue=vbd.integer(5);
					} else {
						hoursValue=null;
					}
				} else {
					minutesValue=null;
					hoursValue=null;
				}
			} else {
				secondsValue=null;
				minutesValue=null;
				hoursValue=null;
			}
			// time_offset is skipped with a length from state, keeping vbd aligned for the next
			// slot.
			vbd.skip(timeOffsetLength); // time_offset
		}
		/**
		 * Builds a timestamp with new time values while copying every flag and type field from
		 * pattern.
		 */
		public TimeStamp(Integer hoursValue, Integer minutesValue, Integer secondsValue, int nFrames, TimeStamp pattern) {
			this.hoursValue=hoursValue;
			this.minutesValue=minutesValue;
			this.secondsValue=secondsValue;
			this.nFrames=nFrames;
			
			this.ctType=pattern.ctType;
			this.nuitFieldBasedFlag=pattern.nuitFieldBasedFlag;
			this.countingType=pattern.countingType;
			this.fullTimestampFlag=pattern.fullTimestampFlag;
			this.discontinuityFlag=pattern.discontinuityFlag;
			this.cntDroppedFlag=pattern.cntDroppedFlag;
		}
		/**
		 * Compares only the frame count and time values; Objects.equals treats two absent fields
		 * as equal, and flags are ignored.
		 */
		public boolean sameTime(TimeStamp other) {
			return nFrames==other.nFrames
				&& Objects.equals(secondsValue, other.secondsValue)
				&& Objects.equals(minutesValue, other.minutesValue)
				&& Objects.equals(hoursValue, other.hoursValue);
		}
	}
	public final TimeStamp[] timeStamps;
	public SEIPicTimingDecoder(ByteSequence buffer, LazyNALPacketList.State state) throws DecodeException {
		super(buffer);
		VariableBitDecoder vbd = new VariableBitDecoder(this);
		// Discards the payload type and size bytes.
		vbd.integer(8*offset1);
		if (state.CpbDpbDelaysPresentFlag()) {
			cpbRemovalDelay = vbd.integer(state.cpbRemovalDelayLength());
			dpbOutputDelay  = vbd.integer(state.dpbOutputDelayLength());
		} else {
			cpbRemovalDelay = null;
			dpbOutputDelay  = null;
		}
		if (state.sps==null||state.sps.vuiParameters==null || !state.sps.vuiParameters.picStructPresentFlag) {
			picStruct=null;
			timeStamps=null;
		} else {
			picStruct=vbd.integer(4);
			int numClockTS = NumClockTS(picStruct);
			timeStamps = new TimeStamp[numClockTS];
			for (int i=0; i<numClockTS; ++i) {
				// Slots whose clock_timestamp_flag is 0 stay null in timeStamps.
				if (vbd.bit()) timeStamps[i]=new TimeStamp(vbd, state.timeOffsetLength());
			}
		}
		partitions = vbd.partitionsArray();
	}
}
