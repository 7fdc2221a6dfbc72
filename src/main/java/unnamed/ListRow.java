package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A row of MessageList or ScrollableList, lineCount lines and height pixels high; setWidth lays
 * the row out for the list's width before it is shown.
 */
public abstract class ListRow
{
    /**
     * Set by each subclass. For example, BuddyItem uses 2 lines, and more height when its icon is
     * taller.
     */
    public int lineCount;
    public int height;

    public abstract void select();

    public abstract void deselect();

    public abstract void setWidth (int width);

    /**
     * Draws the row at y + yOffset, from line lineOffset, within the list's height h; returns the
     * yOffset below the row.
     */
    public abstract int paint (Graphics g, int x, int y, int h, int yOffset, int lineOffset, int index);

    /**
     * True only for a row that animates and wants to be repainted.
     */
    public boolean isAnimated()
    {
        return false;
    }
}
