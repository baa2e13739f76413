/*
 * Shows one DSM-CC message as a tree node. The header is decoded first and added as the first
 * child. Its message id then picks a body parser for the payload bytes that follow, and any unused
 * payload bytes or a parse failure become extra child nodes. The node's own buffer is finally cut
 * to the header plus the declared payload length.
 */
package com.evtario.jmftoy.pi.dsmcc;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.BogusPacket;
import com.evtario.jmftoy.pi.ExceptionNode;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.tree.TreeNode;

public class DSMCCMessage 
	extends ParentPacketInterpreter
	implements PacketInterpreter.Numbered
{
	public static final String DESCRIPTION="DSMCC message"; 
	
	protected DSMCCMessageHeader hdr;
	public PacketInterpreter body;
	protected ByteSequence buffer;
	/**
	 * A position number supplied by the caller and returned through getIndex.
	 */
	public final long index;
	
	public DSMCCMessage(TreeNode parent,ByteSequence buffer,long index)
		throws DecodeException
	{
		super(parent);
		this.index=index;
		
		children=new ArrayList<TreeNode>();
		
		hdr=new DSMCCMessageHeader(null,buffer);
		children.add(hdr);
		// The header length marks where the body starts.
		long hdrLength=hdr.getLength();
		// The body is parsed only if at least one byte follows the header; otherwise body is left
		// null.
		if(buffer.hasByteAt(hdrLength)) {
			try {
				// The body sees only payloadLength bytes after the header, so it cannot read into
				// whatever follows this message.
				Subsequence msgBuffer=new Subsequence (buffer,hdrLength,hdr.dec.payloadLength());
				body=DSMCCMessageHeader.parseMessageBody(hdr.dec.getMessageId(),msgBuffer,null);
				children.add(body);
				// A body shorter than the payload leaves bytes over, and they are shown as a
				// garbage node starting right after the body.
				if(msgBuffer.hasByteAt(body.getLength())) {
					children.add(new BogusPacket("garbage after body",this
							,new ShiftedSequence(msgBuffer,body.getLength())
							,children.size())
							);
				}
			}
			catch (Exception e) {
				body=null;
				// Any failure clears body and adds an error node covering everything after the
				// header. The header child stays.
				children.add(new ExceptionNode(this,-1,e,new ShiftedSequence(buffer,hdrLength)));
			}
		}
		else
			body=null;
		// The length comes from the header, not from what was parsed. For a 12-byte header
		// declaring 30 payload bytes the node spans 42 bytes, even if the body failed.
		long newLength=hdrLength+hdr.dec.payloadLength();
		this.buffer=buffer.shrunk(newLength);
	}

	public long getLength() {
		return buffer.getLength();
	}

	public Component getReadout() 
	{
		StringBuffer msg=new StringBuffer();
		msg.append(DESCRIPTION+"\n===\n");
		msg.append(hdr.baseReport());
		return scrolledTextWithHex(msg,buffer);
	}

	public String treeLabel() {
		// The label adds the message name, which is worked out from the header's DSM-CC type and
		// message id.
		return DESCRIPTION+'.'+DSMCCMessageHeader.interpretMessageId(hdr.dec.getdsmccType(),hdr.dec.getMessageId());
	}
	
	public long getIndex() { return this.index; }

}
