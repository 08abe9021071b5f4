/*
 * Scene node that draws one line of text. The constructor measures the text with the font once and
 * sets the geometry. If the text is wider than a positive maxWidth, it keeps a shortened copy
 * ending in "..." and stores the full text as the tooltip property. drawNode then draws whichever
 * string applies.
 */
package com.evtator.support.scenegraph;

public class SGTextNode extends SGNode {
    private String text;
    private SGFont font;
    private SGPaint fillPaint;
    /**
     * Zero or negative disables clipping; the single-argument constructor passes -1.
     */
    private double maxWidth;

    private String clippedText;
    private boolean isClipped;

    public SGTextNode(String text) { this(text, -1); }

    public SGTextNode(String text, double maxWidth) { this(text, SGFactory.defaultFont(), SGFactory.foreground(), maxWidth); }

    public SGTextNode(String text, SGFont font, SGPaint fillPaint, double maxWidth) {
        this.text = text;
        this.font = font;
        this.fillPaint = fillPaint;
        this.maxWidth = maxWidth;
        setup();
    }

    /**
     * Runs only from the constructor, so the clipped text and the measured width are fixed for the
     * node's lifetime.
     */
    private void setup() {
        double width;
        clippedText = null;
        isClipped = false;
        if (text != null) {
            width = font.width(text);
            if (maxWidth > 0 && width > maxWidth) {
                width = maxWidth;

                isClipped = true;
                setUserProperty(SGNodeProperties.NODE_PROPERTY_TOOL_TIP, text);

                // Try to find biggest text that fits
                for (int i = text.length() - 1; i >= 0; --i) {
                    String t = text.substring(0, i) + "...";
                    if (font.width(t) <= maxWidth) {
                        clippedText = t;
                        break;
                    }
                }
                // Even "..." is wider than maxWidth here, so a single dot is used instead, even
                // though it may still not fit.
                if (clippedText == null) {
                    clippedText = ".";
                }
            }
        } else {
            // Null text gives a zero-width node; drawNode draws nothing for it.
            width = 0;
        }
        // Height comes from the font's ascent and descent, not from the text. The node is anchored
        // at its horizontal centre and its top edge.
        geometry.set(width, font.ascent(), font.descent(), SGGeometry.HAnchor.CENTER, SGGeometry.VAnchor.TOP);
    }

    protected void drawNode(SGGraphics g) {
        if (text == null) return;

        g.setFont(font);
        g.setPaint(fillPaint);

        String t = clippedText != null ? clippedText : text;

        // The baseline sits one ascent below the top of the geometry.
        g.drawString(t, geometry.getLeft(), geometry.getTop() + geometry.getAscent());
    }

    protected SGRect drawBounds() { return geometry.getBounds(); }

    public boolean isClipped() { return isClipped; }
}
