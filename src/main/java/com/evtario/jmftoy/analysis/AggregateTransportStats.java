package com.evtario.jmftoy.analysis;

public class AggregateTransportStats {
  public double megabitsPerSecond;
  public long totalBytes;
  private boolean finished;
  public AggregateTransportStats() {}
  /* lock on this object...?
   * or something else like a single-use lock?
   */
  synchronized public void set(PCRSpanner pcrSpanner, long totalBytes) {
    this.megabitsPerSecond = pcrSpanner.mBitsPerSecond();
    this.totalBytes = totalBytes;
    this.finished = true;
    notifyAll();
  }
  /* would probably be appropriate to factor this so
   * that setting the lock is a separate concern from
   * setting the data.
   */
  synchronized public void waitForData() {
    // set wakes the wait; returns only after set has run.
    while (!finished) {
      try {
        wait(60*1000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }
}
