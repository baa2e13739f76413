/*
 * Shows decoded pictures from an MPEGFrameEngine for a decode-time window that the caller can
 * replace at any time. setWindow stores the new bounds, raises the changed flag that chimpanzee
 * reports, runs the inherited stamp recomputation, and then asks the engine to precache that
 * range. main is a manual test: it opens a transport stream file, derives the window from seek and
 * play seconds, shows the component in a frame, and sets the window a few seconds later.
 */
package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.decoders.TimeStamp;

import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JFrame;

/** present a set of decoded picture frames for viewing, within a time window that can be changed.
 */
public class AdjustableTimeWindowPictures extends TimeWindowPictures {
	
    /**
     * Set to true by setWindow and never reset in this class, so chimpanzee reports true from the
     * first window change onward.
     */
    private boolean changedWindow = false;
    
    
    public AdjustableTimeWindowPictures(MPEGFrameEngine pSource,TimeWindowPictures.Listener listener) {
        super(pSource,listener,null);
    }
    
    /**
     * The new two-element array replaces the old bounds. The flag is set before
     * maybeRecomputeStamps runs, so any check of chimpanzee during that call already sees true.
     */
    public synchronized void setWindow(TimeStamp dtsEarly, TimeStamp dtsLate) {
        dtsBounds = new TimeStamp[] { dtsEarly, dtsLate };
        changedWindow = true;
        maybeRecomputeStamps();
        pSource.precache(dtsBounds[0], dtsBounds[1]);
    }
	
    protected boolean chimpanzee() {
        return changedWindow;
    }
    
    
    public static void main(String[] argv) throws IOException {
        String fname = argv[0];
        int pid = Integer.parseInt(argv[1]);
        int streamID = Integer.parseInt(argv[2]);
        float seekSeconds = Float.parseFloat(argv[3]);
        float playSeconds = Float.parseFloat(argv[4]);
        
        RandomAccessFile f = new RandomAccessFile(fname, "r");
        TransportPacketBag bag = new TransportPacketBag(new FileByteSequence(f, fname));
        MPEGFrameFactory.InterpolationParams iParams = new MPEGFrameFactory.InterpolationParams2(bag, pid, streamID);
        MPEGFrameEngine engine = new MPEGFrameEngine(MPEGFrameEngine.magicallyChooseParser(bag));
        
        // Seconds become 90 kHz ticks; for example, seekSeconds 2.5 gives 225000 ticks past the
        // stream's first DTS.
        TimeStamp dtsFirst = iParams.firstDTS.plus((long) (seekSeconds * 90000f));
        TimeStamp dtsLast = dtsFirst.plus((long) (playSeconds * 90000f));
        
        AdjustableTimeWindowPictures twp = new AdjustableTimeWindowPictures(engine, null);
        
        JFrame frame = new JFrame("test");
        frame.getContentPane().add(twp);
        frame.pack();
        frame.show();
        
        try { Thread.sleep(3000); } catch (InterruptedException e) {e.printStackTrace();}
        
        // Runs three seconds after the frame is shown, so the component starts out with no window
        // set.
        twp.setWindow(dtsFirst, dtsLast);
    }
	
}
