/*
 * Tests how MPEGFrameEngine steps image sources forward and back against fake collaborators.
 * Stepping with next() or prev() queues an entry in unsatisfiedImages. A single huntNext or
 * huntPrev on that entry then fills the pending sources, from registered knobs where a knob covers
 * the PTS, otherwise from the GOP that findLax returns. FakeKnob serves fixed frame arrays,
 * FakeMPEGFrameEngine hands back its first FakeGOP, and FakeGOP maps timestamps to buffers in
 * 6000-tick steps. Buffers are empty and are compared only by identity.
 */
package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Dimension;
import java.io.IOException;
import java.util.Iterator;

import junit.framework.TestCase;
import junit.framework.TestSuite;

public class TestFrameEngine extends TestCase {
  public void testNext() throws GOP.EmptyGOPException {
    Dimension sz = new Dimension(100, 100);
    GOP.Buffer gb1 = new GOP.Buffer(sz.width, sz.height, new int[0]);
    GOP.Buffer gb2 = new GOP.Buffer(sz.width, sz.height, new int[0]);
    GOP.Buffer gb3 = new GOP.Buffer(sz.width, sz.height, new int[0]);
    GOP.Buffer gb4 = new GOP.Buffer(sz.width, sz.height, new int[0]);
    GOP.Buffer gb5 = new GOP.Buffer(sz.width, sz.height, new int[0]);
    GOP.Buffer gb6 = new GOP.Buffer(sz.width, sz.height, new int[0]);
    GOP.Buffer gb7 = new GOP.Buffer(sz.width, sz.height, new int[0]);
    GOP.Buffer gb8 = new GOP.Buffer(sz.width, sz.height, new int[0]);
    // The GOP fallback starts at 21 × 6000 and holds gb7 and gb8, so it can answer for 21 and 22 ×
    // 6000.
    MPEGFrameEngine frameEngine = new FakeMPEGFrameEngine(
        new FakeGOP[]{ new FakeGOP(21L * 6000L, new GOP.Buffer[]{gb7, gb8}) });
    frameEngine.shutdown();

    MPEGFrameFactory.Frame fr3 = new MPEGFrameFactory.Frame(gb3, sz, new TimeStamp(17L * 6000L));
    MPEGFrameFactory.Frame[] frames = new MPEGFrameFactory.Frame[] {
        new MPEGFrameFactory.Frame(gb1, sz, new TimeStamp(15L * 6000L)),
        new MPEGFrameFactory.Frame(gb2, sz, new TimeStamp(16L * 6000L)),
        fr3,
    };
    frameEngine.addKnob(new FakeKnob(frames));

    // The start source gets its PTS set by hand to its target; the stepped sources are left for
    // the hunt to fill.
    MPEGFrameEngine.MPEGImageSource mis1 = frameEngine.new MPEGImageSource(new TimeStamp(15L * 6000L));
    mis1.PTS = mis1.targetPTS;
    MPEGFrameEngine.MPEGImageSource mis2 = mis1.next();
    MPEGFrameEngine.MPEGImageSource mis3 = mis2.next();
    // Two next() calls leave exactly one queued entry, whose get() yields the source to hunt from.
    // One huntNext fills both mis2 and mis3 from the knob's 16 and 17 × 6000 frames.
    assertEquals(1, frameEngine.unsatisfiedImages.size());
    frameEngine.huntNext(frameEngine.unsatisfiedImages.remove(0).get());
    assertTrue(gb2 == mis2.src);
    assertTrue(gb3 == mis3.src);


    // Two more knobs extend coverage to 21 × 6000. Each starts with the previous knob's last frame
    // (fr3, fr5), so together they leave no gap.
    MPEGFrameFactory.Frame fr5 = new MPEGFrameFactory.Frame(gb5, sz, new TimeStamp(19L * 6000L));
    frames =   new MPEGFrameFactory.Frame[]{
        fr3,
        new MPEGFrameFactory.Frame(gb4, sz, new TimeStamp(18L * 6000L)),
        fr5,
    };
    frameEngine.addKnob(new FakeKnob(frames));

    frames =   new MPEGFrameFactory.Frame[]{
        fr5,
        new MPEGFrameFactory.Frame(gb6, sz, new TimeStamp(20L * 6000L)),
        new MPEGFrameFactory.Frame(gb7, sz, new TimeStamp(21L * 6000L)),
    };
    frameEngine.addKnob(new FakeKnob(frames));

    MPEGFrameEngine.MPEGImageSource mis11 = frameEngine.new MPEGImageSource(new TimeStamp(15L * 6000L));
    mis11.PTS = mis11.targetPTS;
    MPEGFrameEngine.MPEGImageSource mis21 = mis11.next();
    MPEGFrameEngine.MPEGImageSource mis31 = mis21.next();
    MPEGFrameEngine.MPEGImageSource mis4 = mis31.next();
    MPEGFrameEngine.MPEGImageSource mis5 = mis4.next();
    MPEGFrameEngine.MPEGImageSource mis6 = mis5.next();
    MPEGFrameEngine.MPEGImageSource mis7 = mis6.next();

    // Six next() calls still queue only one entry, and a single hunt walks across all three knobs
    // to fill 16 through 21 × 6000.
    assertEquals(1, frameEngine.unsatisfiedImages.size());
    frameEngine.huntNext(frameEngine.unsatisfiedImages.remove(0).get());
    assertTrue(gb2 == mis21.src);
    assertTrue(gb3 == mis31.src);
    assertTrue(gb4 == mis4.src);
    assertTrue(gb5 == mis5.src);
    assertTrue(gb6 == mis6.src);
    assertTrue(gb7 == mis7.src);
    System.out.println(gb7);
    System.out.println(mis7.src);

    // Stepping mis31 again returns the already linked mis4 object and queues nothing.
    assertEquals(0, frameEngine.unsatisfiedImages.size());
    assertTrue(mis4 == mis31.next());
    assertEquals(0, frameEngine.unsatisfiedImages.size());

    // 22 × 6000 lies past every knob, so the hunt falls back to the FakeGOP. There (22 − 21) ×
    // 6000 / 6000 = index 1, which selects gb8.
    MPEGFrameEngine.MPEGImageSource mis8 = mis7.next();
    assertEquals(1, frameEngine.unsatisfiedImages.size());
    frameEngine.huntNext(frameEngine.unsatisfiedImages.remove(0).get());
    assertEquals(0, frameEngine.unsatisfiedImages.size());

    assertTrue(gb8 == mis8.src);

    assertTrue(gb4 == mis5.prev().src);
  }



