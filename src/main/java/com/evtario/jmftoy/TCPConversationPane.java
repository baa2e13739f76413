package com.evtario.jmftoy;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;

/**
 * JComponent specialized for brain-dead display of bytes in a monospaced
 * font at 64 bytes wide, already including end-of-line characters.
 */
public class TCPConversationPane extends JComponent implements Scrollable{

	/**
	 * Rows break only by byte count. End-of-line bytes in the data do not start a new row.
	 */
	public static final int BYTES_PER_SCREEN_ROW = 64;

	/**
	 * One contiguous byte sequence from one side, placed at pos in the conversation's flat byte
	 * numbering.
	 */
	static public class Block{
		public final boolean aliceNotBob;
		public final ByteSequence buf;
		public final long pos;
		
		/**
		 * @param aliceNotBob this block comes from Alice, not Bob
		 * @param buf new byte sequence
		 * @param pos position of this sequence within the conversation,
		 *            i.e. totalBytes when added, how many bytes from
		 *            previous blocks
		 */
		public Block(final boolean aliceNotBob, final ByteSequence buf, final long pos) {
			this.aliceNotBob = aliceNotBob;
			this.buf = buf;
			this.pos = pos;
		}
	}
	

	List<Block> blocks = new ArrayList<Block>();

	long totalBytes = 0;
	int screenRows = 0;

	/**
	 * Entry r is the block at or before row r's first byte. paintRow and getBlockForScreen scan
	 * forward from it. Only the first screenRows entries are meaningful.
	 */
	int[] firstBlockInScreenRow = new int[16];

	public Color aliceBackground = new Color(255,224,224);
	public Color bobBackground = new Color(224,224,255);
	
	public Color textColor = Color.BLACK;
	
	// Font metrics, in pixels.
	protected Font f;
	protected int charWidth;
	protected int lineHeight;

	// Overlay text, in strings.  Displayed at top or bottom.
	protected boolean overlayAbove = true;
	protected String[] overlay = new String[0];

	protected Color overlayBackground=Color.WHITE;
	protected Color overlayForeground=Color.BLACK;

	
	
	public TCPConversationPane() {
		this(new Font("Monospaced",Font.PLAIN,12));
	}

	/**
	 * Sets critical metrics, e.g. width -- 64 X the font width.
	 * @param f non-null font for this instance to display
	 */
	public TCPConversationPane(final Font f) {
		setByteFont(f);
	}

	public void setByteFont(final Font font) {
		f = font;

		final FontMetrics fm = getFontMetrics(f);
		// Cell width is half the width of "MW". With a monospaced font every glyph shares that
		// width.
		charWidth = fm.charsWidth("MW".toCharArray(),0,2)/2;
		lineHeight = fm.getHeight();

		repaint(10);
	}

	public Dimension getPreferredSize() {
		int w = BYTES_PER_SCREEN_ROW*charWidth;
		int h = screenRows*getFontMetrics(f).getHeight();
		
		// add in overlay
		final Rectangle ob = overlayBounds();
		if (ob!=null){
			w = Math.max(w, ob.x + ob.width);
			// Asks for at least twice the overlay's height. setOverlay uses the same 2x test to
			// choose between repaint and revalidate, so the two must stay in step.
			h = Math.max(h, ob.height * 2);
		}
		return new Dimension(w,Math.max(h,80));
	}

	public synchronized void addAlice(final ByteSequence buf){
		addBlock(true,buf);
	}
	
	public void addAlice(final String str){
		addAlice(new ByteArraySequence(str.getBytes()));
	}
	
	public void addBob(final ByteSequence buf){
		addBlock(false,buf);
	}
	
	public void addBob(final String str){
		addBob(new ByteArraySequence(str.getBytes()));
	}
	
