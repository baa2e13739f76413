/*
 * Builds the tree node for one decoded generic message and its parameter children. The constructor
 * decodes the buffer with GenericMessageDecoder and wraps each decoded parameter through wrap, so
 * good parameters become ParameterPacket leaves and others become BogusPacket placeholders.
 * getReadout and treeLabel both name the message through interpretMessageType, which keys on
 * protocol version and message type together. The parameters table uses ParameterTypeExplainer,
 * which hands each parameter type to ParameterPacket.interpretParameterType with the same protocol
 * version and message type, because a parameter code's meaning depends on the message it sits in.
 */
package com.evtario.jmftoy.pi.opencas;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.HexTextPane;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.opencas.GenericMessageDecoder;
import com.evtario.jmftoy.decoders.opencas.ParameterDecoder;
import com.evtario.jmftoy.pi.BogusPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;
import com.evtario.jmftoy.pi.TableToys;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.JScrollPane;
import javax.swing.tree.TreeNode;

public class GenericMessage extends ParentPacketInterpreter<PacketInterpreter> implements PacketInterpreter.Numbered {
	public final long index;
	public final GenericMessageDecoder dec;
	/**
	 * A DecodeException from the decoder propagates, so no node is built for a message that fails
	 * to decode; children is only assigned when at least one parameter was decoded, otherwise it
	 * keeps whatever ParentPacketInterpreter set up.
	 */
	public GenericMessage(TreeNode parent, ByteSequence buffer, long index) throws DecodeException {
		super(parent);
		this.dec=new GenericMessageDecoder(buffer);
		this.index = index;
		List<CommonDecoder> params = dec.getParameters();
		if (!params.isEmpty()) {
			this.children = new ArrayList<PacketInterpreter>(params.size());
			for (CommonDecoder param : params) {
				// children.size() is read before the add, so each wrapped parameter gets its own
				// position: the first gets 0, the second 1, and so on.
				children.add(wrap(param, this, children.size()));
			}
		}
	}

	/**
	 * Any decoder that is not a ParameterDecoder becomes a BogusPacket labelled "bad parameter"
	 * over its raw bytes, so one odd parameter still shows in the tree instead of aborting the
	 * message.
	 */
	public static PacketInterpreter wrap(CommonDecoder decoder, GenericMessage parent, int index) {
		PacketInterpreter result;
		if (decoder instanceof ParameterDecoder) {
			result = new ParameterPacket(parent, (ParameterDecoder)decoder);
		} else {
			result = new BogusPacket("bad parameter", parent, decoder.buffer, index);
		}
		return result;
	}

	public long getIndex() {
		return index;
	}

	@Override
	public long getLength() {
		return dec.buffer.getLength();
	}

	@Override
	public Component getReadout() {
		StringBuffer msg = new StringBuffer();
		{
			msg.append("generic message\n===\n");
			// With protocol 2 and type 0x401 this line and the next give "0x401 (means
			// channel_setup)"; an unknown type shows only its hex value.
			msg.append("0x" + Integer.toHexString(dec.getMessageType()));
			String interp = interpretMessageType(dec.getProtocolVersion(), dec.getMessageType());
			if (null != interp) {
				msg.append(" (means " + interp + ")");
			}
			msg.append("\n");

			msg.append(report(dec, "message type"));
			msg.append(report(dec, "message length"));
		}

		// The same column names drive both the plain-text table appended to msg and the Swing
		// table below, and only the "parameter type" column gets an explainer.
		String[] pColumns = new String[] { "parameter type", "parameter length", "hex value" };
		Map<String, TableToys.Explainer<Object>> explainers = new TreeMap<String, TableToys.Explainer<Object>>();
		explainers.put("parameter type", new ParameterTypeExplainer(dec.getProtocolVersion(), dec.getMessageType()));
		msg.append("\n");
		msg.append(TableToys.tableized(dec.getParameters(), pColumns, explainers));

		JScrollPane table = TableToys.simpleTable(dec.getParameters(), pColumns, "parameters", explainers);

		Box b = Box.createVerticalBox();
		b.add(scrolledText(msg.toString()));
		b.add(table);

		// The report and table go on top, with a hex view of the whole message buffer underneath.
		return topAndBottom(new JScrollPane(b), new JScrollPane(new HexTextPane(dec.buffer)));
	}

	/**
	 * Returns null for any protocol other than 2 and for any unlisted type; the 0x4xx and 0x5xx
	 * ranges reuse the channel_* names for their first five codes, so the name alone does not tell
	 * the two ranges apart.
	 */
	public static String interpretMessageType(int protocol, int messageType) {
		switch(protocol) {
		case 0x2:
			switch(messageType) {
			case 0x401: return "channel_setup";
			case 0x402: return "channel_test";
			case 0x403: return "channel_status";
			case 0x404: return "channel_close";
			case 0x405: return "channel_error";
			case 0x406: return "scg_provision";
			case 0x408: return "scg_test";
			case 0x409: return "scg_status";
			case 0x40a: return "scg_error";
			case 0x40b: return "scg_list_request";
			case 0x40c: return "scg_list_response";
			case 0x501: return "channel_setup";
			case 0x502: return "channel_test";
			case 0x503: return "channel_status";
			case 0x504: return "channel_close";
			case 0x505: return "channel_error";
			case 0x506: return "entitlement_request";
			case 0x507: return "entitlement_response";
			case 0x508: return "entitlement_error";
			}
			// Reached when the inner switch matched nothing, so protocol 2 with an unknown type
			// also falls through to null.
			break;
		}
		return null;
	}

	@Override
	public String treeLabel() {
		// Index 3 gives "#3 channel_setup" when the type is known, or "#3 0x7ff" for an unknown
		// type 0x7ff.
		String interp = interpretMessageType(dec.getProtocolVersion(), dec.getMessageType());
		if (null == interp) {
			String mt = "0x" + Integer.toHexString(dec.getMessageType());
			return "#" + index + " " + mt;
		}
		return "#" + index + " " + interp;
	}

	public static class ParameterTypeExplainer implements TableToys.Explainer<Object> {
		protected int protocolVersion;
		protected int messageType;

		public ParameterTypeExplainer(int protocolVersion, int messageType) {
			this.protocolVersion = protocolVersion;
			this.messageType = messageType;
		}

		@Override
		public String explain(Object in) {
			// A null cell stays null and a non-Integer cell is shown as its toString; an Integer
			// with a known name is shown in decimal followed by the name, so type 0x7000 under
			// message 0x401 reads "28672 error_status".
			if (null == in) { return null; }
			if (!(in instanceof Integer)) { return in.toString(); }
			Integer pType = (Integer)in;
			String interp = ParameterPacket.interpretParameterType(protocolVersion, messageType, pType);
			if (null == interp) {
				return in.toString();
			}
			return in + " " + interp;
		}
	}
}
