package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.CachingIterator;
import com.evtario.jmftoy.ExceptionPanel;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.pi.MPEGProgramMapTable;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ProgramElement;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Instantiate it and get an image for a particular DTS via a call to
 * {@link #getPictureNear(TimeStamp) }.
 * Check the exception panel if your image doesn't show up.
 */
public class MPEGFrameEngine extends MPEGFrameFactory implements Runnable
{
  /** the unsatisfiedImages list is sorted by target time stamp.
   *  The images are only held weakly, so abandoned ones can be collected.
   */
  List<WeakReference<MPEGImageSource>> unsatisfiedImages =
    new ArrayList<WeakReference<MPEGImageSource>>();
  /**
   * A pending {early, late} precache request, or null when there is none.
   */
  TimeStamp[] precacheBounds = null;
  private boolean running;
  private final GOP.Buffer ERR = new GOP.Buffer(
      rawPictureSize.width, rawPictureSize.height, 0xffcccccc);
  /**
   * Shows the heap limit in MB, for example a maxMemory of 536870912 bytes gives "-Xmx512M".
   */
  private final GOP.Buffer OOM = GOP.messageImage(rawPictureSize,
      "out of memory", "-Xmx" + //$NON-NLS-1$ //$NON-NLS-2$
      Runtime.getRuntime().maxMemory()/1024/1024 + "M", Color.ORANGE); //$NON-NLS-1$
  ExceptionPanel exceptionPanel =
    ExceptionPanel.jigger("Uh oh!"); //$NON-NLS-1$

  public MPEGFrameEngine(Parser parser)
  {
    super(parser);
    running = true;
    // Started last, so the thread only ever sees a fully built engine; daemon, so it never keeps
    // the JVM alive.
    Thread t = new Thread(this, "frameEngine"); //$NON-NLS-1$
    t.setPriority(Thread.MIN_PRIORITY);
    t.setDaemon(true);
    t.start();
  }
  /**
   * @throws IllegalArgumentException if we can't figure it out
   * @return a parser for the first MPEG-1/2 or H.264 video element.
   */
  public static Parser magicallyChooseParser(TransportPacketBag bag)
  {
    // Takes the first MPEG-1/2 or H.264 element in streamInfo order; other entries are skipped.
    MPEGProgramMapTable child = PictureHunter.findPMT(bag, 10000000);
    for (PacketInterpreter pi : child.streamInfo)
    {
      if (pi instanceof ProgramElement == false)
        continue;
      ProgramElement elt = (ProgramElement) pi;
      int pid = elt.decoder.getElementaryPID();
      if (elt.decoder.isMPEG12())
        return new MPEG2Parser(bag, pid,
            PictureHunter.findVideoStream(bag, pid));
      else if (elt.decoder.isH264())
        return new H264Parser(bag, pid,
            PictureHunter.findVideoStream(bag, pid));
    }
    throw new IllegalArgumentException(
        "Unable to determine video PID"); //$NON-NLS-1$
  }

  /**
   * Returns at once; the picture is filled later by the worker thread. Use getDTS with a listener
   * to learn when.
   */
  public MPEGImageSource getPictureNear(TimeStamp tgtDTS)
  {
    MPEGImageSource rval = new MPEGImageSource(tgtDTS);
    addWork(rval);
    return rval;
  }

  /**
   * Caller must hold the engine lock.
   */
  private void purge()
  {
    for (Iterator<WeakReference<MPEGImageSource>> iter =
        unsatisfiedImages.iterator(); iter.hasNext();)
    {
      WeakReference<MPEGImageSource> x = iter.next();
      if (x.get() == null)
        iter.remove();
    }
  }
  /**
   * WorkSorter throws IllegalStateException when it meets a cleared reference; purge drops those
   * and the insert is retried. The retry ends because rval itself is still held by the caller and
   * cannot be cleared.
   */
  private synchronized void addWork(MPEGImageSource rval)
  {
    for (;;)
    {
      try
      {
        Util.binarySearchInsert(unsatisfiedImages,
            new WeakReference<MPEGImageSource>(rval), new WorkSorter());
        break;
      } catch (IllegalStateException x)
      {
        // odds are, the unsatisfiedImages array has some unreachable junk
        // in it.  So remove it.
        purge();
        continue;
      }
    }
    System.out
    .println(Messages.getString("MPEGFrameEngine.1") + unsatisfiedImages.size()); //$NON-NLS-1$
    notifyAll();
  }
  @Override
  public void run()
  {
    // Errors are reported and the loop keeps going; an out-of-memory error first softens every
    // knob so they can be reclaimed.
    while (running)
    {
      try
      {
        iterate();
      } catch (RuntimeException e)
      {
        e.printStackTrace();
        exceptionPanel.addException(e);
        exceptionPanel.popUp();
      } catch (OutOfMemoryError e)
      {
        soften();
        exceptionPanel.addException(e);
        exceptionPanel.popUp();
      }
    }
  }
  private void iterate()
  {
    Object work_ = getWork();
    if (work_ == null)
      return;
    System.out.println(work_);
    if (work_ instanceof MPEGImageSource)
      workImageSource((MPEGImageSource)work_);
    else
    {
      // The only other work type is the two-element array taken from precacheBounds.
      TimeStamp[] x = (TimeStamp[]) work_;
      workPrecache(x[0], x[1]);
    }
    reportFreeMemory();
  }
  /**
   * Holds the image's lock throughout, so its setSource and links can't change mid-hunt.
   * Neighbours are hunted only after this image has a PTS, since they are located relative to it.
   */
  private void workImageSource(MPEGImageSource work)
  {
    try
    {
        synchronized(work)
        {
            if (work.src == null)
                doWorkNear(work);
            if (work.PTS == null)
                return; // couldn't find an appropriate frame
            // so no sense in looking for prev/next
            MPEGImageSource next = deref(work.next);
            if (next != null && next.src == null)
                huntNext(work);
            MPEGImageSource prev = deref(work.prev);
            if (prev != null && prev.src == null)
                huntPrev(work);
        }
    }
    catch(GOP.EmptyGOPException e)
    {
        testPattern(work,true);
    }
    catch (OutOfMemoryError e)
    {
      oomPattern(work);
      // Rethrown so run() softens all knobs and reports the error.
      throw e; // leak out some diagnostics.
    }
  }
  private synchronized void removeWork(MPEGImageSource work)
  {
    for (Iterator<WeakReference<MPEGImageSource>> iter =
        unsatisfiedImages.iterator(); iter.hasNext();)
    {
      WeakReference<MPEGImageSource> wr = iter.next();
      if (work == wr.get())
        iter.remove();
    }
  }

  /**
   * Skips cleared references, so next() only yields live referents.
   */
  public static class DerefIterator<T,R extends Reference<T>>
      extends CachingIterator<T> {
    private Iterator<R> base;
    public DerefIterator(Iterator<R> base)
    {
      this.base = base;
    }
    @Override
    protected T manufactureForCache()
    {
      for (;;)
      {
        if (!base.hasNext())
          return null;
        R ref = base.next();
        T rval = ref.get();
        if (rval != null)
          return rval;
      }
    }

    @Override
    public void remove() {
      base.remove();
    }
  }

  /**
   * Finds a cached knob holding work.PTS and fills each next neighbour from the following frame.
   * When the knob runs out, it moves to the next cached knob only if that one holds the frame
   * right after the boundary; otherwise it parses from the stream.
   */
  protected void huntNext(MPEGImageSource work)
      throws GOP.EmptyGOPException {
    Iterator<MPEGFrameFactory.Knob> iter = new DerefIterator<Knob,SoftReference<Knob>>(knobs.iterator());
    while (iter.hasNext())
    {
      MPEGFrameFactory.Knob knob = iter.next();
      TimeStamp currPTS = work.PTS;
      // presentation time stamp
      int idx = knob.pickFrameIndex(currPTS);
      if (idx >= 0)
      {
        removeWork(work);
        ++idx;
        MPEGImageSource curr = deref(work.next);
        // Soften after reading curr: the local keeps it reachable while the link becomes soft.
        work.soften();
        while (curr != null)
        {
          if (knob.hasFrame(idx) == false)
          {
            TimeStamp boundaryDTS = work.PTS;
            knob = ifNextKnobMatches(iter, boundaryDTS);
            if (knob != null)
            {
              // The frame just after the last one filled.
              idx = knob.pickFrameIndex(boundaryDTS
                  .plus(1L));
              if (!knob.hasFrame(idx))
              {
                testPattern(work, true);
                return;
              }
            }
            else
            {
              huntNext2(work,boundaryDTS);
              return;
            }
          }
          curr.setSource(knob.getOrderedFrame(idx));
          work = curr;
          curr = deref(work.next);
          work.soften();
          ++idx;
        }
        return; // we satisfied the work; it ought to be removed from
        // workImages.
      }
    }
    // didn't find a GOP
    removeWork(work);
    huntNext2(work, work.PTS);
  }
  /**
   * findLax starts before the boundary; advancing until the GOP no longer ends before it lands on
   * the GOP containing the boundary or the next one.
   */
  private void huntNext2(MPEGImageSource work, TimeStamp boundaryDTS)
  throws GOP.EmptyGOPException
  {
    ParseState x = findLax(boundaryDTS.minus(1L));
    // x has to be at earlier gop
    while (x.gop.beforePTS(boundaryDTS))
      x.advance();
    Knob knob = new Knob(x.gop);
    addKnob(knob);
    int idx = knob.pickFrameIndex(boundaryDTS);
    if (idx < 0)
    {
      // A boundary at or after the GOP's last PTS has no later frame to give.
      if (boundaryDTS.ge(knob.getLastPTS()))
      {
        testPattern(work, true);
        return;
      }
      else
      {
        // appears that the PTS == something in an uncached knob to our right...
        // start indexing here.
        idx = 0;
      }
    }
    ++idx;
    MPEGImageSource curr = deref(work.next);
    work.soften();
    try{
    while (curr != null)
    {
      // for the remainder
      if (knob.hasFrame(idx))
      {
        curr.setSource(knob.getOrderedFrame(idx));
        work = curr;
        curr = deref(work.next);
        work.soften();
        ++idx;
        continue;
      }
      else
      {
        // try next one down!
        x.advance();
        knob = new Knob(x.gop);
        addKnob(knob);
        idx = knob.pickFrameIndex(work.PTS);
        if (idx < 0)
        {
          // the knob doesn't match the desired reference point
          idx = 1;
          continue;
        }
        // else it worked: keep going straight-ahead
        ++idx;
        continue;
      }
    }
    }
    catch(GOP.EmptyGOPException e)
    {
        testPattern(work,true);
    }
  }
  /**
   * Consumes exactly one element of iter, and returns it only if its GOP holds the frame after the
   * boundary.
   */
  private static Knob ifNextKnobMatches(Iterator<Knob> iter,
      TimeStamp boundaryDTS)
  {
    if (!iter.hasNext())
      return null;
    Knob knob = iter.next();
    if (knob.gop.findOrderedFrame(boundaryDTS.plus(1L)) < 0)
    {
      // don't match
      return null;
    }
    // found a match
    return knob;
  }
  public void huntPrev(MPEGImageSource work)
    throws GOP.EmptyGOPException
  {
    for (ListIterator<SoftReference<Knob>> iter =
        knobs.listIterator();iter.hasNext();)
    {
      Knob knob = iter.next().get();
      if (knob == null)
        continue;
      if (work.PTS == null)
      {
          testPattern(work,false);
          return;
      }
      TimeStamp currDTS = work.PTS;
      int idx = knob.pickFrameIndex(currDTS);
      // Index 0 means the PTS is this knob's first frame, with nothing earlier in it; such knobs
      // are skipped and the stream search below takes over.
      if (idx > 0)
      {
        // Steps the cursor back before this knob, so the first previous() in ifPrevKnobMatches
        // returns the knob before it, not this one again.
        iter.previous();
        removeWork(work);
        --idx;
        MPEGImageSource curr = deref(work.prev);
        work.soften();
        while (curr != null)
        {
          if (knob.hasFrame(idx) == false)
          {
            TimeStamp boundaryDTS = knob.getFirstIDTS();
            knob = ifPrevKnobMatches(iter, boundaryDTS);
            if (knob != null)
            {
              idx = knob.frameCount() - 1;
            }
            else
            {
              huntPrev2(work, boundaryDTS);
              return;
            }
          }
          curr.setSource(knob.getOrderedFrame(idx));
          work = curr;
          curr = deref(work.prev);
          work.soften();
          --idx;
        } // while we have stuff to fill in
        return; // we satisfied the work; it ought to be removed from
        // workImages.
      } // if (idx>0)
    }
    // didn't find a GOP
    removeWork(work);
    huntPrev2(work, work.PTS);

  }

  private void huntPrev2(MPEGImageSource work, TimeStamp boundaryPTS)
  throws GOP.EmptyGOPException
{
  // Nothing precedes the stream's first PTS.
  if (boundaryPTS.le(iparams.firstPTS))
  {
    testPattern(work,false);
    return;
  }
  ParseState x = findLax(boundaryPTS.minus(4000L));
    // A GOP starting exactly at the boundary has no earlier frame in it.
    if (x.gop.firstPTS().equals(boundaryPTS))
    {
      testPattern(work, false);
      return;
    }

  TimeStamp lastPTS;
  TimeStamp firstPTS;
  lastPTS = x.gop.lastPTS();
  firstPTS = x.gop.firstPTS();

  while (x.gop.beforePTS(boundaryPTS.minus(2L)))
  {
    x.advance();
    lastPTS = x.gop.lastPTS();
    firstPTS = x.gop.firstPTS();
  }
  Knob knob = new Knob(x.gop);
  addKnob(knob);
  int idx = knob.pickFrameIndex(boundaryPTS);
  --idx;
  MPEGImageSource curr = deref(work.prev);
  work.soften();
  while (curr != null)
  {
    if (knob.hasFrame(idx))
    {
      curr.setSource(knob.getOrderedFrame(idx));
      work = curr;
      curr = deref(curr.prev);
      work.soften();
      --idx;
      continue;
    }
    else
    {
      // Continues from the last image filled when this knob runs out.
      huntPrev2(work,work.PTS);
      return;
    }
  }
}

  /**
   * Fills every neighbour in one direction with the grey ERR picture, starting with the neighbour
   * rather than work itself. Each filled image gets a self-link, so deref of that link returns a
   * filled image and later hunts stop there.
   */
  private void testPattern(MPEGImageSource work, boolean nextNotPrev)
  {
    MPEGImageSource curr = work;
    curr = deref(nextNotPrev?curr.next:curr.prev);
    work.soften();
    while (curr != null)
    {
      curr.setSource(ERR, null);
      work = curr;
      curr = deref(nextNotPrev?curr.next:curr.prev);
      work.soften();
      // prevent further attempts to hunt up/down.
      if (nextNotPrev)
        work.next = work;
      else
        work.prev = work;
    }
  }

  /**
   * Walks forward, then backward, self-linking both sides of every image it visits, which cuts the
   * chain into isolated images so nothing tries to fill them later. Images whose needsWork is true
   * get the OOM picture.
   */
  private void oomPattern(MPEGImageSource work)
  {
    MPEGImageSource curr = work;
    if (work.needsWork())
      work.setSource(OOM, null);
    MPEGImageSource temp;
    for (;;)
    {
        temp = curr;
        curr = deref(curr.next);
        // prevent further attempts to fill in if/when it gets a mem.
        temp.next = temp;
        if (curr == null)
          break;
        curr.prev = curr;
        if (curr.needsWork())
          curr.setSource(OOM, null);
    }
    curr = work;
    for (;;)
    {
        temp = curr;
        curr = deref(curr.prev);
        temp.prev = temp;
        if (curr == null)
          return;
        curr.next = curr;
        if (curr.needsWork())
          curr.setSource(OOM, null);
    }
  }

  private static Knob ifPrevKnobMatches(ListIterator<SoftReference<Knob>> iter,
      TimeStamp boundaryDTS)
  {
    Knob knob;
    do
    {
      if (iter.hasPrevious() == false)
        return null;
      knob = iter.previous().get();
    } while (knob == null);
    if (boundaryDTS != knob.getLastPTS())
    {
      // don't match
      return null;
    }
    // found a match
    return knob;
  }
  /**
   * Cached knobs first, then parsing. If the stream ends first, work keeps a null PTS and its
   * neighbours are not hunted.
   */
  private void doWorkNear(MPEGFrameEngine.MPEGImageSource work)
      throws GOP.EmptyGOPException
  {
    // step 1: are we near any knobs?
    Iterator<Knob> iter = new DerefIterator<Knob,SoftReference<Knob>>(knobs.iterator());
    while (iter.hasNext())
    {
      MPEGFrameFactory.Knob knob = iter.next();
      if (knob.pickFrameIndex(work.targetPTS) >= 0)
      {
        satisfyUsing(knob, work);
        return;
      }
    }

    // step 2: that didn't work. Find closest GOP and install it as a knob

    ParseState x = findLax(work.targetPTS);
    while (x.gop != null)
    {
      if (!x.gop.beforePTS(work.targetPTS))
      {
        Knob knob = new Knob(x.gop);
        addKnob(knob);
        satisfyUsing(knob, work);
        // The target lies outside the frames this GOP can give, so its first frame stands in.
        if (work.src == null)
        {
          // fall back to the knob's first frame.
          Frame fr0 = knob.getOrderedFrame(0);
          work.setSource(fr0);
        }
        // then satisfy as many other work images as possible.
        satisfyUsing(knob);
        return;
      }
      x.advance();
    }
  }
  /**
   * Returns false and leaves x untouched when the knob lacks the target.
   */
  private static boolean satisfyUsing(Knob knob, MPEGFrameEngine.MPEGImageSource x)
  {
    Frame frame;
    int idx = knob.pickFrameIndex(x.targetPTS);
    if (idx >= 0)
      frame = knob.getOrderedFrame(idx);
    else
      return false;
    x.setSource(frame);
    return true;
  }

  private static void reportFreeMemory() {
      Runtime rt = Runtime.getRuntime();
      System.out.println(rt.freeMemory()/1024/1024+"M/"+rt.totalMemory()/1024/1024+Messages.getString("MPEGFrameEngine.3")); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * The loop runs without the engine lock; only the copy and each removal take it. setSource locks
   * the image and runs listeners, so the lock order stays image then engine, as in workImageSource
   * and ensureNotLost.
   */
  private void satisfyUsing(MPEGFrameFactory.Knob knob)
  {
    ArrayList<WeakReference<MPEGImageSource>> copy;
    synchronized(this)
    {
        copy = new ArrayList<WeakReference<MPEGImageSource>>(unsatisfiedImages);
    }
    for (WeakReference<MPEGImageSource> wr : copy)
    {
      MPEGImageSource x = wr.get();
      if (x==null)
      {
          synchronized(this)
          {
              unsatisfiedImages.remove(wr);
          }
          System.out.println(Messages.getString("MPEGFrameEngine.4")); //$NON-NLS-1$
          continue;
      }
      if (x.src != null)
        continue;
      if (satisfyUsing(knob, x))
      {
        synchronized(this)
        {
            // I've satisfied a work-image. Remove it
            unsatisfiedImages.remove(wr);
        }
        System.out.println(Messages.getString("MPEGFrameEngine.5")); //$NON-NLS-1$
      }
    }
  }

  /**
   * A pending precache request always goes before image work. Waits in 10 s slices, and returns
   * null only once running is false.
   */
  private synchronized Object getWork()
  {
    while (running)
    {
      while (running && !hasWork())
      {
        try
        {
          this.wait(10000);
        } catch (InterruptedException e)
        {
          e.printStackTrace();
        }
      }
      if (precacheBounds != null)
      {
        TimeStamp[] rval = precacheBounds;
        precacheBounds = null;
        return rval;
      }
      Iterator<WeakReference<MPEGImageSource>> iter = unsatisfiedImages.iterator();
      while (iter.hasNext())
      {
          WeakReference<MPEGImageSource> x = iter.next();
          MPEGImageSource rval = x.get();
          // The entry leaves the queue while it is worked on; ensureNotLost, next() and prev() can
          // queue the image again.
          iter.remove(); // so that everybody gets a piece of the pie.
          if (rval != null)
              return rval;
      }
    }
    return null;
  }
  public synchronized boolean hasWork()
  {
    return !unsatisfiedImages.isEmpty() || precacheBounds != null;
  }
  /**
   * Ask an engine to precache a block of MPEG frames
   */
  public void precache(TimeStamp dtsEarly, TimeStamp dtsLate)
  {
      //soften existing known GOPs that lie outside the precache bounds
      // (to make it so we don't lose things we want)
      // a GOP is "outside" if:
      //   a) its last timestamp lies before dtsEarly
      // or
      //   b) its first *renderable* timestamp is after dtsLate
    Iterator<Knob> iter = new DerefIterator<Knob,SoftReference<Knob>>(new ArrayList<SoftReference<Knob>>(knobs).iterator());
    while (iter.hasNext())
    {
        Knob knob = iter.next();
        try
        {
            if (knob.gop.lastPTS().lt(dtsEarly) ||
                knob.gop.firstRenderablePTS().gt(dtsLate))
            {
                // we aren't part of the precache range anymore
              knob.soften();
            }
        } catch (GOP.EmptyGOPException e) { /* ignore */ }
    }
    // do the actual precaching work
    synchronized(this)
    {
        // A newer call replaces an unconsumed earlier request. The worker is not notified here; it
        // sees the request when its wait times out (at most 10 s) or on the next addWork.
        precacheBounds = new TimeStamp[] { dtsEarly, dtsLate };
    }
  }
  /**
   * Actually contract to precache a block of MPEG frames
   */
  private void workPrecache(TimeStamp dtsEarly, TimeStamp dtsLate)
  {
      List<Knob> knobCopy = new ArrayList<Knob>();
      Iterator<Knob> iter = new DerefIterator<Knob,SoftReference<Knob>>(knobs.iterator());
      while (iter.hasNext())
          knobCopy.add(iter.next());
      // Narrows the range against the cached knobs; null means nothing is left to parse.
      TimeStamp[] x = Util.reduce(dtsEarly,dtsLate,knobCopy);
      if (x == null)
          return;
      if (x[0] == dtsEarly && x[1] != dtsLate)
          ;
      dtsEarly = x[0];
      dtsLate = x[1];
      try
      {
      ParseState state = findLax(dtsEarly);
      while (state.gop.beforePTS(dtsEarly)) state.advance();
      // A newly posted precache request ends this pass early; getWork then hands out the new
      // bounds.
      while (precacheBounds == null)
      {
        Knob knob = new Knob(state.gop);
        addKnob(knob);
        satisfyUsing(knob);
        if (state.gop.beforePTS(dtsLate))
          state.advance();
        else
          break;
      }
      }
      catch(GOP.EmptyGOPException e){}
  }


  protected void soften()
  {
      Iterator<Knob> iter =
          new DerefIterator<Knob,SoftReference<Knob>>(new ArrayList<SoftReference<Knob>>(knobs).iterator());
      while (iter.hasNext())
      {
          Knob knob = iter.next();
          knob.soften();
      }
  }

  public synchronized void shutdown()
  {
    running = false;
    notifyAll();
  }

  /**
   * targetPTS is null for neighbours made by next()/prev(); those are filled by hunting from a
   * neighbour that has a PTS. A new neighbour holds its origin strongly, while the origin holds it
   * only softly.
   */
  public class MPEGImageSource extends AbstractImageRelay
  {
    public TimeStamp PTS;
    final protected TimeStamp targetPTS;

    /** the GOP time code of the frame, if known. */
    public int gopTimeCode = -1;

    /** index below gopTimeCode */
    public int intraGOPindex;
    /**
     * the neighbouring images: either the image itself, or a Reference
     * to it.
     */
    private Object next, prev;

    /**
     * Null until the picture is set, which happens once.
     */
    protected GOP.Buffer src; // only hold onto the converted picture.
    public static final int hintFlags = ImageConsumer.COMPLETESCANLINES
    | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME
    | ImageConsumer.TOPDOWNLEFTRIGHT;


    List<DTSListener> listeners = new LinkedList<DTSListener>();

    Exception stackTrace = null;



    public MPEGImageSource(TimeStamp targetDTS)
    {
      this.targetPTS = targetDTS;
    }

        /**
         * Returns a scaled version of this MPEGImageSource, using a fast
         * scaling algorithm.
         */
        public Image asOfficialSize(Component c)
        {
            // adding a consumer from this activates production.
            return c
            .createImage(this)
            .getScaledInstance(
                    pictureSize.width, pictureSize.height,
                                    Image.SCALE_FAST);
        }

    /** gets the DTS for this image.  Might return null if the image
     * has not yet been-pulled from MPEG
     * @param listener notified once the image arrives; may be null.
     * @return null, or the DTS.
     */
    public synchronized TimeStamp getDTS(DTSListener listener)
    {
      if (src == null)
      {
        if (listener != null)
          listeners.add(listener);
        return null;
      }
      return PTS;
    }

    @Override
    synchronized public void addConsumer(ImageConsumer ic)
    {
      if (consumers.contains(ic))
        return;
      super.addConsumer(ic);
      ic.setDimensions(rawPictureSize.width, rawPictureSize.height);
      ic.setHints(hintFlags);
    }
    @Override
    synchronized public void startProduction(ImageConsumer ic)
    {
      super.startProduction(ic);
      if (src == null)
        ensureNotLost();
      else
        spew();
    }

    /**
     * Forward first, then backward; if no member has a PTS, nothing is queued here.
     */
    private void ensureNotLost()
    {
      // ensure that *some* member of this chain is working to satisfy this
      // request.
      MPEGImageSource scan = this;
      while (scan != null)
      {
        if (scan.PTS != null)
        {
          addWork(scan);
          return;
        }
        scan = deref(scan.next);
      }
      scan = this;
      while (scan != null)
      {
        if (scan.PTS != null)
        {
          addWork(scan);
          return;
        }
        scan = deref(scan.prev);
      }
    }
    /**
     * Sends the whole picture in one pass; the scan width equals the row width.
     */
    private void spew()
    {
      DirectColorModel colorModel = getColorModel();
      setColorModel(colorModel);
      setPixels(0,0, src.width, src.height, colorModel, src.pixels, 0, src.width);
      imageComplete(ImageConsumer.STATICIMAGEDONE);
    }

    @Override
    synchronized public void requestTopDownLeftRightResend(ImageConsumer ic)
    {
      super.requestTopDownLeftRightResend(ic);
      if (src != null)
        spew();
    }

    public synchronized void setSource(GOP.Buffer prod, TimeStamp PTS)
    {
      if (prod.width != rawPictureSize.width ||
          prod.height != rawPictureSize.height)
      {
        throw new IllegalArgumentException(
            Messages.getString("MPEGFrameEngine.6") + //$NON-NLS-1$
            prod.width + "x" + prod.height + " != " + rawPictureSize); //$NON-NLS-1$ //$NON-NLS-2$
      }
      // setSource may be called only once per image: a second call prints where the first happened
      // and throws.
      if (listeners == null)
      {
        stackTrace.printStackTrace();
        throw new NullPointerException("gar!");  //$NON-NLS-1$
      }


      this.PTS = PTS;

      src = prod;

      if (consumers.size() > 0)
        spew();
      for (DTSListener x : listeners)
        x.gotPTS(this);
      listeners = null;
      // remembers where the source was set, reported if it is set again.
      stackTrace = new Exception(Messages.getString("MPEGFrameEngine.10"));  //$NON-NLS-1$
    }
    public void setSource(Frame frame)
    {
      if (frame instanceof FramePlus)
      {
        gopTimeCode = ((FramePlus)frame).gopTimeCode;
        intraGOPindex = ((FramePlus) frame).intraGOPindex;
      }
      setSource(frame.buf, frame.PTS);
    }

    /**
     * Makes a placeholder when the link is missing or collected. If this image has no PTS yet, its
     * own work hunts the neighbour once it gets one.
     */
    synchronized public MPEGImageSource next()
    {
      if (next == null || deref(next) == null)
      {
        MPEGImageSource x = new MPEGImageSource(null);
        next = new SoftReference<MPEGImageSource>(x);
        x.prev = this;
        if (PTS != null) // hunting from here fills in the new neighbour.
          addWork(this);
      }
      return deref(next);
    }
    synchronized public MPEGImageSource prev()
    {
      if (prev == null || deref(prev) == null)
      {
        MPEGImageSource x = new MPEGImageSource(null);
        prev = new SoftReference<MPEGImageSource>(x);
        x.next = this;
        if (PTS != null) // hunting from here fills in the new neighbour.
          addWork(this);
      }
      return deref(prev);
    }
    /** @return whether this image or one of its neighbours still lacks a
     * picture.
     */
    synchronized public boolean needsWork()
    {
      MPEGImageSource p = deref(prev), n = deref(next);
      return (src == null) || // i.e., I have no info
      ((p != null) && p.src == null) ||
        ((n != null) && n.src == null);
    }
    /**
     * Links become soft so neighbours can be reclaimed under memory pressure; links that are
     * already references are kept.
     */
    public void soften()
    {
      if (next != null && next instanceof Reference == false)
        next = new SoftReference<Object>(next);
      if (prev != null && prev instanceof Reference == false)
        prev = new SoftReference<Object>(prev);
    }
  } // class MPEGImageSource

  /**
   * Class to order the MPEGImageSources.
   */
  private static class WorkSorter implements Comparator
  {

    /**
     * Orders by targetPTS, falling back to PTS for placeholders. Never returns 0: ties return 1.
     */
    @SuppressWarnings("unchecked")
    public int compare(Object o1, Object o2)
    {
      MPEGImageSource is1 = (MPEGImageSource) o1;
      WeakReference<MPEGImageSource> wr2 = (WeakReference<MPEGImageSource>) o2;
      MPEGImageSource is2 = wr2.get();
      if (is1 == null || is2 == null)
        throw new IllegalStateException(Messages.getString("MPEGFrameEngine.11")); //$NON-NLS-1$
      TimeStamp dts1 = is1.targetPTS != null ? is1.targetPTS : is1.PTS;
      TimeStamp dts2 = is2.targetPTS != null ? is2.targetPTS : is2.PTS;
      if (dts1 == null)
        throw new NullPointerException("how can you have a null targetDTS?");  //$NON-NLS-1$
      if (dts2 == null)
        throw new NullPointerException("how can you have a null targetDTS?");  //$NON-NLS-1$
      if (dts1.lt(dts2))
        return -1;
      return 1;
    }
  }

  public static interface DTSListener
  {
    void gotPTS(MPEGImageSource downlink);
  }

  /**
   * Accepts a Reference, an image or null; null gives null.
   */
  protected static MPEGImageSource deref(Object x)
  {
    if (x instanceof Reference)
    {
      @SuppressWarnings("unchecked")
      Reference<MPEGImageSource> r = (Reference<MPEGImageSource>)x;
      return r.get();
    }
    return (MPEGImageSource) x;
  }
  private static DirectColorModel getColorModel()
  {
    // 24-bit RGB with no alpha: red in bits 16-23, green 8-15, blue 0-7. The top byte, like the ff
    // of ERR's 0xffcccccc, is ignored and pixels are opaque.
    return new DirectColorModel(24, 0xff0000, 0xff00, 0xff);
  }
  public boolean inBounds(TimeStamp dts)
  {
    // Both ends inclusive.
    return iparams.firstDTS.le(dts) && iparams.lastDTS.ge(dts);
  }
}
