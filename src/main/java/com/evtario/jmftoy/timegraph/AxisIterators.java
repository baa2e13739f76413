/*
 * Generates axis tick positions: each iterator starts at the minimum rounded to its quantum and
 * steps by that quantum while the value stays below an exclusive upper bound. The double, long and
 * int versions share this shape; the two time iterators bound against a TimeStamp, one yielding
 * raw longs that wrap at the 33-bit limit and one yielding TimeStamp objects. None supports
 * remove.
 */
package com.evtario.jmftoy.timegraph;

import com.evtario.jmftoy.decoders.TimeStamp;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class AxisIterators
{
    public static class DoubleIterator implements Iterator<Double>
    {
        double
            nextVal,
            maxVal;
        final double
            quantum;

        public DoubleIterator(double minVal, double maxVal, double quantum)
        {
            this.maxVal = maxVal;
            // Rounding goes through JitterGrapher.round, so the first value depends on that method
            // and not on the truncating round used by the long and int iterators.
            nextVal = JitterGrapher.round(minVal, quantum);
            this.quantum = quantum;
        }

        @Override public boolean hasNext()
        {
            return nextVal < maxVal;
        }

        @Override public Double next()
        {
            if (!hasNext())
            {
                // next throws NoSuchElementException once hasNext is false, as the Iterator
                // contract requires.
                throw new NoSuchElementException(nextVal + " >= " + maxVal);
            }
            Double
                rval = nextVal;
            nextVal += quantum;
            return rval;
        }

        @Override public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    public static class LongIterator implements Iterator<Long>
    {
        long
            nextVal,
            maxVal;
        final long
            quantum;

        public LongIterator(long minVal, long maxVal, long quantum)
        {
            this.maxVal = maxVal;
            nextVal = round(minVal, quantum);
            this.quantum = quantum;
        }

        @Override public boolean hasNext()
        {
            // The bound is exclusive: with min 0, max 10 and quantum 5 the values are 0 and 5.
            return nextVal < maxVal;
        }

        @Override public Long next()
        {
            if (!hasNext())
            {
                throw new NoSuchElementException(nextVal + " >= " + maxVal);
            }
            long
                rval = nextVal;
            nextVal += quantum;
            return rval;
        }

        @Override public void remove()
        {
            throw new UnsupportedOperationException();
        }

        /**
         * Integer division truncates toward zero, so round(17, 5) is 15 but round(-7, 5) is -5,
         * above the input; the first tick can therefore lie below a positive minimum, and a
         * quantum of zero throws ArithmeticException.
         */
        public static long round(long x, long scale)
        {
            return x / scale * scale;
        }
    }

    public static class IntegerIterator implements Iterator<Integer>
    {
        int
            nextVal,
            maxVal;
        final int
            quantum;

        public IntegerIterator(int minVal, int maxVal, int quantum)
        {
            this.maxVal = maxVal;
            nextVal = round(minVal, quantum);
            this.quantum = quantum;
        }

        @Override public boolean hasNext()
        {
            return nextVal < maxVal;
        }

        @Override public Integer next()
        {
            if (!hasNext())
            {
                throw new NoSuchElementException(nextVal + " >= " + maxVal);
            }
            int
                rval = nextVal;
            nextVal += quantum;
            return rval;
        }

        @Override public void remove()
        {
            throw new UnsupportedOperationException();
        }

        /**
         * Same truncating rule as LongIterator.round, in int arithmetic.
         */
        public static int round(int x, int scale)
        {
            return x / scale * scale;
        }
    }
    
    public static class ScaledTimeIterator implements Iterator<Long>
    {
        long
            nextVal;
        TimeStamp
            upperBoundExclusive;
        long
            quantum;
    
        public ScaledTimeIterator(TimeStamp minVal, TimeStamp maxVal, long quantum)
        {
            this.quantum = quantum;
            this.upperBoundExclusive = maxVal;
            // The start is rounded on the TimeStamp's raw long value, and each step goes through
            // addTweak instead of plain addition.
            nextVal = LongIterator.round(minVal.asLong(), quantum);
        }

        @Override public boolean hasNext()
        {
            return upperBoundExclusive.gt(nextVal);
        }

        @Override public Long next()
        {
            if (!hasNext())
            {
                throw new NoSuchElementException(nextVal + " >= " + upperBoundExclusive);
            }
            Long
                rval = nextVal;
            nextVal = addTweak(quantum, nextVal);
            return rval;
        }

        /** Advances by quantum, wrapping to 0 past the largest 33-bit value. */
        public static long addTweak(long quantum, long time)
        {
            time += quantum;
            // Example: 8589934500 plus 100 exceeds 8589934591 and becomes 0, not the wrapped
            // remainder 8.
            if (time > 8589934591L)
            {
                time = 0L;
            }
            return time;
        }

        @Override public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    public static class TimeStampIterator implements Iterator<TimeStamp>
    {
        TimeStamp
            nextVal;
        TimeStamp
            upperBoundExclusive;
        long
            quantum;

        public TimeStampIterator(TimeStamp minVal, TimeStamp maxVal, long quantum)
        {
            this.quantum = quantum;
            upperBoundExclusive = maxVal;
            // Unlike ScaledTimeIterator, stepping uses TimeStamp.plus, so any wrapping is whatever
            // that method does.
            nextVal = new TimeStamp(LongIterator.round(minVal.asLong(), quantum));
        }

        @Override public boolean hasNext()
        {
            return upperBoundExclusive.gt(nextVal);
        }

        @Override public TimeStamp next()
        {
            if (!hasNext())
            {
                throw new NoSuchElementException(nextVal + " >= " + upperBoundExclusive);
            }
            TimeStamp
                rval = nextVal;
            nextVal = nextVal.plus(quantum);
            return rval;
        }

        @Override public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }
}
