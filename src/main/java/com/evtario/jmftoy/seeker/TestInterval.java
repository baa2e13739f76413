/*
 * Tests Util.reduce, which trims a [begin, end] window against a list of Interval objects. It
 * returns the new bounds as a two-element array, or null when nothing is left. Intervals over the
 * start push begin to their end, chaining through contiguous ones, and intervals over the end pull
 * end back to their begin. Intervals outside the window have no effect. When any listed interval
 * lies strictly inside, the window comes back untrimmed.
 */
package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.TimeStamp;

import java.util.Arrays;

import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 JUnit tests for the {@link Util#reduce(long, long, java.util.List)} method.
 */
public class TestInterval extends TestCase {
  public void test1() {
    long[] rval = Util.reduce(100000, 200000, Arrays.asList(new X[]{}));
    assertEquals(100000, rval[0]);
    assertEquals(200000, rval[1]);
  }

  /**
   * Both intervals sit wholly outside the window.
   */
  public void test2() {
    long[] rval = Util.reduce(
        100000, 200000, Arrays.asList(new X[]{new X(0, 100), new X(300000, 400000)}));
    assertEquals(100000, rval[0]);
    assertEquals(200000, rval[1]);
  }
  public void test3() {
    // 0–102000 overlaps the start, so begin moves to 102000.
    long[] rval = Util.reduce(
        100000, 200000, Arrays.asList(new X[]{new X(0, 102000)}));
    assertEquals(102000, rval[0]);
    assertEquals(200000, rval[1]);
  }
  public void test4() {
    // 180000–250000 overlaps the end, so end moves back to 180000.
    long[] rval = Util.reduce(
        100000, 200000, Arrays.asList(new X[]{new X(180000, 250000)}));
    assertEquals(100000, rval[0]);
    assertEquals(180000, rval[1]);
  }
  public void test5() {
    long[] rval = Util.reduce(
        100000, 200000, Arrays.asList(new X[]{new X(0, 102000), new X(180000, 250000)}));
    assertEquals(102000, rval[0]);
    assertEquals(180000, rval[1]);
  }
  public void test6() {
    // Adding 150000–160000 strictly inside returns the full window, instead of the 102000–180000
    // seen in test5.
    long[] rval = Util.reduce(
        100000, 200000,
        Arrays.asList(new X[]{new X(0, 102000), new X(150000, 160000), new X(180000, 250000)}));
    assertEquals(100000, rval[0]);
    assertEquals(200000, rval[1]);
  }
  public void test7() {
    long[] rval = Util.reduce(
        100000, 200000,
        Arrays.asList(new X[]{new X(0, 102000), new X(150000, 160000),
                              new X(180000, 190000), new X(190000, 250000)}));
    assertEquals(100000, rval[0]);
    assertEquals(200000, rval[1]);
  }
  public void test8() {
    // Contiguous pieces chain: 0–102000, 102000–108000 and 108000–120000 together push begin to
    // 120000.
    long[] rval = Util.reduce(
        100000, 200000,
        Arrays.asList(new X[]{new X(0, 102000), new X(102000, 108000),
                              new X(108000, 120000), new X(180000, 250000)}));
    assertEquals(120000, rval[0]);
    assertEquals(180000, rval[1]);
  }

  public void test9() {
    long[] rval = Util.reduce(
        100000, 200000,
        Arrays.asList(new X[]{new X(0, 102000),  new X(150000, 160000), new X(180000, 250000)}));
    assertEquals(100000, rval[0]);
    assertEquals(200000, rval[1]);
  }

  public void test10() {
    // Two intervals meeting at 150000 cover everything, so nothing remains and the result is null.
    long[] rval = Util.reduce(
        100000, 200000, Arrays.asList(new X[]{new X(0, 150000), new X(150000, 200000)}));
    assertNull(rval);
  }

  public void test11() {
    long[] rval = Util.reduce(
        100000, 200000, Arrays.asList(new X[]{new X(0, 150000), new X(150000, 180000),
                                              new X(180000, 210000)}));
    assertNull(rval);
  }

  public void test12() {
    long[] rval = Util.reduce(
        100000, 200000, Arrays.asList(new X[]{new X(0, 402000)}));
    assertNull(rval);
  }

  public void test13() {
    // 0–80000 ends before the window, 102000–120000 lies inside, and 280000–250000 ends before it
    // begins. The window comes back unchanged.
    long[] rval = Util.reduce(
        100000, 200000,
        Arrays.asList(new X[]{new X(0, 80000), new X(102000, 108000),
                              new X(108000, 120000), new X(280000, 250000)}));
    assertEquals(100000, rval[0]);
    assertEquals(200000, rval[1]);
  }

  /**
   * Each getter wraps the stored raw long in a new TimeStamp.
   */
  public static class X implements Interval {
    long begin;
    long end;
    public X(long begin, long end) {
      this.begin = begin;
      this.end = end;
    }

    public TimeStamp getBegin() {
      return new TimeStamp(begin);
    }
    public TimeStamp getEnd() {
      return new TimeStamp(end);
    }
  }

  /**
   * @return the suite of tests being tested
   */
  public static TestSuite suite() {
    return new TestSuite(TestInterval.class);
  }

}
