/*
 * Draws an AWT canvas on which each point is one dot, with x the transport packet number and y a
 * time value: PCRs per program and PTSs per elementary PID. addProgram registers a PMT and maps
 * its PCR PID and its PES PIDs to a Program. addPCR, addPTS and addDTS route each value by PID,
 * widen that program's bounds and then either reset the automatic view and repaint, or draw one
 * dot at once. paint redraws both axes and all stored PCR and PTS lists. Mapping between screen
 * and data uses the user zoom if one is set, else the automatic bounds, else the first program.
 * Mouse clicks set the user zoom around the clicked point. The public and coordinate methods are
 * synchronized on the canvas, so adding points and painting do not interleave.
 */
package com.evtario.jmftoy.timegraph;

import com.evtario.jmftoy.decoders.ProgramMapTableDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

/**
   This class draws a graph representing PES PTS and PCR
   Each data source is presented in its own color on a axis
   mapping its packet index to a instant in the time axis.

   Colors are assigned by walking the programs in order: one for
   the program's PCRs, then one for each of its PES PIDs.
*/

public class TimeCanvas  extends Canvas {
    
    /**
     * Colors are reused in a cycle by index modulo the list size, so the eighth series gets red
     * again.
     */
    List<Color> colors = new ArrayList<Color>();
    List<Program> programs = new ArrayList<Program>();
    /**
     * Filled by addProgram; a later PMT that uses the same PID replaces the earlier mapping.
     */
    Map<Integer, Program> PCRPIDToProgram = new TreeMap<Integer, Program>(); // from PCR PID -> Program object
    Map<Integer, Program> PESPIDToProgram = new TreeMap<Integer, Program>(); // from PES PID -> Program object
    /**
     * The plot area to the right of the time axis and above the file axis. It stays null until
     * adjustCore finds a graphics context.
     */
    java.awt.Rectangle core = null;
    /**
     * Set by mouse navigation or setZoom; once it is non-null, maybeAutoZoom stops changing the
     * view.
     */
    Bounds zoom = null;
    /**
     * Either the first program's own bounds, adopted in paint, or bounds built by maybeAutoZoom
     * with a margin.
     */
    Bounds autoZoom = null;
    TimeCanvas.TimeAxis timeAxis =    new TimeCanvas.TimeAxis(new Font("sansserif", Font.PLAIN, 14));
    TimeCanvas.FileAxis fileAxis = 
       new TimeCanvas.FileAxis(new Font("sansserif", Font.PLAIN, 14));

