/*
 * Receives UDP datagrams carrying an MPEG transport stream, splits them into 188-byte packets,
 * decodes the program association table from PID 0 into a text report, and hands every other
 * packet to the per-program view. The Sniff button in ChannelPanel calls rebindSocket, which swaps
 * the shared socket under this panel's lock and wakes the receive loop that run executes on its
 * own thread. Closing the old socket ends a blocked receive, and the loop then carries on with the
 * new one. Packet handling and rebinding both synchronize on the panel, so the PAT state and
 * program views are never reset partway through a packet.
 */
package com.evtario.jmftoy.sniff;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ExceptionPanel;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.PASectionDecoder;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class SniffMulticast extends JPanel implements Runnable {
    /**
     * Replaced only in rebindSocket; read without the lock by the receive loop, which keeps its
     * own copy per receive.
     */
    DatagramSocket sock;
    JTextArea PATreport;
    TreeMap programAssociation = new TreeMap();
    PerProgram perProgram;
    protected ChannelPanel channel;

    public SniffMulticast(InetAddress addr, int port,
                          NetworkInterface iface) {
	super(new GridLayout(0, 1));
	// The callback runs on the Swing event thread when Sniff is pressed, so rebinding happens
	// there while run keeps receiving on its thread.
	channel = new ChannelPanel(addr.getHostAddress(), port, 
				       iface.getName(),
				       new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		rebindSocket();
	    }
	});
	add(channel);
	add(PATreport = new JTextArea(2, 30));
	add(perProgram = new PerProgram());
	// If this first bind fails, sock stays null and run waits until a later Sniff succeeds.
	rebindSocket();
    }

    /**
     * On any failure the old socket is left open and still in use, and the error is shown in a
     * dialog.
     */
    private synchronized void rebindSocket() {
	try {
	    DatagramSocket old = this.sock;
	    // A bad port such as "abc" makes parseInt throw, which lands in the general catch below.
	    this.sock = channel.getSocket();
	    // Wakes the receive loop if it is waiting in snooze because no socket existed yet.
	    notifyAll();
	    if (old != null) {
		// Closing only after the new socket is assigned matters: the receive blocked on the old
		// socket fails, and the loop sees that sock has changed and continues instead of stopping.
		old.close();
	    }
	    String msg = "joined " + sock.getInetAddress() + " : " 
		+ sock.getPort();
	    if (sock instanceof MulticastSocket) {
		msg += "   / "  
		    + ((MulticastSocket) sock).getNetworkInterface().getName();
	    }
	    System.out.println(msg);
	    programAssociation = new TreeMap();
	    PATreport.setText("searching...");
	    // Program views built from the previous stream are dropped so a new PAT rebuilds them.
	    perProgram.forgetPrograms();
	} catch (BindException e) {
	    showError(e, "Bind exception (If you are not the superuser,"
		 + " you might not have permission to bind to port.)");
	} catch (Exception e) {
	    showError(e, "Bogus multicast parameters");
	}
    }

    /**
     * Runs until a receive on the current socket fails; that failure shows a dialog and ends the
     * loop for good.
     */
    public void run() {
        try {
            byte buf[] = new byte[65536];
            DatagramPacket pkt = new DatagramPacket(buf,buf.length);
            while (true) {
		// Only reachable when no bind has succeeded; wait in snooze needs this monitor, hence the
		// block.
		if (sock == null) {
		    synchronized (this) {
			snooze(10000);
		    }
		} else {
		    // The local copy lets the catch below tell a replaced socket from a real failure.
		    DatagramSocket s = sock;
		    try {
			s.receive(pkt);
		    } catch (SocketException e) {
			// A socket replaced by rebindSocket() ends only this receive.
			if (s == sock) {
			    throw e;
			}
			continue;
		    }
		    // Each datagram must hold a whole number of 188-byte transport packets.
		    if (0 != pkt.getLength() % 188) {
			System.out.println
			    ("Odd packet length : "+pkt.getLength()+"%"
			     + 188 + " = " 
			     + (pkt.getLength ( )%
				188) 
			     +" != 0");
			badPacket();
		    } else {
			try {
			    // A copy per datagram: the assemblers keep reading payload after the next receive.
			    chopAndParse(Arrays.copyOf(pkt.getData(),pkt.getLength()),pkt.getLength());
			} catch (IOException e) {
			    e.printStackTrace();
			}
		    }
		}
            }
        } catch (IOException e) {
	    showError(e, "Packet capture loop died.\n");
	}
    }

    private void snooze(int timeout) {
	try {
	    wait(timeout);
	} catch (InterruptedException e) {
	    e.printStackTrace();
	}
    }

    private void chopAndParse(byte buf[], int length) throws IOException {
	// Length is a multiple of 188 here, so each window is a complete packet; a bad packet is
	// reported and the rest are still parsed.
	for (int i = 0; i < length; i += 188) {
	    ByteSequence seq = new ByteArraySequence(buf, i, 188);
	    try {
		handle(new MPEGTransportPacketDecoder(seq));
	    } catch (DecodeException e) {
		e.printStackTrace();
		badPacket();
	    }
	}
    }
    
    private synchronized void handle(MPEGTransportPacketDecoder pkt) 
	throws DecodeException, IOException {
	// PID 0 carries the program association table in MPEG-2 systems streams.
	if (pkt.getPID() == 0) {
	    ByteSequence payloadBuffer = pkt.getPayloadBuffer();
	    // skip garbage at begining of payload
	    int pointerField = payloadBuffer.getUnsignedByte(0L);
	    // The first payload byte counts filler bytes before the section, so a pointer of 3 puts
	    // the section at offset 4.
	    int newOffset = 1 + pointerField;
	    ByteSequence subBuffer = new ShiftedSequence(payloadBuffer, newOffset);
	    PASectionDecoder pat = new PASectionDecoder(subBuffer);
	    PATreport.setText(reportAndMemorize(pat));
	} else if (perProgram.handle(pkt)) {
	    // Processed by PerPID handlers
	}
    }

    /**
     * Interpretation of a PAT record.
     */
    public static class PATPIDPlus {
	
	/**
	 * The PAT entry this record interprets.
	 */
	PASectionDecoder.PATPID pp;
	int compressed;
	Map pidHandlers = 
	    new TreeMap();
	
	public PATPIDPlus(int compressed, PASectionDecoder.PATPID pp) {
	    this.compressed = compressed;
	    this.pp = pp;
	}

	/**
	 * Carries over the PID handlers of an entry with the same program number in the map, which
	 * must be keyed by Integer, so a repeated PAT keeps existing handlers.
	 */
	public void scavenge(Map programAssociation) {
	    PATPIDPlus old = (PATPIDPlus) programAssociation.get(new Integer(pp.getProgramNumber()));
	    if (old != null) {
		this.pidHandlers = old.pidHandlers;
	    }
	}
	
    }

    /**
     * The report lists entries in PAT order, but the updater receives them in the sorted order of
     * the set, with entries the set treats as equal added once; complete is called only after all
     * adds.
     */
    private String reportAndMemorize(PASectionDecoder pat) {
	StringBuffer rval = new StringBuffer();
	int n = pat.getPIDCount();
	TreeSet q = new TreeSet();
	for (int j = 0; j < n; ++j) {
	    PASectionDecoder.PATPID x = pat.getPID(j);
	    q.add(x);
	    rval.append("program " + x.getProgramNumber()
			+ " in PID " + x.getPID() + "\n");
	}
	PerProgram.Updater updater = perProgram.getUpdater();
	for (Iterator iter = q.iterator(); iter.hasNext(); ) {
	    PASectionDecoder.PATPID pp = (PASectionDecoder.PATPID) iter.next();
	    updater.add(pp);
	}
	updater.complete();
	return rval.toString();
    }

    private void badPacket() {

    }

    private void showError(Throwable e, String message) {
	// The dialog body is the message followed by the full stack trace text.
	String longMessage = message + "\n" + ExceptionPanel.stringStackTrace(e);
	JOptionPane.showMessageDialog(this, longMessage, "blam",
				      JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Arguments are group or local address, port, and interface name; the interface must exist,
     * since the constructor reads its name.
     */
    public static void main(String argv[]) throws IOException, UnknownHostException {
	InetAddress addr = InetAddress.getByName(argv[0]);
	int port = Integer.parseInt(argv[1]);
	NetworkInterface iface = NetworkInterface.getByName(argv[2]);
	JFrame fr = new JFrame("MPEG sniffer");
	SniffMulticast x = new SniffMulticast(addr, port, iface);
	Thread t = new Thread(x, "packet loop");
        // The receive thread starts before the frame is shown; report updates may arrive while it
        // is still being laid out.
        t.start();
	fr.getContentPane().add(x);
	fr.pack();
	fr.setVisible(true);
    }

    public static MulticastSocket createMulticastSocket(InetAddress addr,
						  int port,
						  NetworkInterface iface) throws IOException {
	// The socket binds the port on all local addresses, then joins the group through the chosen
	// interface.
	MulticastSocket sock = new MulticastSocket(port);
	sock.joinGroup(new InetSocketAddress(addr, port), iface);
	return sock;
    }

    public static class ChannelPanel extends JPanel {
	public JTextField addr, port;
	JComboBox iface;
	
	public ChannelPanel(String startAddr, 
			    int startPort,
			    String startInterface, 
			    ActionListener callback) {
	    // Each row puts a right-aligned label and its field side by side; the button row spans
	    // both columns.
	    super(new GridBagLayout());
	    GridBagConstraints gbc = new GridBagConstraints();
	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    gbc.weightx = 1.0;
	    gbc.gridy = 0;
	    add(new JLabel("address", JLabel.RIGHT), gbc);
	    add(addr = new JTextField(startAddr, 20), gbc);
	    gbc.gridy++;
	    add(new JLabel("port", JLabel.RIGHT), gbc);
	    add(port = new JTextField(""+startPort, 20), gbc);
	    gbc.gridy++;
	    
	    add(new JLabel("interface", JLabel.RIGHT), gbc);
	    Vector v = new Vector();
	    try {
		// If listing interfaces fails, the combo starts empty but stays editable.
		for (Enumeration en = NetworkInterface.getNetworkInterfaces();
		     en.hasMoreElements(); ) {
		    NetworkInterface iface = (NetworkInterface) en.nextElement();
		    v.add(iface.getName());
		}
	    } catch (SocketException e) {
		e.printStackTrace();
	    }
	    add(iface = new JComboBox(v), gbc);
	    // Editable so an interface name not in the list can be typed in.
	    iface.setEditable(true);
	    iface.setSelectedItem(startInterface);
	    gbc.gridy++;
	    JPanel buttons = new JPanel(new FlowLayout());
	    gbc.gridwidth = 2;
	    add(buttons, gbc);
	    JButton sniff = new JButton("Sniff");
	    sniff.addActionListener(callback);
	    buttons.add(sniff);
	}

	public DatagramSocket getSocket() throws IOException, UnknownHostException {
	    InetAddress addr = InetAddress.getByName(this.addr.getText());
	    int p = Integer.parseInt(port.getText());

	    // Multicast addresses get a group membership; any other address is bound locally as a
	    // plain datagram socket.
	    if (addr.isMulticastAddress()) {
		return SniffMulticast.createMulticastSocket(addr, p,
							    NetworkInterface.getByName((String) iface.getSelectedItem()));
	    } else {
		return new DatagramSocket(p, addr);
	    }
	}
    }
}
