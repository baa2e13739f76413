/*
 * Shows a byte sequence in a Swing component as rows of hex, hex plus characters, or binary, each
 * row headed by an offset. Bytes that match fixed byte patterns get colored backgrounds, and in
 * binary mode alternating fields between partition bit offsets are shaded. A background
 * SafeToReadScanner thread raises safeToRead as bytes become available and revalidates and
 * repaints about once a second. Painting, pattern matching, offset width and preferred size all
 * read safeToRead, so the view grows as the scan proceeds. F1–F5 key releases toggle the popups,
 * the data mode and the offset radix.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.pi.HexDump;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Scrollable;

/**
 * Displays a sequence of bytes in hexadecimal and, optionally, as ASCII
 * text.
 */

public class HexTextPane extends JComponent implements Scrollable {
    /** How many hexadecimal bytes appear on a line. */
    public static final int HEX_BYTES_PER_LINE = 16;

    /** Characters used for each hexadecimal digit. */
    public static final char [] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * colorFor returns the first seven colors as byte-pattern underlays, and
     * binaryPartitionUnderlays uses PARTITION_COLOR to shade every other field.
     */
    public static final Color
        AC3_COLOR = new Color(0xC0, 0xFF, 0xC0),
        PES_COLOR = new Color(0xC0, 0xC0, 0xFF),
        MPEG_AUDIO_COLOR = new Color(0xFF, 0xC0, 0xC0),
        CRLF_COLOR = new Color(0xFF, 0xFF, 0xC0),
        H263_COLOR = new Color(0xFF, 0x80, 0xC0),
        RBSP_COLOR = new Color(0xFF, 0xC0, 0x80),
        PARTITION_COLOR = new Color(0xFF, 0xE0, 0xE0),
        HEAAC_COLOR = new Color(0xC0, 0xFF, 0xFF);

    /**
     * cycleDataMode steps through the constants in declaration order, so F2 goes HEX → BINARY →
     * HEX_PLUS_TEXT → HEX.
     */
    public static enum DataMode {
        HEX,
        BINARY,
        HEX_PLUS_TEXT
    };

    /**
     * Each binary byte takes 9 characters (8 bits and a space), so a binary row is 45 characters
     * wide after the offset.
     */
    public static final int BINARY_BYTES_PER_LINE = 5;

    /** Text displayed in the help box when F1 is pressed. */
    public static final String HELP_TEXT =
            "F1 : toggle help popup\n" +
            "F2 : toggle hex or binary\n" +
            "F3: toggle hex text popup (for cut&paste)\n" +
            "F4: toggle binary text popup (for cut&paste)\n" +
            "F5: rotate offset radix through 10, 16, 8, and 'off'\n";

    /** Font used to draw data in the pane. */
    final Font f;

    /** Width of each character of data. */
    final int charWidth;

    /** Height of each line of data. */
    final int charHeight;

    /** Ascent of the characters. */
    final int charAscent;

    /** Data being displayed. */
    ByteSequence buffer;

    /** Set to HEX if partitions are unavailable, set to BINARY otherwise. */
    protected DataMode dataMode;

    /** Current radix for reporting offsets. Can be 0 to disable reporting. */
    protected int offsetRadix = 10;

    /** Prefixes for printing data in different radixes. */
    public static final String
            radixPrefixes[] = {
            "", "", "", "", "", "", "", "", "0", "", "", "", "", "", "", "",
            "0x",
    };

    /** Null, or set of bit offsets of field boundaries. */
    protected long [] partitions;

    /** Text frame displayed by F3 and F4. */
    protected JFrame textFrame = null;

    /** Text area inside the text frame. */
    protected JTextArea textArea;

    /** Help frame displayed by F1. */
    protected JFrame helpFrame;

    /** Number of bytes of the buffer that are known to be readable. */
    long safeToRead = 0;

    /** Time at which the safe-to-read scanner thread was started. */
    long safeThreadStartTime;