    /**
     * Seven colors are used. The plot area is recomputed whenever the canvas is resized or shown.
     */
    public TimeCanvas() {

        setForeground(Color.WHITE);
        setBackground(Color.BLACK);

        colors.add(Color.RED);
        colors.add(Color.BLUE);
        colors.add(Color.WHITE);
        colors.add(Color.ORANGE);
        colors.add(Color.MAGENTA);
        colors.add(Color.YELLOW);
        colors.add(Color.GREEN);

        addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    adjustCore();
                }
                public void componentShown(ComponentEvent e) {
                    adjustCore();
                }
        });

        addMouseListener(new MouseAdapter() {
                public void mouseReleased(MouseEvent e) {
                    navigate(e.getPoint(), e.getButton());
                }
        });
    }

    /**
     * getGraphics returns null until the canvas can be displayed, and in that case core keeps its
     * previous value. The time axis width depends on the height, because the height decides how
     * many labels the axis holds.
     */
    private synchronized void adjustCore() {

        java.awt.Dimension sz = getSize();

        Graphics g = getGraphics();

        if (null == g) return;

        FontRenderContext frc = ((Graphics2D) g).getFontRenderContext();

        int yAxisWidth = timeAxis.guessWidth(frc, sz.height);

        int xAxisHeight = fileAxis.guessHeight(frc);

        core = new java.awt.Rectangle(yAxisWidth,
                                      0,
                                      sz.width - yAxisWidth,
                                      sz.height - xAxisHeight);
    }

    /**
     * The left button halves both spans around the clicked point, the middle button keeps them and
     * only recentres, and the right button doubles them. For example, with a span of 1000 packets
     * and a click at packet 5000, the left button gives 4750 to 5250. Integer division turns a
     * span of 3 into 0 under the left button.
     */
    private void navigate(Point point, int button) {

        Bounds b = zoomOrDefault();
        long packetCenter = screenToX(point.x);
        TimeStamp time = screenToY(point.y);
        long dx = b.deltaX();
        long dy = b.deltaY();

        if (button == MouseEvent.BUTTON1) {
            setZoom(new Bounds(packetCenter - dx / 4,
                               packetCenter + dx / 4,
                               time.minus(dy / 4),
                               time.plus(dy / 4)));
        } else if (button == MouseEvent.BUTTON2) {
            setZoom(new Bounds(packetCenter - dx / 2,
                               packetCenter + dx / 2,
                               time.minus(dy / 2),
                               time.plus(dy / 2)));
        } else if (button == MouseEvent.BUTTON3) {
            setZoom(new Bounds(packetCenter - dx,
                               packetCenter + dx,
                               time.minus(dy),
                               time.plus(dy)));
        }

        repaint(50);
    }

    /**
     * The axes get the new bounds first, and then core is recomputed, because a new label range
     * can change the time axis width.
     */
    public synchronized void setZoom(Bounds b) {
        zoom = b;

        timeAxis.setDataBounds(b.minY, b.maxY);
        fileAxis.setDataBounds(b.minX, b.maxX);
        
        adjustCore();
    }

    /**
     * On the first paint without a user zoom, autoZoom is set to the first program itself rather
     * than a copy, so that program's later growth also widens the view. Nothing is painted while
     * no program exists.
     */
    @Override
    public synchronized void paint(Graphics g) {

        int counter = 0;

        // establish parameters when we're not zoomed.
        if (null == zoom && autoZoom == null) {
            if (programs.isEmpty()) return; // nothing to paint
            // set up a first guess iff auto zoom isn't alreay set up
            autoZoom = programs.get(0);

            timeAxis.setDataBounds(autoZoom.minY, autoZoom.maxY);
            fileAxis.setDataBounds(autoZoom.minX, autoZoom.maxX);
            
            adjustCore();
        }

        // The time axis fills the strip left of core, and the file axis fills the strip below it
        // down to the bottom of the canvas.
        timeAxis.bounds = new java.awt.Rectangle(0, 0, core.x, core.height);

        timeAxis.paint((Graphics2D) g);

        fileAxis.bounds =
            new java.awt.Rectangle(core.x,
                                   core.height,
                                   core.width,
                                   getSize().height - core.height);

        fileAxis.paint((Graphics2D) g);

        // The color counter advances in the same order that getColorIndex counts: one slot for the
        // program's PCRs, then one for each PTS list in ascending PID order, because PTSs is a
        // TreeMap. This keeps dots drawn one at a time the same color after a repaint.
        for (Program program : programs) {
            
            g.setColor(getColor(counter++));
            scribbleD(g, program.PCRs, program);

            for (List<Datum<TimeStamp>> ptss : program.PTSs.values()) {
                g.setColor(getColor(counter++));
                scribble(g, ptss, program);
            }
        }
    }

    private Color getColor(int i) {
        return colors.get(i % colors.size());
    }

    /** given a program, return the color index of the first element in it. */
    private int getColorIndex(Program p) {

        int rval = 0;

        for (Program program : programs) {
            
            if (program == p) return rval;
            rval += 1 + program.PTSs.size();
        }

        throw new java.util.NoSuchElementException("program not found");
    }

    private int getColorIndex(Program p, int pid) {

        // The added 1 skips the program's PCR slot. For example, for program B above with PES PIDs
        // 256 and 257, PID 257 gets slot 5.
        int rval = getColorIndex(p) + 1;
        
        for (Integer key : p.PTSs.keySet()) {
            if (pid == key) return rval;
            rval++;
        }

        throw new java.util.NoSuchElementException("program for PID not found");
    }

    /** draw on graphics by popping dots at each x,y in sequence.
        This is inefficient because it does math for each point. */
    public synchronized void scribbleD(Graphics g, List<Datum<TimeStamp.F>> data, Bounds b) {

        // Stops at the first point whose packet number exceeds the zoom's maxX, so no later
        // entries in the list are drawn. Points before minX or outside the time range are still
        // passed to fillRect.
        for (Datum <TimeStamp.F>x: data) {
            if (zoom != null && x.packetNumber > zoom.maxX)  break;
            paintDatumD(g, x);
        }
    }

    private void paintDatumD(Graphics g, Datum<TimeStamp.F> x) {
        Point p = toScreenD(x);
        // Each datum is drawn as a single pixel.
        g.fillRect(p.x, p.y, 1, 1);
    }

    /** draw on graphics by popping dots at each x,y in sequence.
        This is inefficient because it does math for each point. */
    public synchronized void scribble(Graphics g, List<Datum<TimeStamp>> data, Bounds b) {

        // Applies the same maxX cutoff as scribbleD, to PTS lists.
        for (Datum <TimeStamp>x: data) {
            if (zoom != null && x.packetNumber > zoom.maxX)  break;
            paintDatum(g, x);
        }
    }

    private void paintDatum(Graphics g, Datum<TimeStamp> x) {
        Point p = toScreen(x);
        g.fillRect(p.x, p.y, 1, 1);
    }

    @Override
    public Dimension getPreferredSize() {

        return new Dimension(800, 800);
    }

    /**
     * A PCR is placed by its base part, the same value used for bounds.
     */
    private Point toScreenD(Datum<TimeStamp.F> d) {
        return toScreen_(d.packetNumber, d.time.getBase());
    }

    private Point toScreen(Datum<TimeStamp> d) {
        return toScreen_(d.packetNumber, d.time);
    }

    /**
     * y is measured up from the bottom of core. Math.max(1, ...) avoids a division by zero when
     * every point has the same value. For example, with height 600, minY 0, a y span of 1000 and
     * time 250: y = 600 - 150 = 450. With core.x 80, width 720, minX 0, an x span of 7200 and
     * packet 3600: x = 80 + 360 = 440.
     */
    private synchronized Point toScreen_(long packetNumber, TimeStamp timeStamp) {
        Bounds b = zoomOrDefault();
        int y = core.height - (int) (timeStamp.minus(b.minY) * core.height / Math.max(1, b.deltaY()));
        int x = core.x + (int) ((packetNumber - b.minX) * core.width / Math.max(1, b.deltaX()));
        return new Point (x, y);
    }

    private synchronized Bounds zoomOrDefault() {
        // The first program is the last fallback, so this needs at least one program to have been
        // added.
        return zoom != null ? zoom : autoZoom != null ? autoZoom : programs.get(0);
    }

    public synchronized long screenToX(int x) {
        Bounds b = zoomOrDefault();
        // Inverse of the x mapping in toScreen_: screen x 440 gives (440 - 80) * 7200 / 720 + 0 =
        // 3600.
        return (x - core.x) * b.deltaX()  / core.width + b.minX;
    }

    public synchronized TimeStamp screenToY(int y) {
        Bounds b = zoomOrDefault();
        // Inverse of the y mapping: screen y 450 with height 600 and a span of 1000 gives minY
        // plus 150 * 1000 / 600 = 250.
        return b.minY.plus((core.height - (y - core.y)) * b.deltaY() / core.height);
    }

    /**
     * Returns true when the bounds are rebuilt, and the caller then repaints everything. Returns
     * false while a user zoom is active or when the point already lies inside the current
     * automatic bounds, and the caller then draws only one dot.
     */
    protected synchronized boolean maybeAutoZoom(Datum<TimeStamp> d) {

        if (zoom != null) return false; // not in auto zoom mode

        if (autoZoom != null && autoZoom.contains(d.packetNumber, d.time))
            return false;

        // The bounds of every program with data are gathered into a new Bounds so the 10% margins
        // do not change any program's own bounds. A span of 0 to 1000 becomes -100 to 1100.
        autoZoom = new Bounds();
        // The add methods store the new point in its program before calling this, so the program's
        // bounds already include it.
        for (Program p : programs) {
            if (p.minY == null) continue; // no data yet
            autoZoom.setMinMaxX(p.minX);
            autoZoom.setMinMaxX(p.maxX);
            autoZoom.setMinMaxY(p.minY);
            autoZoom.setMinMaxY(p.maxY);
        }

        long dx = autoZoom.deltaX();
        long dy = autoZoom.deltaY();

        autoZoom.maxX += dx / 10;
        autoZoom.minX -= dx / 10;

        autoZoom.maxY =
            autoZoom.maxY.plus(dy / 10);
        autoZoom.minY =
            autoZoom.minY.minus(dy / 10);

        // The axes take the widened bounds, and then core is recomputed for the new label widths.
        timeAxis.setDataBounds(autoZoom.minY, autoZoom.maxY);
        fileAxis.setDataBounds(autoZoom.minX, autoZoom.maxX);
        
        adjustCore();

        return true;
    }

    /** convenience for PCR */
    protected boolean maybeAutoZoomF(Datum<TimeStamp.F> d) {

        return maybeAutoZoom(new Datum<TimeStamp>(d.packetNumber,
                                                  d.time.getBase()));
    }

    /**
       The graphics context is fetched when a point is added
       rather than remembered.
     */

    public synchronized void addPCR(int pid, long packetNumber, TimeStamp.F programClockReference) {

        Program prg = PCRPIDToProgram.get(pid);

        if (prg !=  null) {
            Datum<TimeStamp.F> d = new Datum<TimeStamp.F>(packetNumber, programClockReference);

            prg.addPCR(packetNumber, programClockReference, d);

            if (maybeAutoZoomF(d)) {
                repaint(500);
            } else {
                // The dot is drawn straight onto the canvas's current graphics instead of waiting
                // for a full repaint. This is skipped when no graphics context exists yet.
                try {
                    Graphics g = getGraphics();
                    if (g != null) {
                        g.setColor(getColor(getColorIndex(prg)));
                        paintDatumD(g, d);
                    }
                } catch (java.util.NoSuchElementException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * The PTS is appended to the list for its PID, and its color comes from that PID's slot, the
     * same slot paint uses for the list.
     */
    public synchronized void addPTS(int pid, long packetNumber, TimeStamp pts) {

        Program prg = PESPIDToProgram.get(pid);
        Datum<TimeStamp> d = new Datum<TimeStamp>(packetNumber, pts);
        prg.addPTS(pid, packetNumber, pts, d); // if known pid

        if (maybeAutoZoom(d)) {
            repaint(500);
        } else {
            try {
                Graphics g = getGraphics();
                if (g != null) {
                    g.setColor(getColor(getColorIndex(prg, pid)));
                    paintDatum(g, d);
                }
            } catch (java.util.NoSuchElementException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The DTS is stored in the program's DTSs lists, which paint does not iterate. The immediate
     * dot uses the same color as that PID's PTS points.
     */
    public synchronized void addDTS(int pid, long packetNumber, TimeStamp pts) {
        Program prg = PESPIDToProgram.get(pid);
        prg.addDTS(pid, packetNumber, pts); // if known pid
        Datum<TimeStamp> d = new Datum<TimeStamp>(packetNumber, pts);

        if (maybeAutoZoom(d)) {
            repaint(500);
        } else {
            try {
                Graphics g = getGraphics();
                if (g != null) {
                    g.setColor(getColor(getColorIndex(prg, pid)));
                    paintDatum(g, d);
                }
            } catch (java.util.NoSuchElementException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Every call appends a new Program, even for a program number already seen. Existing color
     * slots stay where they are, and PIDs are rerouted to the newest Program.
     */
    public synchronized void addProgram(int programNumber, ProgramMapTableDecoder pmt) {
        Program prg = new Program(programNumber, pmt.getVersionNumber());

        programs.add(prg);
        PCRPIDToProgram.put(pmt.getPCRPID(), prg); // point pcr in pmt at its program
        List <Object> x = pmt.getPidInfo(); // find elementary pids
        for (Object q : x) {
            // Only program element descriptors that describe PES streams get PTS and DTS lists;
            // any other entry is ignored.
            if (! (q instanceof ProgramMapTableDecoder.ProgramElementDescriptor)) continue;
            ProgramMapTableDecoder.ProgramElementDescriptor elt = (ProgramMapTableDecoder.ProgramElementDescriptor) q;

            if (elt.isPES()) {
                prg.knowPES(elt.getElementaryPID());
                PESPIDToProgram.put(elt.getElementaryPID(), prg);
            }
        }
    }

    /**
     * A negative minX and a null minY mark empty bounds; setMinMaxX and setMinMaxY fill them on
     * first use.
     */
    public static class Bounds {

        public long minX;
        public long maxX;
        public TimeStamp minY;
        public TimeStamp maxY;

        public Bounds() {
            this(-1, -1, null, null);
        }

        public Bounds(Bounds b) {
            this(b.minX, b.maxX, b.minY, b.maxY);
        }
        public
        Bounds(long minX, long maxX, TimeStamp minY, TimeStamp maxY) {
            this.maxX = maxX;
            this.maxY = maxY;
            this.minX = minX;
            this.minY = minY;
        }

        /**
         * Starting empty, adding 50 gives 50 to 50, and then adding 20 gives 20 to 50. Any
         * negative minX counts as empty.
         */
        protected void  setMinMaxX(long packetNumber) {
            if (minX < 0) {
                minX = maxX = packetNumber;
            } else {
                if (packetNumber < minX) minX = packetNumber;
                if (packetNumber > maxX) maxX = packetNumber;
            }
        }

        protected void setMinMaxY(TimeStamp pts) {
            if (minY == null) {
                minY = maxY = pts;
            } else {
                if (pts.lt(minY)) minY = pts;
                if (pts.gt(maxY)) maxY = pts;
            }
        }

        public long deltaX() {
            return maxX - minX;
        }

        public long deltaY() {
            // Needs minY and maxY to be set, so empty bounds cannot report a time span.
            return maxY.minus(minY);
        }

        /**
         * Both ends are inclusive in both dimensions.
         */
        public  boolean contains(long packetNumber, TimeStamp pts) {
            return (minX <= packetNumber && packetNumber <= maxX &&
                    minY.le(pts) && pts.le(maxY));
        }
    }

    /** For the purpose of this display, a program is a unique PMT version. */
    public static class Program extends Bounds {

        public final int programNumber;
        public final int version; // version number of the PMT

        /**
         * Stored in arrival order and drawn in that order by scribbleD.
         */
        protected List<Datum<TimeStamp.F>> PCRs; // data point sequence of program clock
        // map of PES PIDs -> data point sequence of each PES's time stamps
        protected Map<Integer, List <Datum<TimeStamp>>> PTSs;
        /**
         * Keyed by the same PIDs as PTSs; knowPES creates both lists together.
         */
        protected Map<Integer, List <Datum<TimeStamp>>> DTSs;
        
        public Program(int programNumber, int version) {
            this.programNumber = programNumber;
            this.version = version;
            PCRs = new ArrayList <Datum<TimeStamp.F>>();
            PTSs = new TreeMap <Integer, List <Datum<TimeStamp>>>();
            DTSs = new TreeMap <Integer, List <Datum<TimeStamp>>>();
        }

        /**
         * The bounds are taken from the datum, using the PCR's base part.
         */
        public void addPCR(long packetNumber, TimeStamp.F programClockReference, Datum<TimeStamp.F> d) {

            setMinMaxX(d.packetNumber);
            setMinMaxY(d.time.getBase());

            PCRs.add(d);
        }

        /**
         * The pid must have been registered with knowPES first, because the list is looked up, not
         * created here.
         */
        public void addPTS(int pid, long packetNumber, TimeStamp pts, Datum<TimeStamp> d) {
            setMinMaxX(d.packetNumber);
            setMinMaxY(d.time);
            PTSs.get(pid).add(d);
        }

        public void addDTS(int pid, long packetNumber, TimeStamp pts) {
            setMinMaxX(packetNumber);
            setMinMaxY(pts);
            DTSs.get(pid).add(new Datum<TimeStamp>(packetNumber, pts));
        }

        /**
         * Registering a PID again replaces both of its lists with empty ones.
         */
        public void knowPES(int pid) {
            PTSs.put(pid, new ArrayList <Datum<TimeStamp>>());
            DTSs.put(pid, new ArrayList <Datum<TimeStamp>>());
        }
    }

    /**
     * One plotted point: a packet number and a time value of type T.
     */
    public static class Datum<T> {
        long packetNumber;
        T time;

        public Datum(long packetNumber, T time) {
            this.packetNumber = packetNumber;
            this.time = time;
        }
    }

    public static class TimeAxis extends VerticalAxis<TimeStamp,Long,Long> {
        public TimeAxis(Font f) {
            // Both bounds start at time zero until setDataBounds supplies real ones.
            super(new TimeStamp(0), new TimeStamp(0), f);
        }

        @Override
        protected Long deltaY() {
            return maxY.minus(minY);
        }

        @Override
        protected AxisIterators.ScaledTimeIterator axisIterator(Long scale) {
            return new AxisIterators.ScaledTimeIterator(minY, maxY, scale);
        }

        /**
         * minY minus the tick value is negative for ticks above minY. Adding it to the bottom edge
         * therefore moves the label up in proportion to yRange.
         */
        @Override
        protected int toScreenY(Long y, Long yRange, int screenHeight, int yOff) {
            // map time to offset of upper left corner
            long y0 = TimeStamp.wrap(minY.minus(y.longValue()).asLong());
            return yOff + screenHeight + (int) ((y0 * screenHeight) / yRange);
        }

        @Override
        protected String labelFor(Long y) {
            return y + "";
        }

        @Override
        protected Long pickScale(float fontHeight, int roughHeight) {
            // si is raised until the number of ticks at scale decimalScaleL(si), each allowed
            // twice the font height, fits within roughHeight. The span is divided by the scale in
            // long arithmetic before the float multiply.
            int si = 0;
            while ((maxY.minus(minY)
                    / GraphHelper.decimalScaleL(si)
                    * fontHeight * 2) > roughHeight) si++;
            return GraphHelper.decimalScaleL(si);
        }
    }

    public static class FileAxis extends AbstractHorizontalAxis_Long {
        public FileAxis(Font f) {
            super(0L, 0L, f);
        }

        /**
         * Linear map: with minX 0, a span of 7200, width 720 and screenX 80, file position 3600
         * lands at 440.
         */
        @Override
        protected int toScreenX(Long x, Long dx, int screenWidth, int screenX) {
            // map file position to screen x
            return (int) (((x - minX) * screenWidth) / dx + screenX);
        }

        @Override
        protected String labelFor(Long off) {
            return off + "";
        }

        @Override
        protected Long pickScale(FontRenderContext frc, int width) {
            return typical_2_5_10_scale(frc, width);
        }

        @Override
        protected Iterator<Long> axisIterator(Long scale) {
            return new AxisIterators.LongIterator(minX, maxX, scale);
        }

        @Override
        protected Long deltaX() {
            return maxX - minX;
        }
    }
}
