/*
 * Static helpers that create named styles in a Swing DefaultStyledDocument and append caption
 * items to its end, choosing the style from each item's type. fabricateStyles has to run on a
 * document first, because appendStyledCaption looks its styles up by name.
 */
package com.evtario.jmftoy.pi.video;

import com.evtario.jmftoy.decoders.video.ServiceBlockDecoder;

import java.awt.Color;
import java.util.Iterator;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

public class CaptionStyledDocument {

    public static void appendStyledCaptions(DefaultStyledDocument doc, List<Object> captionStuff) {
        Iterator iter = captionStuff.iterator();
        while (iter.hasNext()) {
            Object o = iter.next();
            appendStyledCaption(doc, o);
        }
    }

    public static void appendStyledCaption(DefaultStyledDocument doc, Object o) {
        try {
            if (null == o) {
                // A null item separates groups of items and becomes a bare newline with no style.
                doc.insertString(doc.getLength(), "\n", null);
                return;
            }

            Style st;

            if (o instanceof ServiceBlockDecoder.ControlCode)
                st = doc.getStyle("codes");
            else if (o instanceof Throwable)
                st = doc.getStyle("exception");
            else if (o instanceof String) {
                st = doc.getStyle("string");
                // Strings are shown in bold and wrapped in quotes, so that caption text can be
                // told apart from control codes.
                o = "\"" + o + "\"";
            } else
                st = doc.getStyle("unknown");

            // Every item is followed by a space, so the string HI is written as "HI" with a
            // trailing space.
            doc.insertString(doc.getLength(), o + " ", st);
        } catch (BadLocationException e) {
            // A failed insert is printed and then ignored, so the items that follow are still
            // appended.
            e.printStackTrace();
        }
    }

    public static void fabricateStyles(DefaultStyledDocument doc) {
        Style s = doc.addStyle("string", null);
        StyleConstants.setBold(s, true);

        s = doc.addStyle("codes", null);
        StyleConstants.setItalic(s, true);
        StyleConstants.setForeground(s, new Color(0x808000));

        s = doc.addStyle("exception", null);
        StyleConstants.setForeground(s, new Color(0x800000));

        s = doc.addStyle("unknown", null);
        StyleConstants.setItalic(s, true);
        StyleConstants.setForeground(s, new Color(0xff00ff));

        s = doc.addStyle("title", null);
        StyleConstants.setFontSize(s, 24);
    }

}
