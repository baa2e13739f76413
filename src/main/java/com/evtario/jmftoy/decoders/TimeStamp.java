/*
 * Models a 33-bit wrapping clock counted at 90,000 ticks per second. TimeStamp holds a whole tick
 * count masked to 33 bits. D adds a fractional tick as a double, and F adds an integer extension
 * in 1/300 of a tick. Differences and ordering treat the counter as circular: wrap maps any
 * difference into -2^32 .. 2^32-1, so a value less than half a cycle ahead counts as later, even
 * across rollover. The types are immutable and arithmetic returns new objects; conversions go from
 * TimeStamp to D, F to D, and D back to TimeStamp by floor, round or ceil.
 */
package com.evtario.jmftoy.decoders;

import java.io.Serializable;
import java.text.NumberFormat;

public class TimeStamp implements Comparable, Serializable {
    private final long x;
    /**
     * 2^33 - 1, the largest 33-bit count; MASK reuses it so that & MASK keeps the low 33 bits.
     */
    public static final long MAXVAL = 8589934591l;
    public static final long MASK = MAXVAL;
    /**
     * Addition binds tighter than the shift, so this is (2^33) >> 1 = 2^32, half the cycle;
     * wrapped differences at or above it read as negative.
     */
    public static final long HALF = MAXVAL + 1 >> 1;

    public TimeStamp(long x) {
        // Negative or oversized inputs wrap, e.g. new TimeStamp(-1) holds 2^33 - 1.
        this.x = x & MASK;
    }

    public String toString() {
        return Long.toString(this.x);
    }

    public long asLong() {
        return this.x;
    }

    public TimeStamp minus(long time) {
        // Subtraction binds tighter than &, so the difference is masked, e.g. 5 minus 10 gives
        // 2^33 - 5.
        return new TimeStamp(this.x - time & MASK);
    }

    /**
     * Signed distance from this count forward to time, folded by one cycle when it exceeds half a
     * cycle either way, e.g. x = 2^33 - 10 and time = 5 gives 15 - 2^33, which is below -HALF, so
     * 2^33 is added and the result is 15.
     */
    public double till(double time) {
        double rval = time - (double) this.x;

        if (rval > (double) HALF) {
            rval -= (double) (MASK + 1);
        }

        if (rval < (double) (-HALF)) {
            rval += (double) (MASK + 1);
        }

        return rval;
    }

    /**
     * Positive when time is later than this on the circular clock.
     */
    public long till(long time) {
        return wrap(time - this.x);
    }

    public long minus(TimeStamp dts) {
        return wrap(this.x - dts.x);
    }

    /**
     * Masks first, then shifts the upper half down by 2^33, e.g. wrap(-3) masks to 2^33 - 3, which
     * is at least HALF, so it returns -3; wrap(2^32) returns -2^32.
     */
    public static long wrap(long x) {
        x &= MASK;
        return x >= HALF ? x - (MASK + 1) : x;
    }

    /**
     * True when endPCR lies at or after this count.
     */
    public boolean le(double endPCR) {
        return this.till(endPCR) >= 0.0D;
    }

    public boolean le(TimeStamp other) {
        return TimeStamp.wrap(this.x - other.x) <= 0l;
    }

    public boolean ge(long targetDTS) {
        return wrap(this.x - targetDTS) >= 0l;
    }

    public boolean ge(TimeStamp other) {
        return this.ge(other.x);
    }

    public boolean lt(long dts) {
        return this.wrap(this.x - dts) < 0l;
    }

    public boolean lt(TimeStamp dts) {
        return this.lt(dts.x);
    }

    public boolean gt(long dts) {
        return this.wrap(this.x - dts) > 0l;
    }

    public boolean gt(TimeStamp dts) {
        return this.gt(dts.x);
    }

    /**
     * The order is relative: a sorts before b when b is less than half a cycle ahead. It returns 0
     * only for equal masked counts, matching equals.
     */
    public int compareTo(Object o) {
        TimeStamp dts2 = (TimeStamp) o;
        if (this.lt(dts2)) {
            return -1;
        } else {
            return this.gt(dts2) ? 1 : 0;
        }
    }

