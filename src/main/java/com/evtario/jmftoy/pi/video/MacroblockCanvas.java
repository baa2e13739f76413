/*
 * A Swing component backed by an RGB pixel array made of nCols by nRows cells of 16x16 pixels.
 * setMacroBlocks places each decoded macroblock by its running address, writes it into the array
 * and requests a repaint of just that cell. paint rebuilds an image from the shared
 * MemoryImageSource and copies only the clipped area.
 */
package com.evtario.jmftoy.pi.video;

import com.evtario.jmftoy.decoders.video.MacroBlockDecoded;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.util.List;

import javax.swing.JComponent;

public class MacroblockCanvas extends JComponent {
    public final int nCols;
    public final int nRows;
    /**
     * Row-major pixel store with a stride of imageWidth. It is shared with mis, so writes here are
     * seen the next time paint creates an image.
     */
    protected int [] pix;
    public final int imageWidth;
    public final int imageHeight;
    protected MemoryImageSource mis;
    
    public MacroblockCanvas(final int nCols, final int nRows) {
        this.nCols = nCols;
        this.nRows = nRows;
        imageWidth = 16 * nCols;
        imageHeight = 16 * nRows;
        pix = new int[imageWidth * imageHeight];
        // The 24-bit direct model reads each int as 0xRRGGBB with no alpha channel.
        mis = new MemoryImageSource(imageWidth, imageHeight, new DirectColorModel(24, 0xFF0000, 0x00FF00, 0x0000FF), pix, 0, imageWidth);
    }
    
    @Override
    public Dimension getPreferredSize() {
        return new Dimension(16*nCols, 16*nRows);
    }
    
    @Override
    public void paint(final Graphics g) {
        final Rectangle r = g.getClipBounds();
        final int x1 = r.x;
        final int x2 = r.x + r.width;
        final int y1 = r.y;
        final int y2 = r.y + r.height;
        // The source and destination rectangles are both the clip, so the clipped region is copied
        // 1:1 with no scaling.
        g.drawImage(createImage(mis), x1, y1, x2, y2, x1, y1, x2, y2, null);
    }
    
    /**
     * idx is the address of the previous macroblock, so callers start at -1 and an increment of 1
     * lands on address 0. For example, with nCols 45, idx 44 plus 1 gives 45, which is column 0,
     * row 1, at pixel (0,16). The offset is 16*720 = 11520. The last address is returned so the
     * next slice continues from it.
     */
    public int setMacroBlocks(int idx, final List<MacroBlockDecoded> macroBlocks) {
        for (final MacroBlockDecoded mb : macroBlocks) {
            idx += mb.macroblockAddressIncrement;
            final int c = idx % nCols;
            final int r = idx / nCols;
            final int x = 16 * c;
            final int y = r * 16;
            mb.render(pix, x + y * imageWidth, imageWidth);
            System.out.println("macroblock["+c+"]["+r+"]");
            // Asks for a repaint of only this 16x16 cell within 100 ms. This lets a caller on a
            // background thread show blocks as they arrive.
            repaint(100, x, y, 16, 16);
        }
        return idx;
    }
}
