/*
 * Tests avail parsing, timecode conversion and ad-placement checks. AvailEdit.parse takes a base
 * timestamp, an offset, and a comma-separated early,in,out,late[,id] timecode string, plus a frame
 * rate and flags. The cases expect ParseException for three or nine fields and success for four or
 * five. Timestamps are 90 kHz ticks, so one frame at 30 fps is 3000 ticks.
 */
package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.TimeStamp;

import java.text.ParseException;

import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 JUnit test for the {@link AvailEdit} class.
 */
public class TestAvailString extends TestCase {
  public void test1() throws ParseException {
    System.out.println(null instanceof ParseException);
    TimeStamp baseDTS = new TimeStamp(90000);
    Object defaultReplaceability = AvailEdit.defaultAdReplaceability();
    AvailEdit.AdUnit defaultUnit = AvailEdit.defaultAdUnit();
    
    try {
      // Only three fields, too few to fill early, in, out and late.
      AvailEdit.parse(baseDTS, 0, "0:0:0:0,0:0:6:0,0:0:0:0",
                      30, false, true, defaultReplaceability, defaultUnit);
      fail("should have thrown");
    } catch (ParseException e) {
      assertTrue(true);
    }
    try {
      AvailEdit.parse(
          baseDTS, 0, "0:0:0:0,0:0:6:0,0:0:0:0,0:0:0:0,0:0:0:0,0:0:0:0,0:0:0:0,0:0:0:0,0:0:0:0",
          30, false, true, defaultReplaceability, defaultUnit);
      fail("should have thrown");
    } catch (ParseException e) {
      assertTrue(true);
    }

    // The in point 0:0:6:0 is 6 s, which is 6 × 90000 = 540000 ticks past base. Zero early, out
    // and late come back null, and a missing id becomes an empty string.
    AvailEdit x = AvailEdit.parse(
        baseDTS, 0,
        "0:0:0:0,0:0:6:0,0:0:0:0,0:0:0:0", 30, false, true, defaultReplaceability, defaultUnit);
    assertNull(x.early);
    assertEquals(baseDTS.plus(540000), x.in);
    assertNull(x.out);
    assertNull(x.late);
    assertEquals("", x.id);
    
    // An all-zero in point still yields the base timestamp rather than null, unlike the other zero
    // fields.
    x = AvailEdit.parse(
        baseDTS, 0,
        "0:0:0:0,0:0:0:0,0:0:0:0,0:0:0:0,foo", 30, false, true, defaultReplaceability, defaultUnit);
    assertNull(x.early);
    assertEquals(baseDTS, x.in);
    assertNull(x.out);
    assertNull(x.late);
    assertEquals("foo", x.id);

    // NULL tokens leave fields null. 0:0:1:15 at 30 fps is 1.5 s, or 135000 ticks; the expected
    // 120000 is 15000 less, five 3000-tick frames, matching the offset of 5.
    x = AvailEdit.parse(
        baseDTS, 5,
        "NULL,0:0:1:15,NULL,NULL,foo", 30, false, true, defaultReplaceability, defaultUnit);
    assertNull(x.early);
    assertEquals(baseDTS.plus(120000), x.in);
    assertNull(x.out);
    assertNull(x.late);
    assertEquals("foo", x.id);

    // unexpected, beginning 0, total 5
    x = AvailEdit.parse(
        baseDTS, 0,
        "0:0:0:0,0:0:0:1,0:0:0:2,0:0:0:3,foo", 30, false, true, defaultReplaceability, defaultUnit);
    // One frame per field puts in, out and late 3000, 6000 and 9000 ticks past base.
    assertNull(x.early);
    assertEquals(baseDTS.plus(3000), x.in);
    assertEquals(baseDTS.plus(6000), x.out);
    assertEquals(baseDTS.plus(9000), x.late);
    assertEquals("foo", x.id);
  }