	protected synchronized void addBlock(final boolean aliceNotBob, final ByteSequence buf) {
		// Remember where in the array of blocks this is.
		final int blockNum = blocks.size();
		blocks.add(new Block(aliceNotBob,buf,totalBytes));
		totalBytes += buf.getLength();

		// Row count is 1 + totalBytes/64. For example, 12 bytes give 1 row and 72 give 2. A total
		// of exactly 64 also gives 2, and the second row is still empty.
		final int newScreenRows = 1+(int)(totalBytes/BYTES_PER_SCREEN_ROW);
		
		if (newScreenRows>screenRows){
			if (firstBlockInScreenRow.length<newScreenRows){
				// Grows to twice the needed rows so that steady appends do not reallocate for
				// every row. Only the used prefix is copied, because the new rows are filled just
				// below.
				final int[] newArray = new int[2*newScreenRows];
				System.arraycopy(firstBlockInScreenRow,0,newArray,0,screenRows);
				firstBlockInScreenRow = newArray;
			}
			for (int i=screenRows; i<newScreenRows; i++)
				firstBlockInScreenRow[i] = blockNum;

			final int oldScreenRows = screenRows;
			screenRows = newScreenRows;

			// Draws straight onto the component so new bytes appear without a full repaint. When
			// getGraphics yields null, nothing is drawn here and a later paint covers it.
			final Graphics g = graphicsForText();
			if (g!=null){
				for (int i=oldScreenRows; i<screenRows; i++){
					paintRow(i,g.getFontMetrics(),g);
				}
			}
			revalidate();
		} else {
			// overwrite (a portion of) the last row
			final Graphics g = graphicsForText();
			if (g!=null){
				paintRow(screenRows-1,g.getFontMetrics(),g);
			}
		}
	}


	/**
	 * paint if not double buffered.
	 */
	public void paint(final Graphics g) {
		// paint delegates to update without clearing first. Each row fills its own background.
		update(g);
	}

	/**
	 * Overrides parent to paint the dump and the overlay.
	 */
	public void update(final Graphics g) {
		final Rectangle r = g.getClipBounds();

		g.setFont(f);
		final FontMetrics fm = g.getFontMetrics();

		// Rows touching the clip, plus one extra. The loop bounds it by screenRows.
		final int firstRow = r.y / lineHeight;
		final int lastRow = 1+(r.y+r.height) / lineHeight;
		for (int row=firstRow; row<=lastRow && row<screenRows; row++){
			paintRow(row,fm,g);
		}

		// Draw overlay, if necessary.
		final Rectangle vis = displayedBounds();
		
		final FontMetrics fm1 = g.getFontMetrics();
		// The overlay is anchored to the visible part of the view, not the component's top, so it
		// stays on screen while scrolling.
		int y0 = overlayAbove ? vis.y : vis.y+vis.height-overlay.length*fm1.getHeight();
		for (String line : overlay){
			final int w = fm1.stringWidth(line);
			final Rectangle lb2 = new Rectangle(0,y0,w,fm1.getHeight());
			if (lb2.intersects(r)){
				g.setColor(overlayBackground);
				g.fillRect(lb2.x,lb2.y,lb2.width,lb2.height);
				g.setColor(overlayForeground);
				g.drawString(line,0,(int)(y0+fm1.getAscent()));
			}
			y0+=fm1.getHeight();
		}
	}

	public Graphics graphicsForText() {
		final Graphics g = getGraphics();
		if (g==null)
			return null;

		g.setFont(f);
		return g;
	}
	
	public void paintRow(final int rowNum, final FontMetrics fm, final Graphics g) {
		final int y0 = rowNum*lineHeight;
		final int yBaseline = y0+fm.getAscent();

		// find the first block on this screen line
		int blockNum = firstBlockInScreenRow[rowNum];
		int col = 0;

		Block currBlock = blocks.get(blockNum);
		// Offset of the row's first byte within the block. It may lie past the block's end, in
		// which case the loop below moves on.
		long bufOff = rowNum*BYTES_PER_SCREEN_ROW - currBlock.pos;

		while (col<BYTES_PER_SCREEN_ROW){

			// Push to the next block, or exit if blocks are over. Make sure
			// to reset sub-buffer coords if we push in this loop.
			while (!currBlock.buf.hasByteAt(bufOff)){
				blockNum++;
				if (blockNum>=blocks.size())
					return;

				currBlock = blocks.get(blockNum);
				bufOff=0;
			}

			// Decide how far to run.  If the rest of the row is available in
			// this block, display all of it.  Otherwise only display what
			// remains of the block.
			int n = BYTES_PER_SCREEN_ROW - col;
			// If the block ends before the row does, only its remaining bytes are drawn. For
			// example, col 0, bufOff 10 and length 30 give n = 20.
			if (!currBlock.buf.hasByteAt(bufOff+n-1))
				n = (int)(currBlock.buf.getLength()-bufOff);

			try{
				final char[] str = new char[n];
				for (int i=0; i<n; i++)
					str[i] = (char)currBlock.buf.getUnsignedByte(bufOff+i);

				// Fill the row and column's bg to alice/bob background
				final int x = col*charWidth;
				g.setColor(currBlock.aliceNotBob ? aliceBackground : bobBackground);
				g.fillRect(x,y0,n*charWidth,lineHeight);

				// Draw characters onto this solid color.
				g.setColor(textColor);
				g.drawChars(str,0,str.length,x,yBaseline);

			} catch (IOException e){
				// just skip the characters
			}
			col++;
			bufOff++;
		}
	}

