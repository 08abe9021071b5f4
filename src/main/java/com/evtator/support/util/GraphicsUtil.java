package com.evtator.support.util;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingConstants;

/**
 * Auxiliary methods for painting in Java2D (diff = difference to awt).
 */
public class GraphicsUtil
{
    /** multiline text layout fitting into given width and height */
    public static class MultiLineTextLayout
    {
        /**
         * Lines in top-to-bottom order. Only addLine adds to the list.
         */
        List<TextLayout> lines = new ArrayList<TextLayout>();

        public void addLine(TextLayout line) {
            lines.add(line);
        }

        /**
         * Sum of ascent, descent and leading over all lines. It is 0 when there are no lines.
         */
        public float getHeight() {
            float height = 0;
            for (int i = 0; i < lines.size(); i++) {
                TextLayout line = getLine(i);
                height += line.getAscent() + line.getDescent() + line.getLeading();
            }
            return height;
        }

        public TextLayout getLine(int i) {
            return lines.get(i);
        }

        public int getLineCount() {
            return lines.size();
        }
    }

    /**
     * Draw multiline text.<br>
     * diff:
     * baseline of each layout line
     * maxWidth, maxHeight for wrapping width
     */
    public static void drawString2D(Graphics2D g2, String text, float x, float y, float wrappingWidth, float maxHeight) {
        // penx stays 0 and only peny advances. y is the top of the text box, not a baseline.
        float penx = 0f, peny = 0f;
        FontRenderContext frc = g2.getFontRenderContext();
        // for standard line spacing taking font size into account
        LineMetrics lm = g2.getFont().getLineMetrics(" ", g2.getFontRenderContext());
        // initially consider one line as top border for baseline
        peny += lm.getAscent();
        // String.split drops trailing empty strings, so trailing newlines add no height. An empty
        // text gives a single empty line.
        String[] textLines = text.split("\n");
        for (int ii = 0; ii < textLines.length; ii++) {
            if (textLines[ii] != null && !"".equals(textLines[ii])) {
                AttributedString as = new AttributedString(textLines[ii]);
                as.addAttribute(TextAttribute.FONT, g2.getFont());
                AttributedCharacterIterator styledText = as.getIterator();
                LineBreakMeasurer measurer = new LineBreakMeasurer(styledText, frc);
                // The limit is checked against the baseline offset before each line is drawn. A
                // line whose baseline is still above maxHeight is drawn in full.
                while ((measurer.getPosition() < styledText.getEndIndex()) && peny < maxHeight) {
                    TextLayout layout = measurer.nextLayout(wrappingWidth);
                    // Right-to-left lines are pushed to the right edge of the wrapping width.
                    float dx = layout.isLeftToRight() ? 0 : (wrappingWidth - layout.getAdvance());
                    layout.draw(g2, x + penx + dx, y + peny);
                    peny += lm.getAscent() + lm.getDescent() + lm.getLeading();
                }
            }
            else {
                // empty line
                peny += lm.getHeight();
            }
        }
    }

    /**
     * like JComponent.drawString method but multiline instead
     */
    public static void drawString(Graphics g, String text, int x, int y, int wrapWidth, int maxHeight) {
        drawString2D((Graphics2D) g, text, x, y, wrapWidth, maxHeight);
    }

    /**
     * like JComponent.drawString method but multiline instead
     */
    public static void drawString(Graphics g, String text, int x, int y, int wrapWidth) {
        // Integer.MAX_VALUE serves as an unlimited height.
        drawString2D((Graphics2D) g, text, x, y, wrapWidth, Integer.MAX_VALUE);
    }

    /**
     * like drawString but draw only part of the text so it fits into given
     * width. Append '...' suffix if required.
     */
    public static void drawStringFit2D(Graphics g, String text, float x, float y, float width) {
        FontMetrics fm = g.getFontMetrics();

        int stringWidth = fm.stringWidth(text);

        if (stringWidth <= width) {
             // y is a baseline here, as in Graphics.drawString, and drawString2D wants a top, so
             // the ascent is subtracted. An unlimited wrapping width and a height of one line keep
             // the result on one line.
             drawString2D((Graphics2D) g, text, x, y - fm.getAscent(), Integer.MAX_VALUE, fm.getHeight());
            return;
        }

        int dotsWidth = fm.stringWidth("...");

        int w = 0, i = 0;
        // Each test uses the width of the next char. Example: width 30, "..." is 9 and each char
        // is 5, so 4 chars pass (15+5+9=29<30) and the fifth stops (34), giving 4 chars plus "...".

        while (i < text.length() && (w + fm.charWidth(text.charAt(i)) + dotsWidth) < width) {
        	w += fm.charWidth(text.charAt(i));
        	i++;
        }

        String clippedText = "";
        // If not even one char fits, an empty string is drawn, which paints nothing.
        if (i > 0) {
        	clippedText = text.substring(0, i) + "...";
        }
        
        drawString2D((Graphics2D) g, clippedText, x, y - fm.getAscent(), Integer.MAX_VALUE, fm.getHeight());
    }

    /**
     * like drawString but draw only part of the text with suffix "..." 
     * if oversize that it fits into given width
     */
    public static void drawStringFit(Graphics g, String text, int x, int y, int width) {
    	drawStringFit(g, text, x, y, width, "...");
    }

