/*
 * Prepends a chosen number of copies of one fixed 188-byte packet to the start of files, either
 * from a Swing panel or from the command line. Both paths end in prepend, which writes the packets
 * and then the whole original to a separate output file. It then swaps names so the result takes
 * the original path and the original stays beside it with an ".old" suffix. The panel ties a count
 * spinner and a multi-select file chooser to that routine, puts each chosen path at the front of
 * the remembered-file history, and sends result lines to a text area and failures to an exception
 * panel.
 */
package com.evtario.jmftoy.repair;

import com.evtario.jmftoy.ExceptionPanel;
import com.evtario.jmftoy.JTextAreaWritable;
import com.evtario.jmftoy.ManyTool;
import com.evtario.jmftoy.Util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

public class PrependNULLs
    extends JPanel
{
    /**
     * Shared packet image, filled once by the static block and written out verbatim by prepend;
     * RepackAudio also copies it over the transport slots it vacates.
     */
    public static final byte[] NULLPacket = new byte[188];

    static
    {
        NULLPacket[0] = (byte) 0x47;
        NULLPacket[1] = (byte) 0x1f;
        NULLPacket[2] = (byte) 0xff;
        NULLPacket[3] = (byte) 0x10;
        // A new Java byte array already holds zeros, so this fill of bytes 4..187 changes no
        // value.
        Arrays.fill(NULLPacket, 4, NULLPacket.length, (byte) 0);
    }
    
    // initialized by ctor
    private JSpinner countSpinner;
    private JFileChooser fileChooser;

    /**
     * Created with the instance; every failure from the chooser is added to this one panel.
     */
    private ExceptionPanel exceptionPanel = ExceptionPanel.jigger("Doh!");
    
    /**
     * Assigned at the end of the constructor, once the text area exists; the chooser listener
     * reads it only when a selection is approved, which is after construction.
     */
    private PrintWriter log;

    private PrependNULLs()
    {
        super(new BorderLayout());

        JPanel bottom = new JPanel(new FlowLayout());
        bottom.add(new JLabel("[prepend NULL packet] Count"));
        countSpinner = new JSpinner();
        // Default count of 40, the same as the command-line default in main.
        countSpinner.setValue(40);
        bottom.add(countSpinner);
        this.add(bottom,
                 BorderLayout.NORTH);

        fileChooser = new JFileChooser();
        // Several files can be picked, and all of them are processed in one approval.
        fileChooser.setMultiSelectionEnabled(true);
        {
            Collection<String> x = 
                ManyTool.rememberedFilenames();
            // Preselects the first remembered path, if there is one, so the chooser opens at the
            // last file handled.
            if (!x.isEmpty())
                {
                    fileChooser.setSelectedFile(new File(x.iterator().next()));
                }
        }
        fileChooser.setApproveButtonText("Prepend");
        fileChooser.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    // Cancel and any other chooser command are ignored; only the approve button,
                    // relabelled Prepend, starts the work.
                    if (!JFileChooser.APPROVE_SELECTION.equals(evt.getActionCommand()))
                        {
                            return;
                        }
                    // The spinner's default number model holds Integers, hence the cast; the count
                    // is read once for all selected files.
                    int count = (Integer) countSpinner.getValue();
                    File[] fs = fileChooser.getSelectedFiles();
                    for(File file : fs)
                        {
                            // Each file has its own try, so a failure is shown and the remaining
                            // files are still processed; the history is updated before the
                            // attempt, so a failing file is still remembered.
                            try
                                {
                                    tweakHistory(file);
                                    prepend(count,
                                            file,
                                            log);
                                }
                            catch (Exception e)
                                {
                                    exceptionPanel.addException(e);
                                    exceptionPanel.popUp();
                                }
                        }
                }
            });
        this.add(fileChooser,
                 BorderLayout.CENTER);

        JTextAreaWritable taw = new JTextAreaWritable(8, 50);
        this.add(taw,
                 BorderLayout.SOUTH);
        log = new PrintWriter(taw.getConduit());
    }

    /**
     * The first matching earlier entry is removed and the path is added at the front, so it
     * appears once at the head; the whole list is then stored under this class.
     */
    private static void tweakHistory(File file)
    {
        LinkedList<String> history = 
            new LinkedList<String>
            (ManyTool.rememberedFilenames());

        history.remove(file.toString());
        history.addFirst(file.toString());
        ManyTool.rememberChoice(PrependNULLs.class,
                                history);
    }

    /**
     * With no arguments the panel opens; otherwise the arguments are file names, except that with
     * two or more the first must be an integer count. For example "30 a.ts b.ts" prepends 30
     * packets to each file, while "a.ts" alone uses 40.
     */
    public static void main(String[] argv)
    {
        try
            {
                if (argv.length < 1)
                    {
                        final JFrame fr = new JFrame("prepend NULLs");
                        fr.getContentPane().add(new PrependNULLs());
                        fr.pack();
                        fr.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                        fr.setVisible(true);
                    }
                else
                    {
                        int nullCount = 40;
                        List<String> files;
                        if (argv.length < 2)
                            {
                                files = Arrays.asList(argv);
                            }
                        else
                            {
                                nullCount = Integer.parseInt(argv[0]);
                                files = Arrays.asList(argv).subList(1, argv.length);
                            }

                        PrintWriter log = new PrintWriter(System.out);
                        for(String fname : files)
                            {
                                prepend(nullCount,
                                        new File(fname),
                                        log);
                            }
                        // Closing the PrintWriter also closes the System.out stream it wraps.
                        log.close();
                    }
            }
        catch (IOException e)
            {
                // In command-line mode an I/O failure is also shown in a pop-up panel, and the
                // loop stops at the first failing file.
                ExceptionPanel p = ExceptionPanel.jigger("Doh!");
                p.addException(e);
                p.popUp();
            }
    }

    /**
     * Requires that the name from Util.outputFilenameFor does not exist yet. The default of 40
     * packets adds 40 * 188 = 7520 bytes before the copied original, and a count of zero or less
     * writes a plain copy. If a rename fails, the exception leaves the files as far as that step
     * got: the new data under the output name and, after the first rename, the original only under
     * ".old".
     */
    private static void prepend(int nullCount,
                                File file,
                                PrintWriter log)
        throws IOException
    {
        FileInputStream istr = new FileInputStream(file);

        File newFile = Util.outputFilenameFor(file);
        if (newFile.exists())
                {
                    throw new IOException
                        ("File "+newFile+" already exists");
                }

        FileOutputStream ostr = new FileOutputStream(newFile);

        for(int i=0; i<nullCount; i++)
            {
                ostr.write(NULLPacket);
            }

        copy(istr, ostr, 0x10000);
        
        // Both streams are closed before the renames, so neither file is still open when its name
        // changes.
        ostr.close();
        istr.close();

        if (!file.renameTo(new File(file+".old")))
                {
                    throw new IOException
                        ("failed to rename "
                         +file
                         +" to "
                         +(file+".old"));
                }

        if (!newFile.renameTo(file))
                {
                    throw new IOException
                        ("failed to rename "
                         +newFile
                         +" to "
                         +file);
                }

        // Flushed so the line appears at once in the panel's text area or on standard output.
        log.println(nullCount+" NULL packets prepended to "+file);
        log.flush();
    }

    /**
     * Copies until end of stream, writing exactly the count each read returns; neither stream is
     * closed here, because the caller owns both.
     */
    public static void copy(InputStream input,
                            OutputStream output, 
                            int bufferSize)
        throws IOException
    {
        byte[] buffer = new byte[bufferSize];
        int n;
        while ((n = input.read(buffer)) != -1)
            {
                output.write(buffer, 0, n);
            }
    }
}