  public void testPrev()
      throws GOP.EmptyGOPException
  {
    Dimension sz = new Dimension(100, 100);
    GOP.Buffer gb1 = new GOP.Buffer(sz.width, sz.height, new int[0]);
    GOP.Buffer gb2 = new GOP.Buffer(sz.width, sz.height, new int[0]);
    GOP.Buffer gb3 = new GOP.Buffer(sz.width, sz.height, new int[0]);
    GOP.Buffer gb4 = new GOP.Buffer(sz.width, sz.height, new int[0]);
    GOP.Buffer gb5 = new GOP.Buffer(sz.width, sz.height, new int[0]);
    GOP.Buffer gb6 = new GOP.Buffer(sz.width, sz.height, new int[0]);
    GOP.Buffer gb7 = new GOP.Buffer(sz.width, sz.height, new int[0]);
    GOP.Buffer gb8 = new GOP.Buffer(sz.width, sz.height, new int[0]);
    // The GOP starts at 15 × 6000 with gb1..gb3, and the knob covers 17–19. So 17 and above come
    // from the knob, while 16 and 15 come from the GOP.
    MPEGFrameEngine frameEngine = new FakeMPEGFrameEngine(
        new FakeGOP[]{ new FakeGOP(15L * 6000L, new GOP.Buffer[]{gb1, gb2, gb3}) });
    frameEngine.shutdown();

    MPEGFrameFactory.Frame fr3 = new MPEGFrameFactory.Frame(gb3, sz, new TimeStamp(17L * 6000L));
    MPEGFrameFactory.Frame fr5 = new MPEGFrameFactory.Frame(gb5, sz, new TimeStamp(19L * 6000L));
    MPEGFrameFactory.Frame[] frames = new MPEGFrameFactory.Frame[] {
        fr3,
        new MPEGFrameFactory.Frame(gb4, sz, new TimeStamp(18L * 6000L)),
        fr5,
    };
    frameEngine.addKnob(new FakeKnob(frames));

    MPEGFrameEngine.MPEGImageSource mis4 = frameEngine.new MPEGImageSource(new TimeStamp(18L * 6000L));
    mis4.PTS = mis4.targetPTS;
    MPEGFrameEngine.MPEGImageSource mis3 = mis4.prev();
    MPEGFrameEngine.MPEGImageSource mis2 = mis3.prev();
    // One huntPrev fills mis3 from the knob and mis2 from GOP index (16 − 15) = 1, which is gb2.
    assertEquals(1, frameEngine.unsatisfiedImages.size());
    frameEngine.huntPrev(frameEngine.unsatisfiedImages.remove(0).get());
    assertTrue(gb3 == mis3.src);
    assertTrue(gb2 == mis2.src);
    
    // Stepping back again queues a new entry, and 15 × 6000 maps to GOP index 0, which is gb1.
    MPEGFrameEngine.MPEGImageSource mis1 = mis2.prev();
    assertEquals(1, frameEngine.unsatisfiedImages.size());
    frameEngine.huntPrev(frameEngine.unsatisfiedImages.remove(0).get());
    assertTrue(gb1 == mis1.src);
  }

  /**
   * @return the suite of tests being tested
   */
  public static TestSuite suite() {
    return new TestSuite(TestFrameEngine.class);
  }


