/*
 * Shows a pic_timing SEI message, with fields decoded by SEIPicTimingDecoder from the buffer and
 * the shared stream state. The readout lists the delays, then pic_struct with its meaning, then
 * one brace-wrapped block per timestamp slot. The static helpers format a timestamp as a time code
 * and name a pic_struct value. The instance timeCode returns the first time code present.
 */
package com.evtario.jmftoy.pi.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.LazyNALPacketList;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.h264.SEIPicTimingDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;

public class SEIPicTiming extends SEIMessage<SEIPicTimingDecoder> {

	public SEIPicTiming(PacketInterpreter parent, ByteSequence buffer,
			LazyNALPacketList.State state) throws DecodeException {
		super(parent, new SEIPicTimingDecoder(buffer, state));
	}

	@Override
	public String treeLabel() {
		return "pic_timing";
	}

	@Override
	public Component getReadout() {

		StringBuffer message = new StringBuffer();
		message.append("pic_timing\n==\n");
		message.append(coreReport());

		message.append(report(dec, "cpbRemovalDelay")
				+ report(dec, "dpbOutputDelay"));

		// A null picStruct means the decoder read none, so the line is omitted.
		if (dec.picStruct != null) {
			message.append("pic_struct : " + dec.picStruct + " (means "
					+ interpretPicStruct(dec.picStruct) + ")\n");
		}
		if (dec.timeStamps != null) {
			for (SEIPicTimingDecoder.TimeStamp ts : dec.timeStamps) {
				message.append("{\n");
				// Empty timestamp slots are still listed as null so the block count matches the
				// array length.
				if (ts == null) {
					message.append("  null\n");
				} else {
					message.append("  " + report(ts, "ct type") + "  "
							+ report(ts, "nuit field based flag") + "  "
							+ report(ts, "counting type") + "  "
							+ report(ts, "full timestamp flag") + "  "
							+ report(ts, "discontinuity flag") + "  "
							+ report(ts, "cnt dropped flag"));

					message.append("  ");
					message.append(timeCode(ts) + "\n");
				}

				message.append("}\n");

			}
		}

		return scrolledTextWithBit(message);
	}

	/**
	 * Each part is printed only when the part above it is present. With hours 1, minutes 2,
	 * seconds 3 and 4 frames this gives "1:2:3:4". With seconds null it gives only "4", and with
	 * minutes null it gives "3:4".
	 */
	public static String timeCode(SEIPicTimingDecoder.TimeStamp ts) {
		StringBuffer message = new StringBuffer();
		if (ts.secondsValue != null) {
			if (ts.minutesValue != null) {
				if (ts.hoursValue != null) {
					message.append(ts.hoursValue + ":");
				}
				message.append(ts.minutesValue + ":");
			}
			message.append(ts.secondsValue + ":");
		}
		message.append(ts.nFrames);
		return message.toString();
	}

	/**
	 * Maps values 0 to 8 to their field and repeat patterns; any other value returns "reserved".
	 */
	public static String interpretPicStruct(int picStruct) {
		switch (picStruct) {
		case 0:
			return "frame";
		case 1:
			return "top field";
		case 2:
			return "bottom field";
		case 3:
			return "top field, bottom field";
		case 4:
			return "bottom field, top field";
		case 5:
			return "top field, bottom field, repeated top field";

		case 6:
			return "bottom field, top field, repeated bottom field";

		case 7:
			return "frame doubling";
		case 8:
			return "frame tripling";
		default:
			return "reserved";
		}
	}

	/**
	 * @return null or the first available time code
	 */
	public String timeCode() {
		// Null both when the array is absent and when every slot is null.
		if (dec.timeStamps == null)
			return null;
		for (SEIPicTimingDecoder.TimeStamp ts : dec.timeStamps) {
			if (ts != null)
				return timeCode(ts);
		}
		return null;

	}
}
