/*
 * Draws a string as a ticker that starts at a moving offset and wraps back to the first character.
 * Three spaces are appended so the end and the start stay apart when the text wraps.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollingText {
    private String text;
    private int offset;
    private int width;

    public ScrollingText(String source, int maxWidth) {
        this.text = new StringBuffer(String.valueOf(source)).append("   ").toString();
        this.offset = 0;
        this.width = maxWidth;
    }

    public final void advance() {
        this.offset++;
        if (this.offset >= this.text.length())
            this.offset = 0;
    }

    public final int drawScrolling(Graphics g, int x, int y, Font font, int color) {
        g.setFont(font);
        g.setColor(color);
        int i = x;
        int idx = this.offset;
        if (idx >= this.text.length())
            idx = 0;
        do {
            char ch = this.text.charAt(idx);
            int cw = g.getFont().charWidth(ch);
            // Stops before a character that would pass the width; the result is the x just past
            // the last drawn character.
            if (i + cw - x > this.width)
                return i;
            g.drawChar(ch, i, y, Graphics.TOP | Graphics.LEFT);
            i += cw;
            idx++;
            if (idx >= this.text.length())
                idx = 0;
        } while (idx != this.offset);
        return i;
    }
}
