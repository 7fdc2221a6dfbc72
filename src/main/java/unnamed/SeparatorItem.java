/*
 * Draws one horizontal pixel line in a fixed colour across the width set by setWidth. The row has
 * no selection state, so select and deselect do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A one-pixel line across the list, in the given colour.
 */
public final class SeparatorItem extends ListRow
{
    private int color;
    private int width;

    public SeparatorItem (int color)
    {
        this.color = color;

        this.lineCount = 1;
        this.height = 1;
    }

    public final void select()
    {
    }

    public final void deselect()
    {
    }

    public final void setWidth (int width)
    {
        this.width = width;
    }

    public final int paint (Graphics g, int x, int y, int h, int yOffset, int lineOffset, int index)
    {
        g.setColor (this.color);
        // Ending at width - 1 makes the line exactly width pixels long.
        g.drawLine (x, y + yOffset, x + this.width - 1, y + yOffset);

        return yOffset + this.height;
    }
}
