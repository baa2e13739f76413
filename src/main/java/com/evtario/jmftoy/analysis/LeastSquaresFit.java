package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.decoders.TimeStamp;

/**
 * <p>A claimer of clocks, the ghost of a timeline.</p>
 * <p>When you need to know A high-precision, low-drift time value, register
 * correspondence via add().  When the data are all registered, call finish().
 * Then use interpolateRhino to return a guess.
 * </p>
 *
 */
public class LeastSquaresFit extends Stats101 {

    double sumY = 0;
    public double meanY;
    double sumX2 = 0;
    double sumXY = 0;
    public double ssXX;

    public double ssXY;
    public double slope;
    public TimeStamp.F intercept;

    /**
     * The first y seen becomes the reference, and every y is summed as an offset from it, so the
     * sums stay small doubles instead of absolute time values.
     */
    TimeStamp.F reference = null;

    public void add(double x, TimeStamp.F y) {
        super.add(x);
        if (reference == null)
            reference = y;
        double y1 = y.minus(reference);
        sumY += y1;
        sumX2 += x * x;
        sumXY += x * y1;
    }

    public void add(double x, TimeStamp y) {
        add(x, new TimeStamp.F(y, 0));
    }

    @Override
    public void finish() {
        super.finish();
        meanY = sumY / count;

        ssXX = sumX2 - count * meanX * meanX;
        ssXY = sumXY - count * meanX * meanY;

        // If every x is equal, ssXX is 0 and the slope becomes an infinite or NaN double.
        slope = ssXY / ssXX;

        if (reference == null)
            intercept = null;
        else
            intercept = reference.plus(meanY - slope * meanX);
    }

    public TimeStamp.F interpolateRhino(long byteOffset) {
        // With no data added, this prints a stack trace and returns time zero.
        if (intercept == null) {
            new NullPointerException("why?").printStackTrace();
            return new TimeStamp.F(0.0);
        }
        return intercept.plus(slope * byteOffset);
    }
}
