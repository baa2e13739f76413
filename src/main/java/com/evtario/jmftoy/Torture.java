/*
 * Opens the stream file named by the first argument, builds a frame engine and an edit list over
 * it, and shows them in an AvailPlayer window. It then loops forever, printing free and total
 * memory and elapsed time, asking the player for a random picture, and waiting for the frame
 * engine to go idle. `crawl` instead steps through the pictures one by one from the first DTS,
 * using a Ratchet to block until each picture's DTS is known. ExitTrapper is a SecurityManager
 * whose `checkExit` blocks the calling thread and whose other overrides pass each check to the
 * manager it was built with.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.seeker.AvailEdit;
import com.evtario.jmftoy.seeker.EditList;
import com.evtario.jmftoy.seeker.EditListWidget;
import com.evtario.jmftoy.seeker.MPEGFrameEngine;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.security.Permission;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.media.MediaLocator;
import javax.swing.JFrame;

/**
 * Stuff to make the code crash, for debugging.
 */
public class Torture {

    /**
     * The file path comes from argv[0], so running with no argument throws
     * ArrayIndexOutOfBoundsException here.
     */
    public static void main(String [] argv)
        throws IOException, ParseException
    {
        String fname = argv[0];
        frobToDeath(fname);
    }

    /**
     * Does the torrrrrture.
     */
    private static void
    frobToDeath(String fname)
        throws ParseException, IOException
    {
        // The file is opened read-only, and this one RandomAccessFile both backs the byte sequence
        // and supplies the file length given to the player below.
        RandomAccessFile raf = new RandomAccessFile(fname, "r");
        FileByteSequence fbs = new FileByteSequence(raf, fname);
        JFrame fr = new JFrame(Messages.getString("Torture.2")); //$NON-NLS-1$
        fr.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // The chosen parser depends on the packet bag, and the engine's iparams then feed both the
        // edit-list parse and the ad unit below, so the engine must exist before either.
        TransportPacketBag bag = new TransportPacketBag(fbs);
        MPEGFrameEngine frameEngine =
            new MPEGFrameEngine(MPEGFrameEngine.magicallyChooseParser(bag));
        // A fixed edit-list string is parsed against the engine's parameters, so the same edits
        // are used on every run.
        EditList editList =
            AvailPlayer.parseRhino(frameEngine.iparams,
                                   "0,1:20:0,0,0 | " //$NON-NLS-1$
                                   + "0,3:30:0,4:0:0,0", //$NON-NLS-1$
                                   false,
                                   AvailEdit.defaultAdReplaceability(),
                                   AvailEdit.defaultAdUnit());
        MediaLocator mediaLocator;
        // The player also gets the same file as a MediaLocator built from its URL.
        mediaLocator = new MediaLocator(new File(fname).toURL());
        AvailPlayer browser = new AvailPlayer(frameEngine,
                                                     raf.length(),
                                                     editList,
                                                     mediaLocator,
                                                     AvailEdit.adReplaceabilityValues(),
                                                     new EditListWidget.RegularAdUnitForTime(5.0,5.0,
                                                                                             frameEngine.iparams));

        // `pack` sizes the frame to the player's preferred size before the frame is shown.
        fr.getContentPane().add(browser);
        fr.pack();
        fr.setVisible(true);
        Runtime runtime = Runtime.getRuntime();
        // Byte counts are divided by M using integer division, so 3,500,000 free bytes prints as
        // 3M.
        final int M = 1024 * 1024; // meg
        long start = System.currentTimeMillis();
        // Only one fractional digit is kept, so 12,345 ms elapsed prints as 12.3s, with a
        // locale-dependent decimal separator.
        NumberFormat nf1 = NumberFormat.getNumberInstance();
        nf1.setMaximumFractionDigits(1);
        // The loop has no exit condition and runs until the process is stopped or the code throws.
        while (true) {
            double elapsed = (System.currentTimeMillis() - start) / 1000.0;
            System.out.println("  poke " //$NON-NLS-1$
                               + runtime.freeMemory() / M + "M f / " //$NON-NLS-1$
                               + runtime.totalMemory() / M + "M ; " //$NON-NLS-1$
                               + nf1.format(elapsed) + "s"); //$NON-NLS-1$
            browser.debug_randomPicture();
            // `count` is never reset by a busy poll, so the idle polls need not be consecutive.
            // Leaving the loop takes four idle polls, so each round lasts at least eight seconds.
            int count = 0;
            do {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                    // An interrupt is only printed, and polling carries on with the next idle
                    // check.
                    ex.printStackTrace();
                }
                // Check every two seconds; move on once the frame engine
                // has been seen idle more than three times.
                if (!frameEngine.hasWork()) {
                    count++;
                }
            } while (count <= 3);
        }
    }

    /**
     * Walks the pictures forward from the one nearest the first DTS, printing each picture's DTS,
     * until the sequence stops advancing. It then prints the first DTS, the DTS reached and the
     * last DTS side by side.
     */
    private static void
    crawl(String fname)
        throws IOException
    {
        RandomAccessFile raf = new RandomAccessFile(fname, "r");
        ByteSequence fbs = new FileByteSequence(raf, fname);
        JFrame f = new JFrame(Messages.getString("Torture.11")); //$NON-NLS-1$
        f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        TransportPacketBag bag = new TransportPacketBag(fbs);
        MPEGFrameEngine frameEngine =
            new MPEGFrameEngine(MPEGFrameEngine.magicallyChooseParser(bag));
        MPEGFrameEngine.MPEGImageSource x =
            frameEngine.getPictureNear(frameEngine.iparams.firstDTS);

        // One Ratchet serves as the listener for every picture in the walk.
        Ratchet ratchet = new Ratchet();

        while (true) {
            // This blocks until x reports its DTS or the listener gets a callback, so the DTS
            // printed below has been waited for.
            ratchet.ratchet(x);
            MPEGFrameEngine.MPEGImageSource y = x.next();
            // The walk stops when `next()` returns x itself or a picture with an equal PTS. A null
            // PTS on either side never counts as equal.
            if (y == x
                || (y.PTS != null && x.PTS != null
                    && y.PTS.equals(x.PTS))) {
                break;
            } else {
                System.out.println(x.getDTS(null));
            }
            x = y;
            try {
                // There is a 10 ms pause between steps.
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        System.out.println(frameEngine.iparams.firstDTS + " " + x.getDTS(null) + " " + frameEngine.iparams.lastDTS); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * Blocks until the given picture's DTS is known.
     */
    public static class
    Ratchet
        implements MPEGFrameEngine.DTSListener
    {
        /**
         * `stuck` is set to true again before each wait, so a callback from an earlier picture
         * cannot release a later wait.
         */
        private boolean stuck = true;

        /**
         * Any callback releases the waiting `ratchet`, whatever source it reports. The method is
         * synchronized because `notifyAll` needs the monitor that `ratchet` gives up while it
         * waits.
         */
        public synchronized void gotPTS(MPEGFrameEngine.MPEGImageSource src)
        {
            stuck = false;
            notifyAll();
        }

        /**
         * A null from `getDTS(this)` means the DTS is not yet known. The timed `wait` releases the
         * monitor so `gotPTS` can run, and stuck is checked again at least once a second. An
         * interrupt does not end the wait.
         */
        public synchronized void ratchet(MPEGFrameEngine.MPEGImageSource x)
        {
            if (null == x.getDTS(this)) {
                stuck = true;
                while (stuck) {
                    try {
                        wait(1000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * A SecurityManager that blocks calls to exit and hands every other check it overrides to the
     * previous manager.
     */
    private static class ExitTrapper extends SecurityManager {
        SecurityManager former;

        public ExitTrapper(SecurityManager former) {
            super();
            this.former = former;
        }
        /**
         * This never returns, so the thread that called exit stays blocked here and prints a stack
         * trace with the status once an hour.
         */
        public void checkExit(int status) {
            while (true) {
                new Exception("Somebody tried to exit(" + status + ")") //$NON-NLS-1$ //$NON-NLS-2$
                    .printStackTrace();
                try {
                    Thread.sleep(3600 * 1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * The remaining checks go to `former`, so `former` must not be null or each of them throws
         * NullPointerException.
         */
        public void checkAccept(String host, int port) {
            former.checkAccept(host, port);
        }

        public void checkAccess(ThreadGroup g) {
            former.checkAccess(g);
        }

        public void checkAccess(Thread t) {
            former.checkAccess(t);
        }

        public void checkConnect(String host, int port) {
            former.checkConnect(host, port);
        }

        public void checkConnect(String host, int port, Object context) {
            former.checkConnect(host, port, context);
        }

        public void checkCreateClassLoader() {
            former.checkCreateClassLoader();
        }

        public void checkDelete(String file) {
            former.checkDelete(file);
        }

        public void checkExec(String cmd) {
            former.checkExec(cmd);
        }

        public void checkLink(String lib) {
            former.checkLink(lib);
        }

        public void checkListen(int port) {
            former.checkListen(port);
        }

        public void checkMulticast(InetAddress maddr) {
            former.checkMulticast(maddr);
        }

        public void checkPackageAccess(String pkg) {
            former.checkPackageAccess(pkg);
        }

        public void checkPackageDefinition(String pkg) {
            former.checkPackageDefinition(pkg);
        }

        public void checkPermission(Permission perm) {
            former.checkPermission(perm);
        }

        public void checkPermission(Permission perm, Object context) {
            former.checkPermission(perm, context);
        }

        public void checkPrintJobAccess() {
            former.checkPrintJobAccess();
        }

        public void checkPropertiesAccess() {
            former.checkPropertiesAccess();
        }

        public void checkPropertyAccess(String key) {
            former.checkPropertyAccess(key);
        }

        public void checkRead(FileDescriptor fd) {
            former.checkRead(fd);
        }

        public void checkRead(String file) {
            former.checkRead(file);
        }

        public void checkRead(String file, Object context) {
            former.checkRead(file, context);
        }

        public void checkSecurityAccess(String target) {
            former.checkSecurityAccess(target);
        }

        public void checkSetFactory() {
            former.checkSetFactory();
        }

        public void checkWrite(FileDescriptor fd) {
            former.checkWrite(fd);
        }

        public void checkWrite(String file) {
            former.checkWrite(file);
        }

        /**
         * The security context and thread group also come from the previous manager rather than
         * from this one.
         */
        public Object getSecurityContext() {
            return former.getSecurityContext();
        }

        public ThreadGroup getThreadGroup() {
            return former.getThreadGroup();
        }
    }
}
