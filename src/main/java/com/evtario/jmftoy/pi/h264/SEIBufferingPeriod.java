/*
 * Shows a buffering_period SEI message as text plus a hex view of its bytes. Decoding is done by
 * SEIBufferingPeriodDecoder, which receives the shared LazyNALPacketList state along with the
 * buffer; this class only formats the fields the decoder filled in.
 */
package com.evtario.jmftoy.pi.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.LazyNALPacketList;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.h264.SEIBufferingPeriodDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;

public class SEIBufferingPeriod extends SEIMessage<SEIBufferingPeriodDecoder> {

	public static final String DESCRIPTION = "buffering_period";

	public SEIBufferingPeriod(PacketInterpreter parent, ByteSequence buffer,
			LazyNALPacketList.State state) throws DecodeException {
		// The decoder is built eagerly, so a DecodeException surfaces in the constructor and
		// reaches SEI's constructor, which turns it into an error node.
		super(parent, new SEIBufferingPeriodDecoder(buffer, state));
	}

	public Component getReadout() {
		StringBuffer message = new StringBuffer();
		message.append("buffering_period\n==\n");
		message.append(coreReport());

		message.append(report(dec, "seq parameter set id"));

		// A null array means the decoder produced no NAL HRD entries, and the section is left out
		// of the readout.
		if (null != dec.nalHrdStuff) {
			message.append("nal\n");
			for (int i = 0; i < dec.nalHrdStuff.length; i++) {

				// Each index prints the delay and its offset as a pair.
				message.append("initial_cpb_removal_delay[" + i + "]: "
						+ dec.nalHrdStuff[i].initialCpbRemovalDelay + "\n");
				message.append("initial_cpb_removal_delay_offset[" + i + "]: "
						+ dec.nalHrdStuff[i].initialCpbRemovalDelayOffset
						+ "\n");
			}

		}

		// Same layout as the NAL section, taken from the VCL array.
		if (null != dec.vclHrdStuff) {
			message.append("vcl\n");
			for (int i = 0; i < dec.vclHrdStuff.length; i++) {

				message.append("initial_cpb_removal_delay[" + i + "]: "
						+ dec.vclHrdStuff[i].initialCpbRemovalDelay + "\n");
				message.append("initial_cpb_removal_delay_offset[" + i + "]: "
						+ dec.vclHrdStuff[i].initialCpbRemovalDelayOffset
						+ "\n");
			}
		}

		// The decoder's partitions are handed to the hex pane along with the bytes.
		return scrolledTextWithHex(message, getBuffer(), dec.partitions);
	}

	@Override
	public String treeLabel() {
		return "buffering_period";
	}

}
