/*
 * Represents one decoded message parameter as a leaf node whose readout shows its type and length
 * above a hex view of its bytes. The static lookups turn a parameter type code into a name. The
 * choice of table depends on protocol version and message type: protocol 2 with message types
 * 0x401–0x406 or 0x408–0x40c uses interpretEISSCSParameterType, and 0x501–0x508 uses
 * interpretVAMOESParameterType. GenericMessage.ParameterTypeExplainer is the caller that supplies
 * the message context.
 */
package com.evtario.jmftoy.pi.opencas;

import com.evtario.jmftoy.decoders.opencas.ParameterDecoder;
import com.evtario.jmftoy.pi.LeafPacketInterpreter;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class ParameterPacket extends LeafPacketInterpreter {
	public final ParameterDecoder dec;

	public ParameterPacket(TreeNode parent, ParameterDecoder decoder) {
		super(parent);
		this.dec = decoder;
	}

	@Override
	public long getLength() {
		// Length covers the parameter's whole buffer as held by its decoder.
		return dec.buffer.getLength();
	}

	public Component getReadout() {
		StringBuffer msg = new StringBuffer();
		msg.append("parameter\n===\n");
		msg.append(
				   report(dec, "parameter type")
				   +report(dec, "parameter length")
				   );
		return scrolledTextWithHex(msg.toString(), dec.buffer);
	}

	/**
	 * One code can mean different things in the two groups: parameter 0x0b is "activation_time"
	 * under message 0x401 but "smartcard_id" under 0x506. Message type 0x407, any other protocol,
	 * and any unlisted message type all give null.
	 */
	public static String interpretParameterType(int protocol, int messageType, int parameterType) {
		switch(protocol) {
		case 0x2:
			switch(messageType) {
			case 0x401:
			case 0x402:
			case 0x403:
			case 0x404:
			case 0x405:
			case 0x406:
			case 0x408:
			case 0x409:
			case 0x40a:
			case 0x40b:
			case 0x40c:
				return interpretEISSCSParameterType(parameterType);
			case 0x501:
			case 0x502:
			case 0x503:
			case 0x504:
			case 0x505:
			case 0x506:
			case 0x507:
			case 0x508:
				return interpretVAMOESParameterType(parameterType);
			}
			break;
		}
		return null;
	}

	/**
	 * Known codes are 0x01–0x16 plus 0x7000–0x7002; everything else returns null, which callers
	 * show as the bare number.
	 */
	public static String interpretEISSCSParameterType(int parameterType) {
		switch(parameterType) {
		case 0x01: return "EIS_channel_ID";
		case 0x02: return "program_number_flag";
		case 0x03: return "PID_flag";
		case 0x04: return "max_SCG";
		case 0x05: return "ECM_group";
		case 0x06: return "SCG_id";
		case 0x07: return "SCG_reference_id";
		case 0x08: return "super_CAS_ID";
		case 0x09: return "ECM_ID";
		case 0x0a: return "access_criteria";
		case 0x0b: return "activation_time";
		case 0x0c: return "activation_pending_flag";
		case 0x0d: return "elementary_PID";
		case 0x0e: return "program_number";
		case 0x0f: return "transport_stream_ID";
		case 0x10: return "scrambled_flag";
		case 0x11: return "ac_changed_flag";
		case 0x12: return "SCG_current_reference_id";
		case 0x13: return "SCG_pending_reference_id";
		case 0x14: return "min_AC_delay_start";
		case 0x15: return "cp_duration_config_mode";
		case 0x16: return "nominal_cp_duration";
		case 0x7000: return "error_status";
		case 0x7001: return "error_information";
		case 0x7002: return "error_description";
		}
		return null;
	}

	/**
	 * Known codes are 0x01–0x0e plus the same three 0x7000-range error codes used by the other
	 * table; any other code returns null.
	 */
	public static String interpretVAMOESParameterType(int parameterType) {
		switch(parameterType) {
		case 0x01: return "OES_channel_id";
		case 0x02: return "super_CAS_id";
		case 0x03: return "entitlement_return_flag";
		case 0x04: return "EMM_format";
		case 0x05: return "synchronous_delivery_mode";
		case 0x06: return "max_asynchronous_delivery_delay";
		case 0x07: return "max_smartcard_ids";
		case 0x08: return "transaction_id";
		case 0x09: return "CA_private_data";
		case 0x0a: return "entitlement_id";
		case 0x0b: return "smartcard_id";
		case 0x0c: return "expiration_date";
		case 0x0d: return "ECM_group";
		case 0x0e: return "EMM_data";
		case 0x7000: return "error_status";
		case 0x7001: return "error_information";
		case 0x7002: return "error_description";
		}
		return null;
	}

	@Override
	public String treeLabel() {
		// The label shows the raw type value from the decoder without a name lookup, because a
		// lone parameter node does not carry the message context needed to choose a table.
		return "parameter " + dec.getParameterType();
	}
}
