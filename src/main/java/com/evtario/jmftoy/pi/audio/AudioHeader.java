/*
 * Leaf node that shows the fields of an MPEG audio frame header, decoded by AudioHeaderDecoder in
 * the constructor. shortReport gives layer, protection, bitrate and sampling frequency along with
 * their interpretations. getReadout places that between the remaining fields and a hex dump, and
 * AudioFrame.summary reuses it.
 */
package com.evtario.jmftoy.pi.audio;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.audio.AudioHeaderDecoder;
import com.evtario.jmftoy.pi.LeafPacketInterpreter;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class AudioHeader extends LeafPacketInterpreter {
	public AudioHeaderDecoder decoder;
	
	public AudioHeader(TreeNode parent, ByteSequence buffer) throws DecodeException {
		super(parent); 
		decoder=new AudioHeaderDecoder(buffer);
	}
	
	@Override
	public long getLength() {
		// The length is that of the header decoder's buffer, not of the whole frame.
		return getBuffer().getLength();
	}
	
	private ByteSequence getBuffer()
	{
		return decoder.getBuffer();
	}
	
	@Override
	public Component getReadout()
	{
		return scrolledTextWithHex("audio header\n===\n"+
				report(decoder, "ID")+
				shortReport()+
		report(decoder, "padding bit")+
		report(decoder, "private bit")+
		
		report(decoder, "mode")+
		report(decoder, "mode extension")+
		
		report(decoder, "copyright")+
		report(decoder, "original not copy")+
		
		report(decoder, "emphasis"), 

		getBuffer());
	}
	
	/**
	 * Each raw value is read once and passed both to the text and to the describe helpers. The
	 * bitrate description depends on the layer as well as the index.
	 */
	public String shortReport()
	{
		int layer=decoder.getLayer();
		int bitrateIndex=decoder.getBitrateIndex();
		int samplingFrequency=decoder.getSamplingFrequency();

		return
		"layer : "+layer+" means "+interpretLayer(layer)+'\n'+
		report(decoder, "protection bit")+
		report(decoder, "bitrate index")+"    "+AudioHeaderDecoder.describeBitRate(layer, bitrateIndex)+'\n'+
		"sampling frequency : "+samplingFrequency+" means "+AudioHeaderDecoder.describeSamplingFrequency(samplingFrequency)+'\n';
	}
	
	/**
	 * The code runs in reverse order: 1 maps to Layer III and 3 to Layer I. Zero and any other
	 * value give "reserved".
	 */
	public String interpretLayer(int layer){
		switch(layer)
    	{
    	case 1: return ("Layer III");
    	case 2: return ("Layer II");
    	case 3: return ("Layer I");
    	default: return ("reserved");
    	}		
	}

	@Override
	public String treeLabel() {
        return "audio header"; 
    }
	
}
