/*
 * Runs on its own thread, feeding each packet of a list to every registered
 * TransportStreamScanner, then calls each scanner's transportPostprocess once when the pass ends.
 * Callers register scanners with addCallback and then start the thread. Every packet goes to
 * processGarbage, and only MPEGTransportPacket instances also go to processTransportPacket, which
 * is handed this object. An optional progress window follows the pass, and deactivate lets another
 * thread end the pass early. The static chain helpers let a composite scanner pass the same calls
 * on to its own sub-scanners.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.analysis.TransportStreamScanner;

import java.awt.Frame;
import java.awt.HeadlessException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

/**
 * This class/thread runs in the background, going over all the
 * packets it is given. They feed into each of the many
 * things that want to see those packets.
 */

public class ScanTransportPackets
	extends Thread
{

	public ScanTransportPackets(List<? extends PacketInterpreter> packetList) {
		// Always asks for the progress window.
		this(packetList, true);
	}

	public ScanTransportPackets(List<? extends PacketInterpreter> packetList, boolean showProgress) {
		super("scan transport packets");
		this.packetList = packetList;
		// In a headless environment the JFrame constructor throws before progress is assigned, so
		// progress stays null and run skips every progress update and the dispose.
		if (showProgress) {
			try {
				JFrame f = new JFrame(Messages.getString("ScanTransportPackets.0"));
				// 0 to 1000 is only the bar's scale: progressValue maps the packet count onto it,
				// so updates come in steps of one thousandth.
				progress = new JProgressBar(0, 1000);
				f.getContentPane().add(progress);
				f.pack();
				f.setVisible(true);
			} catch (HeadlessException e) {
				e.printStackTrace();
			}
		}
	}

	public void addCallback(TransportStreamScanner tss) {
		// Scanners are called in the order they were added.
		callbacks.add(tss);
	}

	public void run() {
		try {
			scanPackets();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Postprocessing runs even when scanning threw or was deactivated, so scanners always get
		// a chance to finish their state.
		callPostprocess();
		
		if (progress != null) {
			Frame f = JOptionPane.getFrameForComponent(progress);
			f.dispose();
		}
	}

	private void callPostprocess() {
		for (Iterator iter = callbacks.iterator(); iter.hasNext();) {
			TransportStreamScanner scanner = (TransportStreamScanner) iter.next();
			try {
				// Each scanner's failure is caught alone, so one bad scanner does not stop the
				// others from postprocessing.
				scanner.transportPostprocess();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	private void scanPackets()
	{
		long i = 0;
		for (PacketInterpreter pkt: packetList ) {
			// The flag is checked once per packet, so the packet in progress still reaches every
			// scanner before the loop stops.
			if (deactivated) {
				// means the job wanted us to stop.
				break;
			}
			// Iterate over a copy of the callbacks.
			ArrayList<TransportStreamScanner> copy = new ArrayList<TransportStreamScanner>(callbacks);
        	// Because a scanner is handed this object, it may call addCallback while it runs; the
        	// copy keeps that from disturbing this loop, and a scanner added this way first sees
        	// the next packet.
        	for (TransportStreamScanner scanner: copy) {
				try {
					// Garbage processing sees every packet, whatever its type.
					scanner.processGarbage(pkt);
					if (pkt instanceof MPEGTransportPacket) {
						scanner.processTransportPacket((MPEGTransportPacket)pkt, this);
					}
				} catch (Exception e) {
					// A scanner that throws loses only this packet; the remaining scanners and
					// packets still run.
					e.printStackTrace();
				}
			}
			if (progress != null) {
				// With 5000 packets and a maximum of 1000, i=4 gives 0 and i=5 gives 1, so
				// setValue is called only when the scaled value changes.
				int oldPercent = progressValue(i);
				i = i+1;
				int newPercent = progressValue(i);
				if (oldPercent != newPercent) {
					progress.setValue(newPercent);
				}
			} else {
				// The counter still advances without a bar, which keeps i equal to the number of
				// packets handled.
				i = i+1;
			}
		}
	}

	/**
	 * Multiplying before dividing keeps the result exact in long arithmetic: for example
	 * 2500*1000/5000 = 500, half of the bar.
	 */
	private int progressValue(long i) {
		// The progress bar has max and min values. These don't have to be what the progress bar is measuring.
		// We multiply our fraction of progress in the underlying task, by the maximum value of the progress bar's measurement.
		return (int)(i*progress.getMaximum()/packetList.size());
	}


	/**
	 * Terminate computation, at the next convenient moment.
	 */
	public void deactivate()
	{
		// scanPackets reads this before each packet.
		deactivated = true;
	}

	/// FIELDS
	protected List<TransportStreamScanner> callbacks = new ArrayList<TransportStreamScanner>();
	JProgressBar progress = null;
	protected List<? extends PacketInterpreter> packetList;
	
	protected boolean deactivated = false;

    /**
     * Each element is called in turn, and its RuntimeException is printed and skipped so the later
     * elements still run.
     */
    public static <T extends TransportStreamScanner> void chainProcessTransportPacket(MPEGTransportPacket pkt, ScanTransportPackets scanner, T[] array) {
        for (TransportStreamScanner x: array) {
            try {
                x.processTransportPacket(pkt, scanner);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public static <T extends TransportStreamScanner> void chainProcessGarbage(PacketInterpreter pkt, T[] array) {
        for (TransportStreamScanner x: array) {
            try {
                x.processGarbage(pkt);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public static <T extends TransportStreamScanner> void chainTransportPostprocess(T[] array) {
        for (TransportStreamScanner x: array) {
            try {
                x.transportPostprocess();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public static <T extends TransportStreamScanner> void chainProcessTransportPacket(MPEGTransportPacket pkt, ScanTransportPackets scanner, Iterable<T> array) {
        for (TransportStreamScanner x: array) {
            try {
                x.processTransportPacket(pkt, scanner);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public static <T extends TransportStreamScanner> void chainProcessGarbage(PacketInterpreter pkt, Iterable<T> array) {
        for (TransportStreamScanner x: array) {
            try {
                x.processGarbage(pkt);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public static <T extends TransportStreamScanner> void chainTransportPostprocess(Iterable<T> array) {
        for (TransportStreamScanner x: array) {
            try {
                x.transportPostprocess();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