  /**
   * Fractions are frames over the nominal rate: 4/30 = .133 and 28/30 = .933. The drop-frame
   * variants give the same text.
   */
  public void testNPT() {
    Util.HMSfd x = Util.HMSfd.parse("1:2:3:4", 30, false);
    assertEquals("01:02:03.133", x.asNPT());

    x = Util.HMSfd.parse("1:2:3:4", 29.970029970029973, true);
    assertEquals("01:02:03.133", x.asNPT());

    x = Util.HMSfd.parse("1:2:3:28", 30, false);
    assertEquals("01:02:03.933", x.asNPT());

    x = Util.HMSfd.parse("1:2:3:28", 29.970029970029973, true);
    assertEquals("01:02:03.933", x.asNPT());

  }

  /**
   * With drop-frame counting, 1:02:03:04 is 111694 nominal frames minus 112 dropped labels (two
   * per minute for 56 of 62 minutes), which is 111582. Then 111582 / 29.97 ≈ 3723.1194, against
   * 3723 + 4/30 for non-drop.
   */
  public void testNPT2() {
    Util.HMSfd x = Util.HMSfd.parse("1:2:3:4", 30, false);
    assertEquals(3723.1333, x.asNPTDouble(), 0.001);

    x = Util.HMSfd.parse("1:2:3:4", 29.970029970029973, true);
    assertEquals(3723.1194, x.asNPTDouble(), 0.001);

    x = Util.HMSfd.parse("1:2:3:28", 30, false);
    assertEquals(3723.9333, x.asNPTDouble(), 0.001);

    x = Util.HMSfd.parse("1:2:3:28", 29.970029970029973, true);
    assertEquals(3723.9202, x.asNPTDouble(), 0.001);
  }

  /**
   * firstPTS is 2^33 − 2, just before the 33-bit PTS wrap, and lastPTS is 600 s. Replacement
   * passes at 10 s, at 2 s and 2 s before the end; pre-roll passes only at 2 s, and post-roll only
   * near the end.
   */
  public void testPrePost() {
    TimeStamp firstPTS = new TimeStamp(8589934590L);
    TimeStamp lastPTS = new TimeStamp(54000000L);
    TimeStamp sec10 = new TimeStamp(900000L);
    TimeStamp sec2 = new TimeStamp(180000L);
    TimeStamp ending = lastPTS.minus(180000L);
    
    AvailEdit x = new AvailEdit(sec10, null, AvailEdit.AdUnit.REPLACEMENT);
    assertTrue(x.goodAdUnit(firstPTS, 5, 5, lastPTS));
    x = new AvailEdit(sec10, null, AvailEdit.AdUnit.PRE_ROLL);
    assertFalse(x.goodAdUnit(firstPTS, 5, 5, lastPTS));
    x = new AvailEdit(sec10, null, AvailEdit.AdUnit.POST_ROLL);
    assertFalse(x.goodAdUnit(firstPTS, 5, 5, lastPTS));

    x = new AvailEdit(sec2, null, AvailEdit.AdUnit.PRE_ROLL);
    assertTrue(x.goodAdUnit(firstPTS, 5, 5, lastPTS));
    x = new AvailEdit(sec2, null, AvailEdit.AdUnit.REPLACEMENT);
    assertTrue(x.goodAdUnit(firstPTS, 5, 5, lastPTS));
    x = new AvailEdit(sec2, null, AvailEdit.AdUnit.POST_ROLL);
    assertFalse(x.goodAdUnit(firstPTS, 5, 5, lastPTS));

    x = new AvailEdit(ending, null, AvailEdit.AdUnit.PRE_ROLL);
    assertFalse(x.goodAdUnit(firstPTS, 5, 5, lastPTS));
    x = new AvailEdit(ending, null, AvailEdit.AdUnit.REPLACEMENT);
    assertTrue(x.goodAdUnit(firstPTS, 5, 5, lastPTS));
    x = new AvailEdit(ending, null, AvailEdit.AdUnit.POST_ROLL);
    assertTrue(x.goodAdUnit(firstPTS, 5, 5, lastPTS));
    
    x = new AvailEdit(ending, null, AvailEdit.AdUnit.POST_ROLL);
    // The same post-roll fails once the third argument drops from 5 to 0.5.
    assertFalse(x.goodAdUnit(firstPTS, 5, 0.5, lastPTS));
  }

  /**
   * @return the suite of tests being tested
   */
  public static TestSuite suite() {
    return new TestSuite(TestAvailString.class);
  }
}
