/*
 * A daemon worker that drains a FIFO queue of Slice.LazyMacroBlocks, calling computeMacroblocks on
 * each one in turn. addWork appends to the queue and wakes the worker. Both sides use this
 * thread's monitor to guard workList.
 */
package com.evtario.jmftoy.pi.video;

import java.util.LinkedList;

/**
 * Computes the macroblocks of queued slices one after another. If nothing is
 * queued, waits up to 60 seconds and rechecks.
 */
public class MacroBlockScannerThread extends Thread {
    /**
     * Guarded by this object's monitor; it is read only inside synchronized(this) and written only
     * through the synchronized addWork.
     */
    LinkedList<Slice.LazyMacroBlocks> workList = new LinkedList<Slice.LazyMacroBlocks>();
    protected boolean done = false;

    public MacroBlockScannerThread() {
        super("macroBlock scanner thread");
        setDaemon(true);
    }

    @Override
    public void run() {
        while (!done) {
            Slice.LazyMacroBlocks todo;
            synchronized (this) {
                if (workList.isEmpty()) {
                    try {
                        // The wait releases the monitor so addWork can enqueue. The 60-second
                        // timeout makes the loop recheck done even if nothing arrives.
                        this.wait(60000);
                    } catch (final InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Goes back to the top of the loop so that both done and the queue are tested
                    // again after waking.
                    continue;
                } else {
                    todo = workList.removeFirst();
                }
            }
            // Runs outside the lock so that addWork callers are not blocked while a slice is being
            // decoded.
            todo.computeMacroblocks();
        }
    }

    public synchronized void addWork(Slice.LazyMacroBlocks lazyMacroBlocks) {
        workList.addLast(lazyMacroBlocks);
        // Wakes a worker waiting in run so the new item is picked up at once instead of after the
        // timeout.
        this.notifyAll();
    }
}