  /**
   * Knob over a fixed frame array. Its span runs from the first to the last element's PTS, and
   * lookups need an exact PTS match.
   */
  private static class FakeKnob extends MPEGFrameFactory.Knob {
    private final MPEGFrameFactory.Frame[] frames;
    public FakeKnob(MPEGFrameFactory.Frame[] frames) {
      super(null);
      this.frames = frames;
    }
    public TimeStamp getFirstDTS() {
      // Returns the first frame's PTS as the first DTS.
      return frames[0].PTS;
    }
    public TimeStamp getLastPTS() {
      return frames[frames.length - 1].PTS;
    }
    /**
     * Linear scan that returns −1 for any PTS between or outside the stored frames.
     */
    public int pickFrameIndex(long targetPTS) {
      for (int i = 0; i < frames.length; i++) {
        if (frames[i].PTS.asLong() == targetPTS) return i;
      }
      return -1;
    }
    public boolean gopIsEmpty() {
      return false;
    }
    protected MPEGFrameFactory.Frame getOrderedFrame(int idx) {
      return frames[idx];
    }
    public boolean hasFrame(int l) {
      return l >= 0 && l < frames.length;
    }
    public Dimension aspectAdjustedSize() {
      return new Dimension(640, 480);
    }
    public int frameCount() {
      return frames.length;
    }
  }

  /**
   * Engine whose parser reports a 640×480 picture and fixed interpolation params. parse,
   * getVideoPID and vpiFor throw UnsupportedOperationException, so a test fails if it reaches
   * them.
   */
  private static class FakeMPEGFrameEngine extends MPEGFrameEngine {
    FakeGOP[] gops;
    FakeMPEGFrameEngine(final FakeGOP[] gops) {
      super(new MPEGFrameFactory.Parser () {
        public Dimension getAdjustedPictureSize() {
          return getPictureSize();
        }

        public MPEGFrameFactory.InterpolationParams getParams() {
          return new MPEGFrameFactory.InterpolationParams(new TimeStamp(90000L * 0), new TimeStamp(10 * 90000L), 0L, 5000000L);
        }

        public Dimension getPictureSize() {
          return new Dimension(640, 480);
        }

        public GOP parse(Iterator<PacketInterpreter> iter) {
          throw new UnsupportedOperationException();
        }

        public int getVideoPID() {
          throw new UnsupportedOperationException();
        }

        public Iterator vpiFor(long guessedOffset) {
          throw new UnsupportedOperationException();
        }
      });
      this.gops = gops;
    }

    /**
     * Ignores the target and always returns the first GOP, so every fallback lookup resolves
     * inside that one GOP.
     */
    protected MPEGFrameFactory.ParseState findLax(TimeStamp targetDTS) {
      return new MPEGFrameFactory.ParseState(null, gops[0]);
    }
  }


  /**
   * GOP where frame idx has PTS baseDTS + idx × 6000 and render() returns the given buffers. The
   * other frame accessors throw UnsupportedOperationException.
   */
  private static class FakeGOP extends MPEG2GOP {
    private final long baseDTS;
    private final GOP.Buffer[] zz;
    private final int framePeriod = 6000;
    public FakeGOP(long baseDTS, GOP.Buffer[] zz) {
      super("for debugging only");
      this.baseDTS = baseDTS;
      this.zz = zz;
    }

    public int findOrderedFrame(long targetDTS) {
      // Steps of 6000 ticks from baseDTS: with base 21 × 6000, a target of 22 × 6000 gives (132000
      // − 126000) / 6000 = 1.
      long idx =(targetDTS - this.baseDTS) / framePeriod;
      return !hasFrame((int)idx) ? -1 : (int)idx;
    }

    public MPEG2GOP.Frame getOrderedFrame(int idx) {
      throw new UnsupportedOperationException();
    }
    public TimeStamp getPTS(int idx) {
      return new TimeStamp(baseDTS + idx * framePeriod);
    }
    protected MPEG2GOP.Frame getShuffledFrame(int idx) {
      throw new UnsupportedOperationException();
    }
    public Iterator framesInTemporalOrder() {
      throw new UnsupportedOperationException();
    }
    protected MPEG2GOP.Frame lastIFrame() {
      throw new UnsupportedOperationException();
    }
    public MPEG2GOP nextFrom(VideoPacketIterator iter)
        throws GOP.EmptyGOPException
    {
      throw new UnsupportedOperationException();
    }
    public ByteSequence asByteSequence() {
      throw new UnsupportedOperationException();
    }

    public GOP.Buffer[] render()
        throws IOException
    {
      return zz;
    }
    public Dimension aspectAdjustedSize() {
      return new Dimension(640, 480);
    }
    public TimeStamp firstPTS() {
      return new TimeStamp(baseDTS);
    }
    public TimeStamp lastPTS() {
      // One period past the last frame: two buffers at base 21 × 6000 give 23 × 6000, while the
      // last frame sits at 22 × 6000.
      return new TimeStamp(baseDTS + zz.length * framePeriod);
    }
    public int frameCount() {
      throw new UnsupportedOperationException();
    }

    public boolean isEmpty() {
      return false;
    }

    /**
     * findOrderedFrame relies on this check to return −1 for indices outside 0..length−1.
     */
    public boolean hasFrame(int l) {
      return l >= 0 && l < zz.length;
    }
  }
}