    /** Constructor without partitions. */
    public HexTextPane(ByteSequence buffer) {
        this(buffer, null);
    }

    /** Constructor with byte sequence and partitions. */
    public HexTextPane(ByteSequence buffer, long [] partitions) {
        // The buffer is required because painting, sizing and the scanner thread all dereference
        // it.
        if (null == buffer) {
            throw new IllegalArgumentException("buffer can not be null");
        }

        this.partitions = partitions;
        this.buffer = buffer;
        // The initial mode is binary only when partitions are given, because only paintBinary
        // draws partition underlays.
        this.dataMode =
            (partitions == null) ? DataMode.HEX : DataMode.BINARY;

        setBackground(Color.WHITE);
        f = new Font("Monospaced", Font.PLAIN, 12);
        FontMetrics fm = getFontMetrics(f);
        // charWidth is the average width of the 16 hex digits, and every x position is this width
        // times a character column.
        charWidth = fm.charsWidth(HEX_CHARS, 0, HEX_CHARS.length) / 16;
        charAscent = fm.getAscent();
        charHeight = fm.getHeight();
        addKeyListener(new MyKeyAdapter());
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                HexTextPane.this.requestFocus();
            }
        });
        setFocusable(true);
        // The scanner starts before the component is shown, so safeToRead may still be 0 on the
        // first layout.
        Thread t = new Thread(new SafeToReadScanner(), "safe to read");
        t.start();
        // preferredSizeFor measures its 100 ms wait from this start time.
        safeThreadStartTime = System.currentTimeMillis();
    }

    public void toggleHelpPopup() {
        if (null == helpFrame) {
            helpFrame = new JFrame("hex text pane Help");
            JTextArea text = new JTextArea(6, 40);
            text.setText(HELP_TEXT);
            helpFrame.getContentPane().add(new JScrollPane(text));
            helpFrame.pack();
        }
        // The help frame is created once and reused, so each press only flips its visibility.
        helpFrame.setVisible(!helpFrame.isVisible());
    }

    /** Brings up a popup with a plain text version of the data in
     * hexadecimal or binary. */
    public void toggleTextPopup(boolean hexadecimal) {
        if (textFrame == null) {
            textFrame = new JFrame("hex dump");
            textArea = new JTextArea(25, 52);
            textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
            textFrame.getContentPane().add(new JScrollPane(textArea));
            textFrame.pack();
        }

        // The text is regenerated only when the frame is about to appear, so it reflects the whole
        // buffer at that moment; F3 and F4 share one frame, so either key hides it when it is
        // showing.
        if (! textFrame.isVisible()) {
            textArea.setText(
                (hexadecimal) ?
                    HexDump.hexDump(buffer) :
                    HexDump.binaryDump(buffer));
        }
        textFrame.setVisible(!textFrame.isVisible());
    }

    public void cycleOffsetRadix() {
        offsetRadix = cycleOffsetRadix(offsetRadix);
    }

    /**
     * 10 → 16 → 8 → 0 → 10; any other value, including 0, goes to 10.
     */
    public static int cycleOffsetRadix(int offsetRadix) {
        if (10 == offsetRadix) {
            return 16;
        } else if (16 == offsetRadix) {
            return  8;
        } else if (8 == offsetRadix) {
            return 0;
        } else {
            return 10;
        }
    }

    public void cycleDataMode() {
        dataMode = cycleDataMode(dataMode);
    }

    /**
     * For example, HEX_PLUS_TEXT, the last constant, wraps to HEX; a null or unmatched mode also
     * yields the first constant.
     */
    public static DataMode cycleDataMode(DataMode m) {
        DataMode [] bacon = DataMode.values();
        for (int i = 0; i < bacon.length; i += 1) {
            if (m == bacon[i]) {
                if (i + 1 < bacon.length) {
                    return bacon[i + 1];
                } else {
                    return bacon[0];
                }
            }
        }

        return bacon[0];
    }

    public void paint(Graphics g) {
        g.setFont(f);
        Rectangle clip = g.getClipBounds();
        g.setColor(getBackground());
        // Only the clip rectangle is cleared and redrawn, and each paint routine skips rows
        // outside it.
        g.fillRect(clip.x, clip.y, clip.width, clip.height);
        g.setColor(getForeground());
        switch (dataMode) {
            case HEX_PLUS_TEXT :
                paintHex(g, clip, true);
                break;
            case BINARY :
                paintBinary(g, clip);
                break;
            default :
                paintHex(g, clip, false);
        }
    }

    /** Returns the number of characters of width to use for the offset. */
    public int offsetCharacters() {
        if (offsetRadix == 0) {
            return 0;
        }

        // The width starts with the prefix plus two characters for ": " and grows one digit at a
        // time. For radix 10 it grows to at least 6, and at 65536 readable bytes it reaches 7,
        // which fits "65536: ". For radix 16 with 1000 bytes, 4 grows to 7, which fits "0x3e8: ".
        int rval = 2 + radixPrefixes[offsetRadix].length();
        long exp = 1;
        while (rval < 6 || safeToRead > exp) {
            rval += 1;
            exp *= offsetRadix;
        }
        return rval;
    }

    public String paddedOffsetString(int offset) {
        if (offsetRadix == 0) {
            return "";
        }

        StringBuilder beta = new StringBuilder(offsetString(offset));
        beta.append(": ");
        // Offsets are right-aligned to offsetCharacters(); if the string is already longer, pad is
        // negative and no spaces are added.
        int pad = offsetCharacters() - beta.length();
        StringBuilder alpha = new StringBuilder();
        for (int i = 0; i < pad; i += 1) {
            alpha.append(' ');
        }
        alpha.append(beta);
        return alpha.toString();
    }

    public String offsetString(long offset) {
        // radixPrefixes is indexed by the radix itself, so index 8 gives "0", index 16 gives "0x",
        // and 10 gives nothing.
        return radixPrefixes[offsetRadix] +
            Long.toString(offset, offsetRadix);
    }

    /** Paints a region in hex. */
    protected void paintHex(
        Graphics g,
        Rectangle clip,
        boolean alsoDrawCharacters
    ) {
        // l0 is the first row that intersects the clip, and the loop stops at the first row that
        // starts below the clip's bottom edge.
        int l0 = Math.max(0, clip.y / charHeight);
        byte [] tmp = new byte[HEX_BYTES_PER_LINE];

        for (int line = l0; line * charHeight < clip.y + clip.height; line += 1) {
            int y = line * charHeight + charAscent;
            int linePos = line * HEX_BYTES_PER_LINE;
            // Rows that start beyond the readable bytes are not painted; a row starting exactly at
            // safeToRead still shows its offset, but reads 0 bytes.
            if (linePos > safeToRead) {
                break;
            }
            g.setColor(getOffsetStringColor());
            g.drawString(paddedOffsetString(linePos), 0, y);

            try {
                // This reads at most one row, and fewer on the last partially readable row, e.g. 4
                // bytes when safeToRead is linePos + 4.
                int toRead = (int) Math.min(tmp.length, safeToRead - linePos);

                int charsPerLine = AbstractByteSequence.fullRead(
                    buffer,
                    linePos,
                    tmp,
                    0,
                    toRead);

                for (int col = 0; col < charsPerLine; col += 1) {
                    int idx = linePos + col;
                    byte b = tmp[col];

                    // The underlay is drawn before the digits so the text stays on top.
                    Color highlight = colorFor(idx);
                    if (null != highlight) {
                        underColorHex(g, highlight, col, line);
                    }
                    // The mask after the signed shift keeps only the high nibble, e.g. (byte)0xA7
                    // >> 4 is -6, and -6 & 0x0F is 0xA.
                    char [] ca = {
                        HEX_CHARS[0x0F & ((b >> 4))],
                        HEX_CHARS[(b & 0x0F)],
                        ' '
                    };
                    int x = xForHexDataColumn(col);
                    g.drawChars(ca, 0, ca.length, x, y);
                    if (alsoDrawCharacters) {
                        // Each byte is drawn as the char with its unsigned value, so control bytes
                        // go straight to drawChars.
                        g.drawChars(new char[] { (char) (b & 0xFF) }, 0, 1, xForCharacterDataColumn(col), y);
                    }
                }
            } catch (IOException e) {
                // A failed read marks the row with a red block over its first byte column and
                // skips the rest of that row.
                underColorHex(g, Color.RED, 0, line);
            }
        }
    }

    public Color getOffsetStringColor() {
        return getForeground();
    }

    public int xForHexDataColumn(int col) {
        // Each hex byte occupies 3 character cells (two digits and a space) after the offset
        // column.
        return (offsetCharacters()  + col*3) * charWidth;
    }

    public int xForCharacterDataColumn(int col) {
        // The character column starts 2 cells after the 48 hex cells, and col / 8 adds a gap after
        // the eighth character, e.g. col 8 is at offset + 59.
        return (offsetCharacters() + 3*HEX_BYTES_PER_LINE + 2 + col + col / 8) * charWidth;
    }

    protected void paintBinary(Graphics g, Rectangle clip) {
        char [] ca = new char[9];
        // Position 8 stays a space, and only positions 0–7 are rewritten for each byte.
        ca[8] = ' ';

        int l0 = Math.max(0, clip.y / charHeight);

        // Partition shading is painted for all visible rows before any digits, so the bits appear
        // on top of it.
        binaryPartitionUnderlays(l0, clip, g);

        for (int line = l0; line * charHeight < clip.y + clip.height; line += 1) {
            int y = line * charHeight + charAscent;
            int linePos = line * BINARY_BYTES_PER_LINE;

            g.setColor(getOffsetStringColor());
            g.drawString(paddedOffsetString(linePos), 0, y);
            for (int col = 0; col < BINARY_BYTES_PER_LINE; col += 1) {
                int idx = linePos + col;
                // Painting ends at the first byte that is unreadable or beyond safeToRead; later
                // rows are not painted.
                if (idx >= safeToRead || !buffer.hasByteAt(idx)) {
                    return;
                }
                try {
                    byte b = buffer.getByte(idx);
                    // Bits are written most significant first, e.g. 0x05 becomes "00000101 ".
                    for (int q = 0; q < 8; q += 1) {
                        ca[q] = (0 == ((0x80 >> q) & b)) ? '0' : '1';
                    }

                    g.setColor(getForeground());
                    g.drawChars(ca, 0, ca.length, xForBinaryDataColumn(col), y);
                } catch (IOException e) {
                    // A failed read marks that byte's 9-cell slot in red, and painting continues
                    // with the next byte.
                    underColor_(g, Color.RED, col * 9, 9, line);
                }
            }
        }
    }

    public int xForBinaryDataColumn(int col) {
        return (offsetCharacters() + col*9) * charWidth;
    }

    protected void binaryPartitionUnderlays(int l0, Rectangle clip, Graphics g) {
        // partitions holds ascending cumulative bit offsets of field boundaries, as built by sums
        // or sumsA.
        if (null == partitions) {
            return;
        }

        // The walk always starts at bit 0 with the first partition, even for a lower clip, so that
        // underlay has the right parity when it reaches row l0. The underlay flips at each
        // boundary, so the fields between the 1st and 2nd boundaries, the 3rd and 4th, and so on
        // are shaded.
        boolean underlay = false;
        long cursorBits = 0;
        int pno = 0;
        int line = l0;
        while (line * charHeight < clip.y + clip.height) {
            int beginningOfLine = line * BINARY_BYTES_PER_LINE;
            int beginningOfLineBits = beginningOfLine * 8;
            long eolBits = beginningOfLineBits + BINARY_BYTES_PER_LINE * 8;
            long nextPartitionBits;
            if (pno < partitions.length) {
                nextPartitionBits = partitions[pno];
            } else {
                // With no boundaries left, the next one is set past the row's end, so the cursor
                // just runs to each row end and the flag never flips again.
                nextPartitionBits = eolBits + 1;
            }

            // When the cursor lags behind the row, boundaries before the row are consumed without
            // drawing; otherwise the cursor moves to the row start and the first segment is drawn.
            if (cursorBits < beginningOfLineBits) {
                if (nextPartitionBits <= beginningOfLineBits) {
                    cursorBits = nextPartitionBits;
                } else {
                    cursorBits = beginningOfLineBits;
                    long nextCursor = Math.min(nextPartitionBits, eolBits);
                    if (underlay) {
                        // Bit positions become character cells at 9 per 8 bits. For partitions
                        // {105, 110, …}, row 2 spans bits 80–120, and bits 105–110 map to cells
                        // 28–33.
                        int x0 = (int) (cursorBits - beginningOfLineBits) * 9 / 8;
                        int x1 = (int) (nextCursor - beginningOfLineBits) * 9 / 8;
                        underColor_(g, PARTITION_COLOR, x0, x1 - x0, line);
                    }
                    cursorBits = nextCursor;
                }
            } else {
                long nextCursor = Math.min(nextPartitionBits, eolBits);
                if (underlay) {
                    int x0 = (int) (cursorBits - beginningOfLineBits) * 9 / 8;
                    int x1 = (int) (nextCursor - beginningOfLineBits) * 9 / 8;
                    underColor_(g, PARTITION_COLOR, x0, x1 - x0, line);
                }
                cursorBits = nextCursor;
            }

            // Reaching a boundary consumes it and flips shading; reaching the row end moves to the
            // next row. Each pass does one or both, so the loop advances until it passes the clip.
            if (cursorBits >= nextPartitionBits) {
                underlay = !underlay;
                pno += 1;
            }

            // A boundary inside the row leaves line unchanged, so the next pass draws the rest of
            // the same row.
            if (cursorBits >= eolBits) {
                line += 1;
            }
        }
    }

    protected void underColorHex(Graphics g, Color highlight, int charInLine, int line) {
        g.setColor(highlight);
        // The box starts half a cell left of the digits and spans 3 cells, centering it under "XX
        // ".
        g.fillRect(
            xForHexDataColumn(charInLine) - charWidth / 2,
            line * charHeight,
            3*charWidth,
            charHeight);
        g.setColor(getForeground());
    }

    protected void underColor_(Graphics g, Color highlight, int cx, int cw, int cy) {
        g.setColor(highlight);
        // cx and cw are in character cells counted from the end of the offset column, and cy is a
        // row index.
        g.fillRect(
            (offsetCharacters() + cx) * charWidth,
            cy * charHeight,
            cw * charWidth,
            charHeight);
        g.setColor(getForeground());
    }

    /**
     * Checks run in a fixed order and the first match wins, so a byte that fits several patterns
     * takes the earliest color. An unreadable byte is red, and null means no underlay.
     */
    public Color colorFor(int offset) {
        byte byte0;
        try {
            byte0 = buffer.getByte(offset);
        } catch (IOException e) {
            return Color.RED;
        }

        try {
            // Only the first byte of 00 00 followed by a byte whose top six bits are 100000 is
            // colored; read errors just skip this test.
            if (buffer.hasByteAt(offset + 2) && byte0 == 0 &&
                buffer.getByte(offset + 1) == 0 &&
                ((buffer.getByte(offset + 2) & 0xFC) == 0x80)
            ) {
                return H263_COLOR;
            }
        } catch (IOException e) {
        }

        try {
            // Colors a 0x03 byte that directly follows two zero bytes.
            if (offset >= 2 && buffer.hasByteAt(offset) &&
                buffer.getByte(offset - 2) == (byte) 0x00 &&
                buffer.getByte(offset - 1) == (byte) 0x00 &&
                byte0 == (byte) 0x03
            ) {
                return RBSP_COLOR;
            }
        } catch (IOException e) {
        }

        final byte [] START_CODE = {0x00, 0x00, 0x01};
        // A byte is colored if it lies inside any 00 00 01 run, or directly follows one.
        if (
            overlap(offset, START_CODE) || (offset >= 3 && match(START_CODE, offset - 3))
        ) {
            return PES_COLOR;
        } else if (overlap(offset, AC3_BYTES)) {
            return AC3_COLOR;
        } else if (overlap(offset, CRLF_BYTES)) {
            return CRLF_COLOR;
        } else if (
            (offset >= 1 && isLATMHeaderAt(offset - 1)) || (buffer.hasByteAt(offset + 1) && isLATMHeaderAt(offset))
        ) {
            return HEAAC_COLOR;
        } else if (
            (offset >= 1 && isAudioHeaderAt(offset - 1)) || (buffer.hasByteAt(offset + 1) && isAudioHeaderAt(offset))
        ) {
            return MPEG_AUDIO_COLOR;
        } else {
            return null;
        }
    }

    protected boolean isAudioHeaderAt(int offset) {
        try {
            // True when the byte is 0xFF and the next byte's high nibble is all ones; colorFor
            // tests this at offset - 1 and offset, so both bytes of the pair get colored.
            return ((buffer.getUnsignedByte(offset) == 0xFF) && ((buffer.getUnsignedByte(offset + 1) & 0xF0) == 0xF0));
        } catch (IOException e) {
            return false;
        }
    }

    protected boolean isLATMHeaderAt(int offset) {
        try {
            // True when the byte is 0x56 and the next byte's top three bits are set; both bytes of
            // the pair get colored.
            return (buffer.getUnsignedByte(offset) == 0x56) && ((buffer.getUnsignedByte(offset + 1) & 0xE0) == 0xE0);
        } catch (IOException e) {
            return false;
        }
    }

    private static final byte [] AC3_BYTES = {0x0B, 0x77},
                                 CRLF_BYTES = {0x0D, 0x0A},
                                 ADIF_BYTES = {0x41, 0x44, 0x49, 0x46};
    /**
     * Tries each alignment that puts offset inside the pattern. For CRLF at 10–11, offset 11 fails
     * with the pattern starting at 11, then matches with it starting at 10.
     */
    protected boolean overlap(int offset, byte [] bytes) {
        for (int i = 0; i < bytes.length; i += 1) {
            // This skips alignments that would start the pattern before byte 0.
            if (i > offset) {
                break;
            }
            // This skips alignments whose pattern would extend past the readable bytes.
            if (offset - i + bytes.length > safeToRead) {
                break;
            }

            boolean match = match(bytes, offset - i);
            if (match) {
                return true;
            }
        }
        return false;
    }

    protected boolean match(byte [] bytes, int offset) {
        try {
            boolean match = true;
            // Bytes at or past safeToRead are not compared and count as matching; a read error
            // counts as no match.
            for (int j = (int) Math.max(0, bytes.length + offset - safeToRead); j < bytes.length; j += 1) {
                if (buffer.getByte(offset + j) != bytes[j]) {
                    match = false;
                    break;
                }
            }
            return match;
        } catch (IOException e) {
            return false;
        }
    }

    public Dimension getPreferredSize() {
        switch (dataMode) {
            case HEX_PLUS_TEXT :
                // Hex-plus-text needs 3 cells per byte for hex and 1 for the character, plus 3
                // cells for the gaps.
                return preferredSizeFor(4, HEX_BYTES_PER_LINE, 3);
            case HEX :
                return preferredSizeFor(3, HEX_BYTES_PER_LINE, 0);
            default :
                return preferredSizeFor(9, BINARY_BYTES_PER_LINE, 0);
        }
    }

    protected Dimension preferredSizeFor(
        int charsPerByte,
        int bytesPerLine,
        int padding
    ) {
        int w, h;

        // Width depends on offsetCharacters(), so it widens as safeToRead gains digits; key
        // handlers revalidate for that reason.
        w = charWidth *
            (charsPerByte*bytesPerLine + offsetCharacters() + padding);

        while (true) {
            // The row count is the ceiling of safeToRead / bytesPerLine, e.g. 100 bytes at 16 per
            // row is 99/16 + 1 = 7 rows; 0 bytes gives 1 row. The long product is capped so the
            // cast cannot overflow.
            h = (int) Math.min(Integer.MAX_VALUE,
                charHeight * ((safeToRead - 1) / bytesPerLine + 1));
            // The loop waits in 10 ms steps until the content is taller than 1000 pixels or 100 ms
            // have passed since the scanner started.
            if (h > 1000 || (System.currentTimeMillis() > safeThreadStartTime + 100)) {
                break;
            }

            // give the scanner thread a short while to find more readable data
            synchronized (this) {
                try {
                    wait(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // always leave room for at least a few lines
        h = Math.max(h, 4 * charHeight);

        return new Dimension(w, h);
    }

    public Dimension getPreferredScrollableViewportSize() {
        Dimension rval = getPreferredSize();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // The viewport is capped at the screen width minus 32 pixels and three quarters of the
        // screen height; the full size stays scrollable.
        rval.width = Math.min(rval.width, screen.width - 32);
        rval.height = Math.min(rval.height, screen.height * 3 / 4);
        return rval;
    }

    public int getScrollableBlockIncrement(
        Rectangle visibleRect,
        int orientation,
        int direction
    ) {
        // Pages by whole rows, e.g. a 400-pixel view with 15-pixel rows scrolls 26 rows, or 390
        // pixels.
        int rows = visibleRect.height / charHeight;
        return rows * charHeight;
    }

    public boolean getScrollableTracksViewportHeight() {
        // Both tracking methods return false, so the component keeps its preferred size and the
        // scroll pane scrolls in both directions.
        return false;
    }

    public boolean getScrollableTracksViewportWidth() {
        return false;
    }

    public int getScrollableUnitIncrement(
        Rectangle visibleRect,
        int orientation,
        int direction
    ) {
        return charHeight;
    }

    public static long [] sums(int ... bitWidths) {
        // This turns field widths into cumulative boundaries for partitions, e.g. sums(8, 4, 4)
        // gives {8, 12, 16}.
        long [] rval = new long[bitWidths.length];
        int accum = 0;
        for (int i = 0; i < bitWidths.length; i += 1) {
            accum += bitWidths[i];
            rval[i] = accum;
        }
        return rval;
    }

    public static long [] sumsA(int [] ... bitWidths) {
        // Concatenates the widths of all arrays into one running total, skipping null arrays, e.g.
        // {8}, null, {4, 4} gives {8, 12, 16}.
        int rvalLength = 0;
        for (int [] array : bitWidths) {
            if (null != array) {
                rvalLength += array.length;
            }
        }
        long [] rval = new long[rvalLength];
        int accum = 0;
        int cursor = 0;
        for (int [] array : bitWidths) {
            if (null == array) {
                continue;
            }
            for (int width : array) {
                if (0 == width) {
                    continue;
                }

                accum += width;
                rval[cursor++] = accum;
            }
        }
        return rval;
    }

    public static String bitString(int value, int nDigits) {
        StringBuilder rval = new StringBuilder();
        // Writes the low nDigits bits, most significant first, e.g. bitString(5, 4) is "0101".
        // nDigits must be 1–31, because 0 or 32 makes the first mask negative and returns "".
        for (int mask = 1 << (nDigits - 1); mask > 0; mask >>= 1) {
            if (0 != (value & mask)) {
                rval.append('1');
            } else {
                rval.append('0');
            }
        }
        return rval.toString();
    }

    /**
     * Runs on its own thread and is the only writer of safeToRead until it finishes; it advances
     * safeToRead in steps while bytes exist, then sets it to the buffer length.
     */
    public class SafeToReadScanner implements Runnable {
        public void run() {
            long lastResize = System.currentTimeMillis();
            long pacer = System.currentTimeMillis();
            int n = 10;
            // The step advances only if the byte n positions ahead exists.
            while (buffer.hasByteAt(safeToRead + n)) {
                safeToRead += n;
                long now = System.currentTimeMillis();
                // Layout and repaint are requested at most once per second while scanning.
                if (now > lastResize + 1000) {
                    revalidate();
                    repaint(100);
                    lastResize = now;
                }
                long elapsed = now - pacer;
                // Step size adapts to probe speed. A pass over 1 s shrinks n to about 100 ms
                // worth, at least 1; a pass under 50 ms grows it by a quarter plus 1, e.g. 10 → 13
                // → 17 → 22.
                if (elapsed > 1000) {
                    n = Math.max(1, (int) (n * 100 / elapsed));
                } else if (elapsed < 50) {
                    n = 1 + n * 5 / 4;
                }
                pacer = now;
            }

            // Once probing stops, the reported length becomes the readable extent, and a last
            // layout and repaint show the final size.
            safeToRead = buffer.getLength();
            revalidate();
            repaint(100);
        }
    }

    private class MyKeyAdapter extends KeyAdapter {
        public void keyReleased(KeyEvent e) {
            // Keys act on release; the mouse listener requests focus so these events reach this
            // component.
            if (KeyEvent.VK_F1 == e.getKeyCode()) {
                toggleHelpPopup();
            } else if (KeyEvent.VK_F2 == e.getKeyCode()) {
                // Mode and radix changes alter width and row count, so they need revalidate as
                // well as repaint.
                cycleDataMode();
                revalidate();
                repaint(100);
            } else if (KeyEvent.VK_F3 == e.getKeyCode()) {
                toggleTextPopup(true);
            } else if (KeyEvent.VK_F4 == e.getKeyCode()) {
                toggleTextPopup(false);
            } else if (KeyEvent.VK_F5 == e.getKeyCode()) {
                cycleOffsetRadix();
                revalidate();
                repaint(100);
            }
        }
    }

    public static void main(String [] argv) {
        // The test data sets byte i*256 + j to the low 8 bits of i*j, so the first 256 bytes are
        // zero.
        byte [] buffer = new byte[65536];
        for (int i = 0; i < 256; i += 1) {
            for (int j = 0; j < 256; j += 1) {
                buffer[i*256 + j] = (byte) ((i + 0) * j);
            }
        }
        // This makes bytes 0–2 read 00 00 01, so colorFor shades the start of the data.
        buffer[2] = 1;

        JFrame fr = new JFrame("hex text pane test");
        // Ascending bit boundaries start this pane in binary mode with shaded fields from bit 105
        // to 110 and from bit 115 to 164.
        long [] partitions = { 105, 110, 115, 164 };
        HexTextPane htp = new HexTextPane(new ByteArraySequence(buffer), partitions);
        fr.getContentPane().add(new JScrollPane(htp));
        fr.pack();
        fr.setVisible(true);

        JFrame fr1 = new JFrame("hex text pane test");
        // Without partitions, this second pane starts in HEX mode.
        HexTextPane htp1 = new HexTextPane(new ByteArraySequence(buffer, 0, 7));
        fr1.getContentPane().add(new JScrollPane(htp1));
        fr1.pack();
        fr1.setVisible(true);
    }
}