    /**
     * like drawString but draw only part of the text so it fits into given
     * width. Append '...' suffix if oversize already.
     */
    public static void drawStringFit(Graphics g, String text, int x, int y, int width, String suffix) {
        text = getStringFit(g, text, width, suffix);
        // Null or empty results are not drawn at all.
        if (text != null && !text.isEmpty()) {
            g.drawString(text, x, y);
        }
    }
    
    /**
     * like drawString but return only part of the text with suffix "..." 
     * if oversize that it fits into given width
     */
    public static String getStringFit(Graphics g, String text, int width) {
    	return getStringFit(g, text, width, "...");
    }
    
    /**
     * like drawString but return only part of the text so it fits into given
     * width
     * @param suffix add this suffix if text if oversize
     */
    public static String getStringFit(Graphics g, String text, int width, String suffix) {
        // Null and empty text are returned unchanged, before any metrics are read.
        if (text == null || text.length() == 0) {
            return text;
        }

        FontMetrics fm = g.getFontMetrics();

        int stringWidth = fm.stringWidth(text);

        if (stringWidth <= width) {
            return text;
        }

        // suffix must not be null. An empty suffix reserves no width.
        int dotsWidth = (suffix.length() > 0) ? fm.stringWidth(suffix) : 0;

        int w = 0, i = 0;

        // Same clipping rule as drawStringFit2D: the char width in the test is the next one's.
        while (i < text.length() && (w + fm.charWidth(text.charAt(i)) + dotsWidth) < width) {
        	w += fm.charWidth(text.charAt(i));
        	i++;
        }

        // If no char fits, only the suffix is returned.
        return text.substring(0, i) + suffix;
    }

    /**
     * Paint aligned multiline text inside given box. Multiple lines
     * occur if:
     *
     * <pre>
     * - newline character is found or
     * - width is too small to fit the text in one line
     * </pre>
     */
    public static void drawTextLines(Graphics2D g2, String text, float x, float y, float width, float height, int hAlign, int vAlign) {
        MultiLineTextLayout lines = getMultiLineTextLayout(g2.getFontRenderContext(), g2.getFont(), text, width, height);
        drawTextLines(g2, lines, x, y, width, height, hAlign, vAlign);
    }

    /**
     * Paint given multiline text layout inside given box.
     * Lines that don't fit into the given height are not painted.
     */
    public static void drawTextLines(Graphics2D g2, MultiLineTextLayout lines, float x, float y, float width, float height, int hAlign, int vAlign) {
        float penY = y;
        // Clamping to the box height makes BOTTOM and CENTER start at or below y when the text
        // overflows, so the top lines stay visible.
        float linesHeight = Math.min(lines.getHeight(), height);
        // Any vAlign other than BOTTOM or CENTER aligns to the top. Any hAlign other than RIGHT or
        // CENTER aligns to the left.
        if (vAlign == SwingConstants.BOTTOM) {
            penY = y + height - linesHeight;
        } else if (vAlign == SwingConstants.CENTER) {
            penY = y + height/2 - linesHeight/2;
        }
        for (int i = 0; i < lines.getLineCount(); i++) {
            TextLayout line = lines.getLine(i);
            // Leading is left out of the fit test, so the last line may fit without its trailing
            // gap. Once one line fails, no later line is drawn.
            if (penY + line.getAscent() + line.getDescent() > y + height) {
                break; // line doesn't fit anymore in given height
            }
            float penX = x;
            if (hAlign == SwingConstants.RIGHT) {
                penX = x + width - line.getAdvance();
            } else if (hAlign == SwingConstants.CENTER) {
                penX = x + width/2 - line.getAdvance()/2;
            }
            // penY is the top of the line and draw() takes the baseline.
            line.draw(g2, penX, penY + line.getAscent());
            penY += line.getAscent() + line.getDescent() + line.getLeading();
        }
    }

    /**
     * Get multiline TextLayout for given text. Empty lines are kept as lines with the height of a space.
     */
    public static MultiLineTextLayout getMultiLineTextLayout(FontRenderContext frc, Font font, String text, float wrappingWidth, float maxHeight) {
        MultiLineTextLayout lines = new MultiLineTextLayout();

        if (wrappingWidth <= 0 || maxHeight <= 0) {
            return lines; // width 0 always results to never ending creation of new lines
        }

        float textHeight = 0;

        // Each newline-separated part is wrapped on its own.
        String[] textLines = text.split("\n");

        for (int ii = 0; ii < textLines.length; ii++) {
            if (textLines[ii] == null || textLines[ii].length() == 0) {
                // The space gives the empty line a real layout with the font's height.
                textLines[ii] = " "; // required to have an empty line with correct height in case of empty string
            }
            AttributedString as = new AttributedString(textLines[ii]);
            as.addAttribute(TextAttribute.FONT, font);
            AttributedCharacterIterator styledText = as.getIterator();
            LineBreakMeasurer measurer = new LineBreakMeasurer(styledText, frc);
            while ((measurer.getPosition() < styledText.getEndIndex())) {
                TextLayout layout = measurer.nextLayout(wrappingWidth);
                float lineHeight = layout.getAscent() + layout.getDescent() + layout.getLeading();

                // Break leaves only this paragraph. Later paragraphs are still measured and may
                // add lines that fit.
                if (textHeight + lineHeight <= maxHeight) {
                    lines.addLine(layout);
                    textHeight += lineHeight;
                } else {
                    break; // don't add line if it doesn't fit in maxHeight
                }
            }
        }
        return lines;
    }
}
