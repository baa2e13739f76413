package com.evtario.jmftoy;

/**
 * A static utility class for doing the math related to block-mode
 * scrolling.
 *
 */
public class ScrollUtil {

    /**
     * Returns the number of pixels to scroll down in response to
     * the user clicking on the 'move down one block' button, given
     * the current y0 position and the height of the view within
     * the scrollpane.
     */
    public static int blockScrollDown(int lineHeight, int y0, int height) {
	// The line boundary at or above the view's bottom edge becomes the new top. With lineHeight
	// 10, y0 5 and height 47, y2 is 50 and the result is 45. A view shorter than a line still
	// moves to the next boundary.
	int y1 = y0 + height;
	int y2 = (y1/lineHeight) * lineHeight;
	if (y2 <= y0)
	    y2 += lineHeight;
	return y2 - y0;
    }

    /**
     * Returns the number of pixels to scroll up in response to
     * the user clicking on the 'move up one block' button, given
     * the current y0 position and the height of the view within
     * the scrollpane.
     */
    public static int blockScrollUp(int lineHeight, int y0, int height) {
	int y1 = y0 - height;
	int y2 = (y1 / lineHeight) * lineHeight;
	if (y2 < y1)
	    y2 += lineHeight;
	int dy;
	if (y2 >= y0)
	    dy = y0 - y1;
	else
	    dy = y0 - y2;
	// Never scrolls above zero.
	return Math.min(dy, y0);
    }

    /**
     * Returns the number of pixels to scroll down in response to
     * the user clicking on the 'move down one line' button, given
     * the current y0 position and the height of the view within
     * the scrollpane.
     */
    public static int unitScrollDown(int lineHeight, int y0, int height) {
	// Scrolls to the next line boundary: with y0 23 and lineHeight 10 this gives 7. An aligned y0
	// gives a full line.
	int obsc = y0 % lineHeight;
	return lineHeight - obsc;
    }

    /**
     * Returns the number of pixels to scroll up in response to
     * the user clicking on the 'move up one line' button, given
     * the current y0 position and the height of the view within
     * the scrollpane.
     */
    public static int unitScrollUp(int lineHeight, int y0, int height) {
	int obsc = y0 % lineHeight;
	// An aligned position moves one full line up; otherwise it moves to the start of the current
	// line. Both are capped at y0.
	if (0 == obsc)
	    return Math.min(lineHeight, y0);
	else
	    return Math.min(obsc, y0);
    }

}
