/*
 * A Swing component that draws one or more data models inside a plot area, the core, framed by a
 * vertical axis on the left and a horizontal axis below. The plot is rendered off-screen into
 * graphCache. paintComponent paints the axes and then copies that image into the core. When a
 * model reports new points at an end, only those points are drawn onto the cache. Any other change
 * discards the cache content and redraws every model through a GraphPainter queued on the Swing
 * event thread. A newer painter supersedes an older one, because each painter compares itself with
 * regraphThread. setAxes must be called before the component is resized or painted, since
 * adjustCore and paintComponent dereference both axes.
 */
package com.evtario.jmftoy.timegraph;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/** A graph component with axes and a cached plot area. Subclass this
  * to make an instance with specific data type parameters.
  */
public class GenericGraph
  <T1 extends Comparable, I1, S1, T2 extends Comparable, I2, S2>
  extends JComponent
  implements GraphDataModel.Listener<T1, T2>
{

  /* ******************************************************************** *
   * Variables                                                            *
   * ******************************************************************** */

  protected HorizontalAxis<T1, I1, S1> ha;
  /**
   * Both axes stay null until setAxes is called.
   */
  protected VerticalAxis<T2, I2, S2> va;

  /**
   * The data range that each model's prepare receives to map values to pixels. It is replaced only
   * through setWindow.
   */
  protected Window<T1, T2> window;

  /**
   * Models are drawn in list order, so later models paint over earlier ones.
   */
  protected List<GraphDataModel<T1, T2>> data = new ArrayList<GraphDataModel<T1,T2>>();

  /**
   * The plot area in component coordinates: x is the vertical axis width, and height is the
   * component height minus the horizontal axis height. These starting values hold only until the
   * first adjustCore.
   */
  protected Rectangle core = new Rectangle(100, 0, 500, 350);
  protected BufferedImage graphCache;

  protected EventListenerList listeners = new EventListenerList();

  /* ******************************************************************** *
   * Static helper methods                                                *
   * ******************************************************************** */

  public static BufferedImage imageForCore(Rectangle core)
  {
    // ARGB lets the erase in GraphPainter leave nearly transparent pixels, so the background
    // filled in paintComponent shows through the plot.
    BufferedImage rval = new BufferedImage(
                                           core.width,
                                           core.height,
                                           BufferedImage.TYPE_INT_ARGB
                                           );
    return rval;
  } // end imageForCore()

  /* ******************************************************************** *
   * Constructor(s)                                                       *
   * ******************************************************************** */

  public GenericGraph()
  {
    super();

    // The promise to be opaque holds because paintComponent fills the whole component with the
    // background.
    setOpaque(true);

    addComponentListener(
                         new ComponentAdapter()
                         {
                           public void componentResized(ComponentEvent e)
                           {
                             adjustCore(); // TODO if not due to scroll
                             repaint();
                           }
                         }
                         );

    // A starting cache sized to the default core, so paintComponent has an image to draw before
    // the first layout.
    graphCache = imageForCore(core);
  } // end constructor

  /* ******************************************************************** *
   * Public API                                                           *
   * ******************************************************************** */

  public void addModel(GraphDataModel<T1, T2> model)
  {
    // Each call also adds one more resize listener, so with n models a resize runs adjustCore n +
    // 1 times.
    model.addDataListener(this);
    data.add(model);

    addComponentListener(
                         new ComponentAdapter()
                         {
                           public void componentResized(ComponentEvent e)
                           {
                             adjustCore(); // TODO if not due to scroll
                           }
                           // Recomputes the layout once the component is shown; before that,
                           // getGraphics can return null and adjustCore returns early.
                           public void componentShown(ComponentEvent e)
                           {
                             adjustCore();
                           }
                         }
                         );
  } // end addModel()

  /* ******************************************************************** *
   * Publish/subscribe                                                    *
   * ******************************************************************** */

  public interface GraphWindowListener
    <TX, TY>
    extends EventListener
  {

    public void windowChanged(Window<TX, TY> newWindow);

  } // end interface GraphWindowListener

  public void addWindowListener(GraphWindowListener<T1, T2> l)
  {
    listeners.add(GraphWindowListener.class, l);
  }

  public void removeWindowListener(GraphWindowListener<T1, T2> l)
  {
    listeners.remove(GraphWindowListener.class, l);
  }

  protected void fireWindowChanged(Window<T1,T2> newWindow)
  {
    // An exception from one listener is printed and skipped, so the remaining listeners are still
    // notified.
    for (GraphWindowListener<T1, T2> l: listeners.getListeners(GraphWindowListener.class)) {
      try {
        l.windowChanged(newWindow);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /* ******************************************************************** *
   * Rendering                                                            *
   * ******************************************************************** */

  private synchronized void adjustCore()
  {
    // Lays out the axes and core from the current size, then rebuilds the cache. For example, with
    // a 600x400 component, a 30-pixel horizontal axis and an 80-pixel vertical axis, core becomes
    // (80, 0, 520, 370).
    Dimension sz = getSize();
    if (sz.height < 1 || sz.width < 1)
      return;
    Graphics g = getGraphics();
    if (null == g) // trouble - no valid size yet
      return;
    FontRenderContext frc = ((Graphics2D)g).getFontRenderContext();
    int xAxisHeight = ha.guessHeight(frc);
    // The vertical axis width depends on the height left after the horizontal axis, because its
    // tick spacing depends on that height.
    int yAxisWidth = va.guessWidth(frc, Math.max(1, sz.height - xAxisHeight));
    // Math.max(1, ...) keeps the image at least one pixel in each dimension, since BufferedImage
    // rejects zero or negative sizes.
    core = new Rectangle(
                         yAxisWidth,
                         0,
                         Math.max(1, sz.width - yAxisWidth),
                         Math.max(1, sz.height - xAxisHeight)
                         );
    graphCache = imageForCore(core);
    // Assigning regraphThread makes any painter still running stop at its next check, because it
    // no longer matches.
    regraphThread = new GraphPainter(graphCache);
    SwingUtilities.invokeLater(regraphThread);
  } // end adjustCore()

  public Dimension getPreferredSize()
  {
    // The width follows the current layout; the height is fixed at 400.
    return new Dimension(core.x + core.width, 400);
  }

  protected void paintComponent(Graphics graphics)
  {
    super.paintComponent(graphics);
    // Works on a copy so that colour changes do not leak into the caller's Graphics.
    Graphics g = graphics.create();

    Dimension sz = getSize();
    g.setColor(getBackground());
    g.fillRect(0, 0, sz.width, sz.height);
    g.setColor(getForeground());
    Graphics2D g2 = (Graphics2D)g;

    // paint the axes
    va.bounds = new Rectangle(0, 0, core.x, core.height);
    // The vertical axis takes the strip left of the core; the horizontal axis takes everything
    // below the core down to the bottom of the component.
    va.paint(g2);
    ha.bounds = new Rectangle(core.x, core.height, core.width, getSize().height - core.height); 
    ha.paint(g2);

    // paint the graph core
    g.drawImage(graphCache, core.x, core.y, this);
  } // end paintComponent()

  protected void clipForCoreGraph(Graphics g)
  {
    g.clipRect(core.x, core.y, core.width, core.height);
  }

  /**
   * Despite the name, this is a Runnable executed on the Swing event thread through invokeLater.
   * It is the identity that painters compare against to detect that they have been superseded.
   */
  protected GraphPainter regraphThread;

  public class GraphPainter
    implements Runnable
  {

    /**
     * The image is captured when the painter is created. If adjustCore later replaces graphCache,
     * an older painter keeps drawing into its own, discarded image.
     */
    protected BufferedImage img;

    public GraphPainter(BufferedImage img)
    {
      this.img = img;
    }

    public void run()
    {
      // Serializes with other code that locks the same image, such as triggerRerender.
      synchronized(img) {
        Graphics2D g2 = img.createGraphics();
        // erase previous content
        g2.setColor(new Color(0,0,0,1));
        // Src replaces pixels instead of blending them. Under the default SrcOver, a fill with
        // alpha 1 would leave the old lines visible.
        g2.setComposite(AlphaComposite.Src);
        g2.fillRect(0, 0, img.getWidth(), img.getHeight());
        // fresh context with the default composite
        g2 = img.createGraphics();
        for (GraphDataModel<T1, T2> model: data) {
          // Checked between models; paintModel also checks after every point.
          if (GenericGraph.this.regraphThread != this)
            break; // quit if a new rendering task has been started
          paintModel(g2, model, new Rectangle(0, 0, img.getWidth(), img.getHeight()), this);
        }
      } // end synchronized on img

      // Repaints even when cancelled; a newer painter repaints again when it finishes.
      GenericGraph.this.repaint();

    } // end run()

  } // end class GraphPainter

  protected void paintModel(
                            Graphics2D base,
                            GraphDataModel<T1, T2> model,
                            Rectangle core,
                            GraphPainter myself
                            )
  {
    // A copy per model, so the colour one model's prepare sets does not carry over to the next
    // model.
    Graphics2D g = (Graphics2D)base.create();
    model.prepare(g, window);
    // The rectangle starts at (0, 0) because the cache's coordinates are relative to the core, not
    // to the component.
    for (int i = 0; i < model.count() && myself == regraphThread; i++)
      model.renderSequential(g, core, i);
  } // end paintModel(Graphics2D, GraphDataModel, Rectangle, GraphPainter)

  /* ******************************************************************** *
   * Axes and Windows                                                     *
   * ******************************************************************** */

  /**
   * 
   * @param <TX> X type
   * @param <TY> Y type
   */
  public static class Window<TX, TY>
  {
    /**
     * The final fields make a window immutable; to change the range, pass a new Window to
     * setWindow.
     */
    public final TX minX, maxX;
    public final TY minY, maxY;

    public Window(TX minX, TX maxX, TY minY, TY maxY)
    {
      this.maxX = maxX;
      this.maxY = maxY;
      this.minX = minX;
      this.minY = minY;
    }

  } // end class Window

  public void setAxes(HorizontalAxis<T1, I1, S1> ha,
                      VerticalAxis<T2, I2, S2> va,
                      Window<T1, T2> newWindow
                      )
  {
    this.ha = ha;
    this.va = va;
    // The window is applied only after both axes are stored, because setWindow calls into both.
    setWindow(newWindow);
  } // end setAxes()

  public void setWindow(Window<T1, T2> newWindow)
  {
    if (newWindow == null)
      throw new NullPointerException("setWindow(null) not permitted");
    this.window = newWindow;
    // axes know how to make pretty bounds
    ha.setDataBounds(window.minX, window.maxX);
    va.setDataBounds(window.minY, window.maxY);
    // Layout comes after the new data bounds because the axis sizes depend on labels for those
    // bounds. Listeners are told last, so the layout has already been recomputed when they run.
    adjustCore();
    repaint(10);
    fireWindowChanged(newWindow);
  } // end setWindow()

  public Window<T1, T2> getWindow()
  {
    return window;
  }

  /* ******************************************************************** *
   * Graph Data Model Event Listener                                      *
   * ******************************************************************** */

  @Override
  public void pointsWereInserted(
                                 final GraphDataModel<T1, T2> model,
                                 final int startIdx,
                                 final int afterLast
                                 )
  {
    Runnable kick;
    // Points at the start or the end take the incremental path; only a middle insertion forces a
    // full redraw. For example, a model that grows from 4 to 5 points fires (4, 5); afterLast
    // equals count, so only the new segment is drawn.
    if ( startIdx == 0 || afterLast == model.count()) {
      // relatively simple case - append points at end
      kick =
          new Runnable()
          {

            @Override
            public void run()
            {
              pointsWereAppended(model, startIdx, afterLast);
            }
          }; // end new Runnable: points were appended to end
    } else {
      // general case - insertion in the middle
      kick =
          new Runnable()
          {

            @Override
            public void run()
            {
              triggerRerender(model, startIdx, afterLast);
            }
          }; // end new Runnable: rerender triggered

    } // end if choosing kick reason (append vs. render)

    // Both paths run on the Swing event thread, not the caller's thread; in GraphBitRateWindow the
    // caller is the background scanner thread.
    SwingUtilities.invokeLater(kick);
  } // end pointsWereInserted()

  protected void triggerRerender(
                                 final GraphDataModel<T1, T2> model,
                                 final int startIdx,
                                 final int afterLast
                                 )
  {
    // The model and range are not used: every model is redrawn from scratch. The new painter also
    // cancels any painter still in progress.
    regraphThread = new GraphPainter(graphCache);
    synchronized(graphCache) {
      SwingUtilities.invokeLater(regraphThread);
    }
  } // end triggerRerender()

  protected void pointsWereAppended(
                                    final GraphDataModel<T1, T2> model,
                                    final int startIdx,
                                    final int afterLast
                                    )
  {
    // Draws onto the existing cache without erasing it, so points already drawn stay.
    Graphics2D g = graphCache.createGraphics();
    Rectangle r = new Rectangle(0, 0, graphCache.getWidth(), graphCache.getHeight());
    model.prepare(g, window);
    for (int i = startIdx; i < afterLast; i++) {
      // The first index is drawn non-sequentially so the new run joins the old line. For the fire
      // (4, 5) with count 5, i = 4 draws segment 3→4, and segment 4→5 is skipped because point 4
      // has no successor yet.
      if (i == startIdx)
        model.renderNonsequential(g, r, i);
      else
        model.renderSequential(g, r, i);
    }
    repaint();
  } // end pointsWereAppended()

  @Override
  public void pointsWereChanged(
                                final GraphDataModel<T1, T2> model,
                                final int startIdx,
                                final int afterLast
                                )
  {
    // Posting through invokeLater puts triggerRerender itself on the event thread, and it then
    // queues the painter on that thread as well.
    SwingUtilities.invokeLater(
                               new Runnable()
                               {

                                 @Override
                                 public void run()
                                 {
                                   triggerRerender(model, startIdx, afterLast);
                                 }
                               }
                               );
  } // end pointsWereChanged()

  public void modelChanged(GraphDataModel<T1, T2> dataModel)
  {
    /**
     * FIXME change axes bounds, but do NOT change window
     */

    adjustCore();
    // Only the layout and painting are refreshed; the window and the cached plot content are left
    // as they are.
    repaint();
  } // end modelChanged()

  /**
   * Returns null when no model is registered; otherwise the first model's value seeds the scan,
   * and the smallest value across all models is returned.
   */
  public T1 getMinimumXDatum()
  {
    T1 rval = null;
    for (GraphDataModel<T1, T2> model: data) {
      T1 candidate = model.getMinimumXDatum();
      if (rval == null || candidate.compareTo(rval) < 0)
        rval = candidate;
    }
    return rval;
  } // end getMinimumXDatum

  public T1 getMaximumXDatum()
  {
    T1 rval = null;
    for (GraphDataModel<T1, T2> model: data) {
      T1 candidate = model.getMaximumXDatum();
      if (rval == null || candidate.compareTo(rval) > 0)
        rval = candidate;
    }
    return rval;
  } // end getMaximumXDatum

  /**
   * Uses the same scan as the X extremes, over the Y values.
   */
  public T2 getMinimumYDatum()
  {
    T2 rval = null;
    for (GraphDataModel<T1, T2> model: data) {
      T2 candidate = model.getMinimumYDatum();
      if (rval == null || candidate.compareTo(rval) < 0)
        rval = candidate;
    }
    return rval;
  } // end getMinimumYDatum

  public T2 getMaximumYDatum()
  {
    T2 rval = null;
    for (GraphDataModel<T1, T2> model: data) {
      T2 candidate = model.getMaximumYDatum();
      if (rval == null || candidate.compareTo(rval) > 0)
        rval = candidate;
    }
    return rval;
  } // end getMaximumYDatum

}
