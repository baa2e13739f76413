/*
 * Keeps min and max of the gaps between consecutive noted positions; the first note only sets
 * first, so gaps start with the second. willBeNewMin and willBeNewMax test a position before it is
 * noted.
 */
package com.evtario.jmftoy.analysis;

public class MinMaxInterval {
    private long last;
    public long count = 0;
    public long first;
    MinMax interval = new MinMax();

    public void note(long pos) {
        if( count > 0 )
            interval.note(interval(pos));
        else
            first = pos;
        last = pos;
        ++count;
    }
    public long interval(long pos) { return pos - last; }
    public boolean willBeNewMin(long pos) {
        return !interval.any || interval(pos) < interval.min;
    }
    public boolean willBeNewMax(long pos) {
        return !interval.any || interval(pos) > interval.max;
    }
    public double averageInterval() {
        return (last-first) / (count-1.);
    }
}
