/*
 * Tracks the smallest and largest long passed to note; min and max hold values only once any is
 * true.
 */
package com.evtario.jmftoy.analysis;

public class MinMax {
    public boolean any = false;
    public long min, max;
    public void note(long x) {
        if( any ) {
            if( min > x )
                min = x;
            if( max < x )
                max = x;
        } else {
            max = min = x;
            any = true;
        }
    }
}
