/*
 * Parent node for an MPEG audio stream, scanned on a background LazyPacketTreeBuilder thread. A
 * per-packet callback counts AudioFrame results as good and everything else as bad. It also
 * appends each frame summary that differs from the one before it and rewrites the text area with
 * the counts. When the thread ends, stillScanning is cleared and the node is refreshed, so
 * treeLabel switches from "?" to the counts.
 */
package com.evtario.jmftoy.pi.audio;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.SwingThread;
import com.evtario.jmftoy.pi.LazyPacketTreeBuilder;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class AudioStream extends ParentPacketInterpreter {

	public AudioStream(TreeNode parent, ByteSequence buffer, DefaultTreeModel model) {
		super(parent);
		this.buffer=buffer;
		packets=new LazyAudioPacketList(this, buffer);
		children=new ArrayList<>();
		// The text area and scroll pane are built once and always returned by getReadout, so the
		// callback's updates show in place.
		readoutMessage=new JTextArea(10, 60);
		readoutBuffer=new StringBuffer();
		readoutMessage.setEditable(false);
		readoutMessage.setLineWrap(true);
		readoutMessage.setWrapStyleWord(true);
		readout=new JScrollPane(readoutMessage,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
		);
		oldReport=null;
		Thread t=new LazyPacketTreeBuilder<PacketInterpreter.Numbered>(this, packets, children, model,
				"scanning as MPEG audio")
		{
			@Override
			protected void perPacketCallback(PacketInterpreter.Numbered pi)
			{
				// The base callback runs first, before the counting and report updates.
				super.perPacketCallback(pi);
				if (pi instanceof  AudioFrame)
				{
					goodCount++;
					AudioFrame frame=(AudioFrame)pi;
					String newReport=frame.summary();
					// The first summary is added with no separator. Later ones are added only when
					// they change, each after a newline. Summaries A, A, B leave "A", a newline,
					// then "B".
					if (oldReport==null)
					{
						readoutBuffer.append(newReport);
					}
					else
					if (!newReport.equals(oldReport))
					{
						readoutBuffer.append('\n');
						readoutBuffer.append(newReport);
					}
					// oldReport is updated even when the summary is unchanged, so each frame is
					// compared with the one just before it.
					AudioStream.this.oldReport=newReport;
					readoutMessage.setText("MPEG audio stream\n==\n"+
							goodCount+" good packets\n"+
							badCount+" bad packets\n\n"+
							readoutBuffer);
				}
				else
					badCount++;
			}
			
			@Override
			public void run()
			{
				try{
					// The finally block clears stillScanning even if the scan throws, so the label
					// stops showing "?".
					super.run();
				} finally {
					stillScanning=false;
					// The tree is notified so it redraws this node's label with the final counts.
					SwingThread.nodeChanged(this.model, AudioStream.this);
				}
			}
		};
		t.start();
	}

	final protected ByteSequence buffer;

	LazyAudioPacketList packets;
	protected int goodCount=0;
	protected int badCount=0;
	
	@Override
	public Component getReadout() {
		return readout;
	}

	protected Component readout;

	@Override
	public long getLength() {
		return buffer.getLength();
	}


	protected boolean stillScanning=true;
	protected JTextArea readoutMessage;
	protected StringBuffer readoutBuffer;
	protected String oldReport;

	@Override
	public String treeLabel() {
		StringBuffer rval = new StringBuffer();
		rval.append("MPEG audio stream["); 
		// With 120 good and 3 bad packets the label reads "MPEG audio stream[120+3]". With no bad
		// packets it reads "MPEG audio stream[120]".
		if (stillScanning)
			rval.append("?");
		else
		{
			rval.append(goodCount);
			if (badCount>0)
				rval.append("+"+badCount);
		}
		rval.append("]");
		return rval.toString();
	}
}