    public TimeStamp plus(long d) {
        // Wraps past MASK, e.g. (2^33 - 1) plus 2 gives 1.
        return new TimeStamp(this.x + d & MASK);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof TimeStamp)) {
            return false;
        } else {
            TimeStamp arg = (TimeStamp) obj;
            return arg.x == this.x;
        }
    }

    public TimeStamp.D toD() {
        return new TimeStamp.D(this.x, 0);
    }

    public static TimeStamp fromSeconds(double durationSeconds) {
        // Rounds to the nearest tick, e.g. 1.5 s gives 135000; a negative duration wraps to the
        // top of the range.
        return new TimeStamp(Math.round(90000.0D * durationSeconds));
    }

    /**
     * A tick count with a fractional part kept in frac, normalized to 0 <= frac < 1.
     */
    public static class D implements Comparable<D> {
        public final long base;
        public final double frac;

        public D(long base, double frac) {
            // Carries the whole part of frac into base, e.g. base 10 and frac -0.25 give whole -1,
            // base 9 and frac 0.75; the masking is done after the carry.
            long whole = (long) Math.floor(frac);
            base += whole;
            frac -= (double) whole;
            this.frac = frac;
            this.base = base & TimeStamp.MASK;
        }

        /**
         * ext300 counts 1/300 ticks, e.g. 150 becomes a frac of 0.5.
         */
        public D(long base, int ext300) {
            this(base, (double) ext300 / 300.0D);
        }

        public D(TimeStamp currDTS) {
            this(currDTS.asLong(), 0);
        }

        public boolean equals(Object arg) {
            if (arg instanceof TimeStamp.D) {
                TimeStamp.D d2 = (TimeStamp.D) arg;
                // Exact double comparison of frac, so values built by different arithmetic paths
                // can differ.
                return d2.base == this.base && d2.frac == this.frac;
            } else {
                return false;
            }
        }

        public String toString() {
            return this.base + "+" + this.frac;
        }

        public TimeStamp.D plus(double v) {
            return new TimeStamp.D(this.base, this.frac + v);
        }

        public TimeStamp.D plus(TimeStamp.D arg) {
            // Both parts are summed and the constructor carries a frac sum of 1 or more into base.
            return new TimeStamp.D(this.base + arg.base, this.frac + arg.frac);
        }

        public TimeStamp.D minus(TimeStamp.D arg) {
            return new TimeStamp.D(this.base - arg.base, this.frac - arg.frac);
        }

        public TimeStamp.D max(D other) {
            return this.lt(other) ? other : this;
        }

        /**
         * The normalized difference has a base in the upper half of the cycle when it is negative,
         * e.g. base 5 with frac 0.2 against base 5 with frac 0.5 gives frac -0.3, which borrows to
         * base 2^33 - 1 and returns true.
         */
        public boolean lt(TimeStamp.D arg) {
            TimeStamp.D diff = this.minus(arg);
            return diff.base >= 4294967296L;
        }

        /**
         * le, gt and ge are all derived from lt by swapping or negating.
         */
        public boolean le(TimeStamp.D arg) {
            return !arg.lt(this);
        }

        public boolean gt(TimeStamp.D when) {
            return when.lt(this);
        }

        public boolean ge(TimeStamp.D arg) {
            return !this.lt(arg);
        }

        public double asSeconds() {
            return this.asPCRs() / 90000.0D;
        }

        /**
         * Uses the signed base, so a D produced by minus that is negative gives a negative tick
         * count.
         */
        public double asPCRs() {
            long b = this.baseAsSignedLong();
            return (double) b + this.frac;
        }

        public long baseAsSignedLong() {
            long b = this.base;
            // Same mapping as TimeStamp.wrap on an already masked base.
            if (this.base >= 4294967296L) {
                b = this.base - 8589934592L;
            }

            return b;
        }

        public TimeStamp.D min(TimeStamp.D arg) {
            return this.lt(arg) ? this : arg;
        }

        public static TimeStamp.D fromSeconds(double seconds) {
            // Base 0 plus the exact tick count; the constructor moves the whole part into base.
            return new TimeStamp.D(0L, 90000.0D * seconds);
        }

        public TimeStamp ceil() {
            // Rounds up any nonzero frac, e.g. base 7 with frac 0.2 gives 8; base 2^33 - 1 with
            // frac 0.5 gives 2^33, which TimeStamp masks to 0.
            return new TimeStamp((long) ((double) this.base + Math.ceil(this.frac)));
        }

        public TimeStamp round() {
            // Math.round sends a frac of 0.5 up, so base 7 with frac 0.5 gives 8.
            return new TimeStamp((long) this.base + Math.round(this.frac));
        }

        public TimeStamp floor() {
            return new TimeStamp(this.base);
        }

        public TimeStamp.D div(double denominator) {
            // Divides the signed value, e.g. -3 ticks stored as base 2^33 - 3, divided by 2, gives
            // -1.5, stored as base 2^33 - 2 with frac 0.5.
            double x = (double) this.baseAsSignedLong() + this.frac;
            return new TimeStamp.D(0L, x / denominator);
        }

        public int compareTo(D d) {
            // Bases are ordered circularly first; frac only breaks ties between equal bases.
            long diff = TimeStamp.wrap(this.base - d.base);
            if (diff < 0l) {
                return -1;
            }

            if (diff == 0l) {
                if (this.frac < d.frac) {
                    return -1;
                }

                if (this.frac == d.frac) {
                    return 0;
                }

                return 1;
            }
            return 1;
        }
    }

    /**
     * Whole ticks plus an integer extension in 1/300 tick. base is stored in signed form through
     * wrap, not as the masked unsigned count used by TimeStamp.
     */
    public static class F {
        final long base;
        final int ext;
        public final static int FRAC_DENOM = 300;

        public F(TimeStamp base, int ext) {
            this.base = TimeStamp.wrap(base.asLong());
            this.ext = ext;
        }

        public F(long base, int ext) {
            // Applies one carry or borrow, which covers the sum or difference of two extensions
            // within 0..299, e.g. base 4 with ext -50 becomes base 3 with ext 250.
            if (ext >= 300) {
                ++base;
                ext -= 300;
            } else if (ext < 0) {
                --base;
                ext += 300;
            }
            this.base = TimeStamp.wrap(base);
            this.ext = ext;
        }

        public F(double v) {
            double fl = Math.floor(v);
            // The fraction is rounded to the nearest 1/300.
            this.base = TimeStamp.wrap((long) fl);
            this.ext = (int) Math.round((v - fl) * 300);
        }

        public String toString() {
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(3);
            nf.setGroupingUsed(false);
            // Uses the default locale's number format with grouping off and at most three
            // decimals, e.g. base 100 with ext 150 prints 100.5 where the locale uses a point.
            return nf.format((double) this.base + (double) this.ext / 300.0D);
        }

        public double asDouble() {
            return (double) this.base + (double) this.ext / 300.0D;
        }

        public double minus(TimeStamp.F arg) {
            // Difference in ticks as a double, e.g. (10, 0) minus (9, 150) gives 0.5.
            TimeStamp.F x = this.minus_(arg);
            return x.asDouble();
        }

        public TimeStamp.F minus_(TimeStamp.F arg) {
            long newBase = this.base - arg.base;
            int newExt = this.ext - arg.ext;
            TimeStamp.F x = new TimeStamp.F(newBase, newExt);
            return x;
        }

        public TimeStamp.F plus(double arg) {
            double argBase = Math.floor(arg);
            // The fractional part of arg is truncated to 300ths rather than rounded; the
            // constructor carries any extension of 300 or more.
            int newExt = this.ext + (int) ((arg - argBase) * 300.0D);
            long newBase = this.base + (long) argBase;
            return new TimeStamp.F(newBase, newExt);
        }

        public boolean gt(TimeStamp.F arg) {
            TimeStamp.F temp = this.minus_(arg);
            // Because minus_ leaves ext in 0..299, the sign of the difference is carried by base,
            // with ext deciding only when base is 0.
            return temp.base > 0l || temp.base == 0l && temp.ext > 0;
        }

        public boolean lt(TimeStamp.F arg) {
            return arg.gt(this);
        }

        public TimeStamp.F minus(double arg) {
            return this.minus_(new TimeStamp.F(arg));
        }

        public TimeStamp getBase() {
            return new TimeStamp(this.base);
        }

        public boolean gt(double arg) {
            return this.gt(new TimeStamp.F(arg));
        }

        public double asSeconds() {
            return this.asDouble() / 90000.0D;
        }

        public double minus(TimeStamp timestamp) {
            // The wrapped base difference plus this extension's fraction; the TimeStamp has no
            // extension to subtract.
            long newBase = this.base - timestamp.x;
            return (double) TimeStamp.wrap(newBase) + (double) this.ext / 300.0D;
        }

        public boolean gt(TimeStamp arg) {
            return this.gt(new TimeStamp.F(arg, 0));
        }

        public boolean lt(TimeStamp arg) {
            return this.lt(new TimeStamp.F(arg, 0));
        }

        public boolean ge(TimeStamp arg) {
            return !this.lt(arg);
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof TimeStamp.F)) {
                return false;
            } else {
                TimeStamp.F arg = (TimeStamp.F) obj;
                return arg.base == this.base && arg.ext == this.ext;
            }
        }

        public TimeStamp.D toD() {
            // Picks the D(long, int) constructor, so ext becomes ext/300 and the signed base is
            // masked back to unsigned.
            return new TimeStamp.D(this.base, this.ext);
        }
    }
}
