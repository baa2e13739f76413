/*
 * Shows an AC-3 audio descriptor as a tree node. A decoder is built over the descriptor bytes at
 * construction and may throw DecodeException there. The readout lists the fixed fields, then the
 * optional trailing fields only when the decoder reports them present, followed by a hex view of
 * the bytes.
 */
package com.evtario.jmftoy.pi.descriptors;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.descriptors.AC3AudioDescriptorDecoder;
import com.evtario.jmftoy.pi.HexDump;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class AC3AudioDescriptor extends ProgramDescriptor
{
	public AC3AudioDescriptorDecoder dec;
	
	public static final String DESCRIPTION = "AC-3 audio descriptor";
	
	public AC3AudioDescriptor(TreeNode parent, ByteSequence subBuffer) throws DecodeException
	{
		super(parent);
		this.dec = new AC3AudioDescriptorDecoder(subBuffer);
	}

	public ByteSequence getBuffer()
	{
		return this.dec.buffer;
	}

	public Component getReadout()
	{
		StringBuffer msg = new StringBuffer("AC-3 audio descriptor\n==\n" + this.basicReport(this.dec) + 
				this.report(this.dec, "sample rate code") + this.report(this.dec, "bsid")  + this.report(this.dec, "bit rate code") +
				this.report(this.dec, "surround mode") + this.report(this.dec, "bs mod") +
				this.report(this.dec, "num channels") + this.report(this.dec, "full svc") );
		
		// The optional fields nest: langcod2 and the third section are only checked once langcod
		// exists. Text and additional info are only checked inside the third section.
		if (this.dec.hasLangCod())
		{
			msg.append(this.report(this.dec, "langcod"));
			// langcod2 needs both the decoder's allowance and a channel-count value of 0.
			if (this.dec.canHasLangCod2() && this.dec.getNumChannels() == 0)
			{
				msg.append(this.report(this.dec, "langcod2"));
			}
			if (this.dec.hasThirdSection())
			{
				// A bsmod below 2 selects the main id field; any larger value selects the asvc
				// flags instead.
				if (this.dec.getBSMod() < 2)
				{
					msg.append(this.report(this.dec, "main id"));
				}
				else
				{
					msg.append(this.report(this.dec, "asvc flags"));
				}
				if (this.dec.hasText())
				{
					msg.append(this.report(this.dec, "text len"));
					msg.append(this.report(this.dec, "text code"));
					msg.append("text : \""+this.dec.getText()+"\"\n");
					// Additional info is shown only as hex, not as text.
					msg.append("additional info: " + HexDump.hexDump(this.dec.getAdditionalInfo()) + "\n");
				}
			}
		}
		return scrolledTextWithHex(msg, this.getBuffer());
	}

	public String treeLabel()
	{
		return DESCRIPTION;
	}

}
