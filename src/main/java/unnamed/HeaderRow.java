/*
 * Draws one list row as a run of coloured prefix strings followed by a text. setWidth decides
 * whether the text fits or needs a ScrollingText, isAnimated advances that scroller on each tick,
 * and paint draws the prefixes left to right, then the text in colour code 18 when selected.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class HeaderRow extends TextBlock {
	public boolean selected = false;
	public String[] prefixes;
	public int[] prefixColors;
	public String text;
	public int textColor;
	public ScrollingText scroller;

	/**
	 * prefixes and prefixColors are read by the same index, so prefixColors needs at least as many
	 * entries as prefixes.
	 */
	public HeaderRow(String[] prefixes, String text, int[] prefixColors, int textColor) {
		this.prefixes = prefixes;
		this.text = text;
		this.prefixColors = prefixColors;
		this.textColor = textColor;
	}

	public final void select() {
		selected = true;
	}

	public final void deselect() {
		selected = false;
	}

	/**
	 * Widths are summed with plainFont; e.g. prefixes 40 pixels wide and a text of 90 give 130,
	 * which exceeds a width of 120, so the text scrolls.
	 */
	public final void setWidth(int width) {
		int totalWidth = 0;
		for (int i = 0; i < prefixes.length; i++) {
			totalWidth += plainFont.stringWidth(prefixes[i]);
		}
		// text that does not fit is drawn as scrolling text
		if ((totalWidth += plainFont.stringWidth(text)) > width)
			scroller = new ScrollingText(text, width);
		else
			scroller = null;
	}

	/**
	 * While a scroller exists, every call moves the scroll one step and returns true.
	 */
	public final boolean isAnimated() {
		if (scroller != null) {
			scroller.advance();
			return true;
		}
		return false;
	}

	/**
	 * Returns yOffset plus one font height.
	 */
	public final int paint(Graphics graphics, int x, int y, int h, int yOffset, int lineOffset, int index) {
		int dx = x;
		graphics.setFont(plainFont);
		for (int i = 0; i < prefixes.length; i++) {
			graphics.setColor(MessageList.colorForCode(prefixColors[i]));
			graphics.drawString(prefixes[i], dx, y + yOffset, Graphics.TOP | Graphics.LEFT);
			// Each prefix starts where the previous one ended, so the text begins after all of
			// them.
			dx += graphics.getFont().stringWidth(prefixes[i]);
		}
		int code;
		if (selected) {
			code = 18;
		} else {
			code = textColor;
		}
		if (scroller != null) {
			scroller.drawScrolling(graphics, dx, y + yOffset, plainFont, MessageList.colorForCode(code));
		} else {
			graphics.setColor(MessageList.colorForCode(code));
			graphics.drawString(text, dx, y + yOffset, Graphics.TOP | Graphics.LEFT);
			graphics.getFont().stringWidth(text);
		}
		return yOffset + plainFont.getHeight();
	}
}
