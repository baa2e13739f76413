/*
 * A Swing panel where the user types program marker positions, plus a menu action that writes a
 * marked copy of the source stream. The menu item opens a save chooser, then runs the write on a
 * new thread while a small status window is shown. saveAvailsToFile wraps the stream with head and
 * tail markers, places SCTE 35 splices from the player's edit list, places the typed program
 * markers, and finishes the copy. getMarkerPositions turns the typed tokens into boundaries, using
 * iParams to convert timecodes.
 */
package com.evtario.jmftoy.scte35;

import com.evtario.jmftoy.AvailPlayer;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ExceptionPanel;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.FileCopyByteSequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.seeker.AvailEdit;
import com.evtario.jmftoy.seeker.EditList;
import com.evtario.jmftoy.seeker.MPEGFrameFactory;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** Editor for the positions of BigBand program markers, and writer of the marked stream.
 */
public class BigBandKludgeGUI extends JPanel {
   
    JTextArea textArea;
    
    private static final String HELP_TEXT = "List of positions for BigBand kludge markers.  hh:mm:ss:ff separated by whitespace.  Prepend \"S\" for a start marker and \"E\" for an end marker.  No prefix means both will be placed";

    /**
     * Supplies the first PTS, frame rate, drop-frame flag and base frame number used to turn typed
     * timecodes into timestamps.
     */
    MPEGFrameFactory.InterpolationParams iParams;
    
    public BigBandKludgeGUI(MPEGFrameFactory.InterpolationParams iParams) {
        super(new BorderLayout());
        add(new JLabel(HELP_TEXT), BorderLayout.NORTH);
        textArea = new JTextArea();
        add(textArea, BorderLayout.CENTER);
        this.iParams = iParams;
    }
    
    public void addToMenuBar(MenuBar menuBar, final AvailPlayer browser, final File srcMPEG) {
        Menu m = new Menu("bigband");
        MenuItem write = new MenuItem("write SCTE35 + kludge");
        write.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    saveAvailsToFileChooser(browser, srcMPEG);
                } catch (Exception e1) {
                    ExceptionPanel p = ExceptionPanel.jigger("failed while marking");
                    p.addException(e1);
                    p.popUp();
                }
            }
        });
        
        m.add(write);
        menuBar.add(m);
    }
    
    protected File rememberedAvailsFile = null;
    protected File rememberedDirectory = null;
    
    public void saveAvailsToFileChooser(final AvailPlayer browser, final File srcMPEG) throws IOException, ParseException {
        final JFileChooser fc = new JFileChooser(rememberedAvailsFile);
        fc.setMultiSelectionEnabled(false);
        // The suggested file name is the standard output name for the source.
        fc.setSelectedFile(Util.outputFilenameFor(srcMPEG));        
        if (JFileChooser.APPROVE_OPTION == fc.showSaveDialog(this)) {
            // The copy runs off the event thread so the interface keeps responding; the edit list
            // is read when that thread starts.
            Runnable r = new Runnable() {
                public void run() {
                    guiSaveAvailsToFile(srcMPEG, fc.getSelectedFile(), browser.getEditList());
                }
            };
            Thread t = new Thread(r, "write SCTE35 markers");
            t.start();
        }
        // Updated even when the dialog is cancelled.
        rememberedDirectory = fc.getCurrentDirectory();
    }
    
    private void guiSaveAvailsToFile(final File srcMPEG, File dst, EditList editList) {
        JFrame fr = new JFrame("write SCTE35");
        String msg = "writing SCTE 35 markers to "+dst;
        JTextArea ta = new JTextArea(msg, 4, 35);
        ta.setLineWrap(true);
        fr.getContentPane().add(new JScrollPane(ta));
        fr.pack();
        fr.setVisible(true);
        try {
            saveAvailsToFile(srcMPEG, dst, editList);
        } catch(Exception e) {
            ExceptionPanel p = ExceptionPanel.jigger("writing SCTE 35 markers");
            p.addException(e);
            p.popUp();
            return;
        } finally {
            fr.setVisible(false);
            fr.dispose();
        }
        
    }   
    
    public void saveAvailsToFile(File src, File dst, EditList editList) throws IOException, ParseException {
        List<BigBandKludge.ProgramBoundary> positions = getMarkerPositions();
        
        RandomAccessFile raf = new RandomAccessFile(src, "r");
        try {
            FileByteSequence fbs = new FileByteSequence(raf, src.toString());
            int firstUPID;
            if (!positions.isEmpty()) {
                // The head ProgramStart takes the id just before the first typed boundary. With
                // the default cursor of 1, this gives 0.
                firstUPID = positions.get(0).uniqueProgramId -1;
            } else {
                // With no typed positions, the head id comes from the first avail in the edit
                // list.
                firstUPID = TimelySCTE35Nulljacker.UPIDforAvail(editList.get(0));
            }
            ByteSequence workspace = BigBandKludge.wrapWithMarkers(fbs, firstUPID);
            FileCopyByteSequence copy = new FileCopyByteSequence(workspace, dst);
            copy.popUpProgressBar(new Dimension(200, 30));
            
            TransportPacketBag bag = new TransportPacketBag(copy);
            boolean autoReturn = true;
            // Splices are placed with auto return here, while the command-line path in
            // BigBandKludge passes false.
            PMTAddSCTE35.placeSCTE35Splices(bag, editList.edits, autoReturn);

            BigBandKludge.placeProgramMarkers(bag, positions);
        
            copy.finishCopy();
        } finally {
            // The source file is closed whether or not the copy succeeded.
            raf.close();
        }
    }
    
    
    /**
     * Parses whitespace-separated tokens. "upid=N" sets the next id. "S" plus a timecode makes
     * START with the current id and keeps it. "E" makes END and then advances the id. A bare
     * timecode makes BOTH and then advances. For example, "upid=5 S00:00:10:00 E00:01:00:00
     * 00:02:00:00" gives START 5, END 5 and BOTH 6.
     */
    public List<BigBandKludge.ProgramBoundary> getMarkerPositions() throws ParseException {
        ArrayList<BigBandKludge.ProgramBoundary> rval = new ArrayList<BigBandKludge.ProgramBoundary>();
        String cmds[] = textArea.getText().trim().split("\\s+");
        int upid_cursor = 1;
        for (String cmd : cmds) {
            // Blank text trims and splits to a single empty token, which is skipped, giving an
            // empty list.
            if ("".equals(cmd))
                continue;
            
            if (cmd.startsWith("upid=")) {
                // A malformed number throws NumberFormatException, not ParseException.
                upid_cursor = Integer.parseInt(cmd.substring(5));
                continue;
            } else {
                final int upid = upid_cursor;
                
                String timecode;
                BigBandKludge.BoundaryType type;
                if (cmd.startsWith("S")) {
                    timecode = cmd.substring(1);
                    type = BigBandKludge.BoundaryType.START;
                } else if (cmd.startsWith("E")) {
                    timecode = cmd.substring(1);
                    type = BigBandKludge.BoundaryType.END;
                    upid_cursor ++;
                } else {
                    timecode = cmd;
                    type = BigBandKludge.BoundaryType.BOTH;
                    upid_cursor ++;
                }
                // The timecode is converted to a PCR offset from the stream's first PTS.
                TimeStamp t = iParams.firstPTS.plus( AvailEdit.pcrs(timecode, iParams.fps, iParams.isDropFrame(), iParams.baseFrameNumber()) );
                rval.add(new BigBandKludge.ProgramBoundary(t, upid, "eggs".getBytes(), type ));
            }
        }
        return rval;
    }

    
}
