package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * List row drawn as fixed-colour prefix strings followed by one text, which scrolls when the row
 * is too narrow.
 */
public final class HeaderRow extends TextBlock {
	public boolean selected2 = false;
	public String[] lines2;
	public int[] colors2;
	public String text;
	public int colorIndex;
	public ScrollingText tooltip;

	/**
	 * lines and colors are read by the same index, so colors needs at least as many entries as
	 * lines.
	 */
	public HeaderRow(String[] lines, String text, int[] colors, int colorIndex) {
		lines2 = lines;
		this.text = text;
		colors2 = colors;
		this.colorIndex = colorIndex;
	}

	public final void select() {
		selected2 = true;
	}

	public final void deselect() {
		selected2 = false;
	}

	public final void setWidth(int width) {
		int width2 = 0;
		for (int i = 0; i < lines2.length; i++) {
			width2 += plainFont.stringWidth(lines2[i]);
		}
		// text that does not fit is drawn as scrolling text
		if ((width2 += plainFont.stringWidth(text)) > width)
			tooltip = new ScrollingText(text, width);
		else
			tooltip = null;
	}

	/**
	 * Also advances the scrolling text one step; returning true asks the caller to keep
	 * repainting.
	 */
	public final boolean isSelected() {
		if (tooltip != null) {
			tooltip.advance();
			return true;
		}
		return false;
	}

	/**
	 * Here width is used as the vertical offset, and the return value is that offset plus one font
	 * height.
	 */
	public final int paint(Graphics graphics, int x, int y, int type, int width, int height, int color) {
		int x2 = x;
		graphics.setFont(plainFont);
		for (int i = 0; i < lines2.length; i++) {
			graphics.setColor(MessageList.colorForCode(colors2[i]));
			graphics.drawString(lines2[i], x2, y + width, 20);
			x2 += graphics.getFont().stringWidth(lines2[i]);
		}
		int code;
		if (selected2) {
			// Code 18 is the colour code used for a selected row.
			code = 18;
		} else {
			code = colorIndex;
		}
		if (tooltip != null) {
			tooltip.drawScrolling(graphics, x2, y + width, plainFont, MessageList.colorForCode(code));
		} else {
			graphics.setColor(MessageList.colorForCode(code));
			graphics.drawString(text, x2, y + width, 20);
			graphics.getFont().stringWidth(text);
		}
		return width + plainFont.getHeight();
	}
}
