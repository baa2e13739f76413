package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.StreamDecider;

import java.util.ArrayList;
import java.util.Collection;

/**
 * a scanner which returns a {@link PIDRateInfo} object at the end of its run.
 */
public interface BitRateScanner {
	
	public abstract class RememberingStreamDecider implements StreamDecider
	{

		public Collection<BitRateScanner> allStreams = new ArrayList<BitRateScanner>();

		/**
		 * Returns once any stream is present or timeout ms have passed. A timeout of zero or less
		 * returns at once. Adders must notify on this object to wake the waiter early.
		 */
		public synchronized void waitForStreams(long timeout)
		{
			final long start = System.currentTimeMillis();
			final long end = start + timeout;

			while(System.currentTimeMillis() < end 
					&& allStreams.isEmpty()
					) {
				try {
					// The wait is kept at least 1 ms, because wait(0) would block with no time
					// limit.
					wait(Math.max(1,end-System.currentTimeMillis()));
				} catch (InterruptedException e) {
					// An interrupt is printed and waiting resumes until the deadline.
					e.printStackTrace();
				}
			}
		}
	}

	public class PIDRateInfo {
		public PIDRateInfo(int pid, int bitRateKHz, Class<? extends BitRateScanner> cls2) {
			this.pid = pid;
			this.bitRateKHz = bitRateKHz;
			this.cls = cls2;
		}

		public int pid, bitRateKHz;
		public Class<? extends BitRateScanner> cls;
	}
	
	/**
	 * block for some time, possibly zero, before reporting
	 * an answer for getRateInfo()
	 * @param timeout 0 to block indefinitely until done, or else milliseconds
	 */
	void waitForAnswer(long timeout);

	/**
	 * come on over and get your rate information
	 * @return the rate information for this scanner's PID
	 */
	PIDRateInfo getRateInfo();

}