	/** @see Scrollable interface */
	public Dimension getPreferredScrollableViewportSize() {
		return new Dimension(800,600);
	}

	public int getScrollableBlockIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
		// Y direction:
		if (1==orientation){
			if (direction>0)
				return ScrollUtil.blockScrollDown(lineHeight, visibleRect.y, visibleRect.height);

			return ScrollUtil.blockScrollUp(lineHeight, visibleRect.y, visibleRect.height);
		}

		// A horizontal block scroll moves one full visible width.
		return visibleRect.width;
	}

	public boolean getScrollableTracksViewportHeight(){ return false; }
	public boolean getScrollableTracksViewportWidth(){ return false; }

	public int getScrollableUnitIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
		// Y direction:
		if (1==orientation){
			if (direction>0)
				return ScrollUtil.unitScrollDown(lineHeight, visibleRect.y, visibleRect.height);

			return ScrollUtil.unitScrollUp(lineHeight, visibleRect.y, visibleRect.height);
		}

		// A horizontal unit scroll is a tenth of the view, but never under 16 pixels.
		return Math.max(16,visibleRect.width/10);
	}

	// OVERLAY STUFF


	/**
	 * Replace overlay text.
	 * @param topNotBottom top versus bottom of the scroll pane
	 * @param s the lines of the overlay
	 */
	public void setOverlay(final boolean topNotBottom, final String... s){
		// Ideally, just repaint the overlay rectangles.  If we're growing
		// the rectangles, do a revalidate() (and repaint the whole thing).
		// Both of which trigger a repaint of the overlay region.

		final Rectangle r = overlayBounds();
		// The old overlay area is repainted first, because the new text may be smaller or on the
		// other edge.
		if (r!=null)
			repaint(10,r.x,r.y,r.width,r.height);

		overlayAbove = topNotBottom;
		overlay = s;
		final Rectangle r1 = overlayBounds();

		if (r1!=null){
			// If the component is too small for the new overlay, revalidate so getPreferredSize
			// can grow it.
			if (getWidth()>=r1.width && getHeight()>=r1.height*2){
				repaint(10,r1.x,r1.y,r1.width,r1.height);
			} else {
				revalidate();
			}	
		}
	}

	/** Calculate rectangle for bounds. x and y at top. */
	public Rectangle overlayBounds(){
		// Null means no overlay. Callers treat it as nothing to draw or size for.
		if (overlay.length<1)
			return null;

		final FontMetrics fm = getFontMetrics(f);
		final int height = overlay.length*fm.getHeight();

		// Assign widths of the lines
		int maxWidth = 0;
		for (String line : overlay){
			final int w = fm.stringWidth(line);
			if (maxWidth<w)
				maxWidth=w;
		}

		final Rectangle vis = displayedBounds();
		final int y1 = overlayAbove ? vis.y : vis.y+vis.height-height;

		return new Rectangle(vis.x,y1,maxWidth,height);
	}

	/** List off properties to inspect */
	public void setMouseoverProperties(final Object... keys) {
		/** Mouseovers change the overlay. */
		addMouseMotionListener(new OverlayMouseListener(keys));

		/** mouseout remove the overlay. */
		addMouseListener(new MouseAdapter(){
			// Calling setOverlay with no strings clears the overlay.
			public void mouseExited(final MouseEvent e) { setOverlay(false); }});
	}

	public class OverlayMouseListener implements MouseMotionListener{

		private final Object[] keys;
		
		public OverlayMouseListener(Object... keys){ this.keys = keys; }
		
		public void mouseDragged(MouseEvent e) {
			throw new UnsupportedOperationException();
		}

		public void mouseMoved(MouseEvent e) {
			try{
				BlockAndOffset b = getBlockForScreen(e.getX(), e.getY());
				if (b==null){
					setOverlay(false);
				} else {
					Rectangle r = displayedBounds();
					// When the pointer is in the lower half, the overlay goes to the top so that
					// it does not cover the pointer.
					boolean top = 2*(e.getY()-r.y)>r.height;
					List<String> lines = new ArrayList<String>();
					for (Object key : keys){
						// Looks up properties at the byte's offset within its block. Null values
						// are left out of the overlay.
						Object val = b.b.buf.getProperty(b.offset,key);
						if (val!=null)
							lines.add(key + " = " + val);
					}
					setOverlay(top, lines.toArray(new String[lines.size()]));
				}
			} catch (Exception e1){
				e1.printStackTrace();
			}
		}
	}
	
	

	/**
	 * @return the part of this component that is visible within its
	 * JScrollPane or JViewport parent, or the whole component otherwise.
	 */
	public Rectangle displayedBounds(){
		final Container p = getParent();
		if (p instanceof JScrollPane){
			final JScrollPane parent = (JScrollPane)p;
			return parent.getViewport().getViewRect();
		}
		
		if (p instanceof JViewport){
			final JViewport viewport = (JViewport)p;

			final Rectangle outer = viewport.getViewRect();
			final int x2 = outer.x + outer.width;
			final int y2 = outer.y + outer.height;

			// Clips the view rectangle to the component's own size when the viewport is larger
			// than the component.
			return new Rectangle(outer.x,outer.y, Math.min(x2,getWidth())-outer.x, Math.min(y2,getHeight())-outer.y);
		}
		
		return new Rectangle(0,0,getWidth(),getHeight());
	}

	/** Given screen coordinates, find the enclosing Block (packet) and offset within it */
	public BlockAndOffset getBlockForScreen(final int x, final int y){
		final Point rowCol = rowAndColumnForXY(x, y);

		// Null when the point is outside the byte grid or below the last row.
		if (rowCol==null || rowCol.y>=screenRows)
			return null;
		
		final int idx = firstBlockInScreenRow[rowCol.y];
		
		final long pos = bufferPositionForRowCol(rowCol);
		
		for (int i=idx; i<blocks.size(); i++){
			final Block b = blocks.get(i);
			final long subPos = pos-b.pos;
			if (b.buf.hasByteAt(subPos)){
				return new BlockAndOffset(b,subPos);
			}
		}
		return null;
	}
	
	public long bufferPositionForRowCol(Point rowCol) {
		// Point.x is the column and Point.y is the row. For example, row 2, column 5 gives byte
		// 133.
		return rowCol.y*BYTES_PER_SCREEN_ROW + rowCol.x;
	}

	public Point rowAndColumnForXY(final int x, final int y) {
		// coordinates within panel.
		final int baseX = 0;
		final int baseY = 0;
		
		// Only the 64 character columns count. Points to the right of them are outside.
		if (x<baseX || x>=(baseX+BYTES_PER_SCREEN_ROW*charWidth))
			return null;
		if (y<baseY || y>=(baseY+screenRows*lineHeight))
			return null;
		
		final int row = (y-baseY)/lineHeight;
		final int col = (x-baseX)/charWidth;
		
		return new Point(col,row);
	}

	static public class BlockAndOffset{
		public final Block b;
		public final long offset;
		
		public BlockAndOffset(final Block b, final long offset){
			this.b = b;
			this.offset = offset;
		}
	}

	
	/**
	 * Test sequence that answers "WHAT" with the given string and "OFFSET" with the queried
	 * offset.
	 */
	static public class GiraffeSequence extends ShiftedSequence{
		final public String what;

		public GiraffeSequence(final String buf, final String propertyWhat) {
			super(new ByteArraySequence(buf.getBytes()),0);
			this.what = propertyWhat;
		}

		public Object getLocalProperty(
				final long offset, final Object key) {
			if ("WHAT".equals(key))
				return what;
			
			if ("OFFSET".equals(key))
				return offset;

			return null;
		}
	}
	
	public static void main(final String[] argv) throws InterruptedException{
		final JFrame fr = new JFrame( "TCP conversation pane" );
		final TCPConversationPane x = new TCPConversationPane();
		fr.getContentPane().add(new JScrollPane(x));
		fr.pack();
		fr.setVisible(true);

		Thread.sleep(2);
		
		x.addAlice("yo\r\n");
		x.addBob(new GiraffeSequence("wazzup?\n","very long string that goes on for days"));
		x.addAlice("not much.  ");
		x.addAlice("you?\r\n");
		x.addBob("coding, as usual.\n");

		System.out.println(x.totalBytes);
		
		for (int i=0; i<0; i++){
			x.addAlice(new GiraffeSequence("badger badger badger badger badger badger badger badger badger badger badger ","badger"));

			x.addBob(new GiraffeSequence("mushroom mushroom ","mushroom"));
			Thread.sleep(50);
		}

		x.setMouseoverProperties("WHAT","OFFSET");
	}
}
