/*
 * Holds chat rows and draws them. Pending rows are painted first, then scrolling items start at
 * firstVisible, skipping firstOffset lines of that item. Scrolling moves through items one line at
 * a time. addItem keeps the view pinned to the bottom if everything fit before the add. navigate
 * maps key actions to line, page and jump scrolls. colorForCode maps the colour codes of text rows
 * to RGB.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Scrollback of at most 100 items. The pending items are pinned above the scrolling region and
 * reduce its height. A row gives its line count (lineCount) and its pixel height.
 */
public final class MessageList
{
    public int left;
    public int top;
    public int width;
    public int viewHeight;

    public int lineHeight;

    /**
     * The index of the item at the top of the view. firstOffset is how many of its lines are
     * scrolled above the view.
     */
    private int firstVisible = 0;
    private int firstOffset = 0;

    /**
     * The sum of lineCount over the stored items, kept up to date when items are added or trimmed.
     */
    private int totalLines = 0;

    private Vector items;
    private Vector pending;

    private final int maxItems = 100;

    public MessageList (int left, int top, int width, int viewHeight, boolean allScroll)
    {
        this.left = left;
        this.top = top;
        this.width = width;

        this.viewHeight = viewHeight;

        this.lineHeight = TextBlock.plainFont.getHeight();

        this.pending = new Vector();
        this.items = new Vector();
    }

    /**
     * With viewHeight 200 and pending rows of 30 and 20 pixels, 150 pixels remain for items.
     */
    private int availableHeight()
    {
        int h = this.viewHeight;

        for (int index = 0; index < this.pending.size(); index++)
        {
            ListRow item = (ListRow) this.pending.elementAt (index);

            h -= item.height;
        }

        return h;
    }

    /**
     * Counts the whole lines that fit from the current top. Actions 5 and 6 use it as the page
     * size, and addItem uses it to keep the view at the bottom.
     */
    private int countVisibleLines()
    {
        int lineCount = 0;

        int y = 0;

        for (int index = this.firstVisible; index < this.items.size(); index++)
        {
            ListRow item = (ListRow) this.items.elementAt (index);

            // Assumes every line is the same height; an item with lineCount 0 would divide by zero.
            int lh = item.height / item.lineCount;

            // The first visible item counts from its first shown line.
            for (int offset = (index == this.firstVisible) ? this.firstOffset : 0; offset < item.lineCount; offset++)
            {
                y += lh;

                if (y > availableHeight())
                    return lineCount;

                lineCount++;
            }
        }

        return lineCount;
    }

    /**
     * Actions: 1 one line down, 2 one line up, 3 top, 4 start of the last item, 5 page up, 6 page
     * down. Returns whether a repaint is needed. Other codes change nothing but still return true,
     * and an empty list returns false.
     */
    public final boolean navigate (int action)
    {
        if (this.items.isEmpty())
            return false;

        boolean repaint = true;

        switch (action)
        {
            case 1:
                this.scrollDown (1);

                break;

            case 2:
                this.scrollUp (1);

                break;

            case 3:
                // Jump to the first line of the first item; no repaint is asked for when already there.
                if (this.firstVisible != 0 || this.firstOffset != 0)
                {
                    this.firstVisible = 0;
                    this.firstOffset = 0;
                }
                else
                    repaint = false;

                break;

            case 4:
                if (this.firstVisible != this.items.size() - 1 || this.firstOffset != 0)
                {
                    this.firstVisible = this.items.size() - 1;
                    this.firstOffset = 0;
                }
                else
                    repaint = false;

                break;

            case 5:
                this.scrollUp (countVisibleLines());
                break;

            case 6:
                this.scrollDown (countVisibleLines());
                break;
        }

        return repaint;
    }

    /**
     * Walks back through earlier items until the remaining lines fit within firstOffset. With
     * offset 1 and 3 lines, it moves to the previous item (4 lines) and ends at offset 4 − 2 = 2.
     * Going past the first item clamps to the top.
     */
    private void scrollUp (int lines)
    {
        while (this.firstOffset < lines)
        {
            lines -= this.firstOffset;

            this.firstVisible--;

            if (this.firstVisible < 0)
                break;

            ListRow item = (ListRow) this.items.elementAt (this.firstVisible);

            this.firstOffset = item.lineCount;
        }

        if (this.firstVisible >= 0)
            this.firstOffset -= lines;
        else
        {
            this.firstVisible = 0;
            this.firstOffset = 0;
        }
    }

    /**
     * Moving to the next item sets the offset to -1, so that item's first line also counts as
     * still below. From the start of a 3-line item, scrolling 5 lines past a 2-line item puts the
     * third item's first line at the top.
     */
    private void scrollDown (int lines)
    {
        int maxi = this.items.size();

        while (this.firstVisible < maxi)
        {
            ListRow item = (ListRow) this.items.elementAt (this.firstVisible);

            // Lines of the current item still below the offset. For example, lineCount 3 and offset 0
            // leave 2.
            int offscreen = (item.lineCount - (this.firstOffset + 1));

            if (offscreen >= lines)
            {
                this.firstOffset += lines;
                break;
            }

            lines -= offscreen;
            this.firstVisible++;
            this.firstOffset = -1;
        }

        // Running past the end leaves the last line of the last item at the top.
        if (this.firstVisible >= maxi)
        {
            this.firstVisible -= 1;

            ListRow item = (ListRow) this.items.elementAt (this.firstVisible);

            this.firstOffset = item.lineCount - 1;
        }
    }

    /**
     * True when everything from the current top fits in the available height. With firstOffset 2
     * and lineHeight 12, the count starts at −24 pixels.
     */
    private boolean fitsAll()
    {
        // The lines of the first visible item above the offset are scrolled out of view.
        int h = -this.firstOffset * this.lineHeight;

        for (int index = this.firstVisible; index < this.items.size(); index++)
        {
            ListRow item = (ListRow) this.items.elementAt (index);

            h += item.height;

            if (h > availableHeight())
                return false;
        }

        return true;
    }

    public final void clearPending()
    {
        this.pending.removeAllElements();
    }

    public final void addPending (ListRow item)
    {
        item.setWidth (this.width);

        this.pending.addElement (item);
    }

    public final void addItem (ListRow item)
    {
        item.setWidth (this.width);

        // Both values are measured before the add, so they describe whether the view was already
        // at the bottom.
        boolean itemfits = fitsAll();

        int h = countVisibleLines();

        this.items.addElement (item);

        this.totalLines += item.lineCount;

        // Past 100 items the oldest one is dropped.
        if (this.items.size() > this.maxItems)
        {
            ListRow remitem = (ListRow) this.items.elementAt (0);
            this.items.removeElementAt (0);

            // The oldest item is dropped; firstVisible shifts so the same item stays on screen, or,
            // when the dropped item was the first shown, the next one is shown from its first line.
            if (this.firstVisible > 0)
                this.firstVisible--;
            else
                this.firstOffset = 0;

            this.totalLines -= remitem.lineCount;
        }

        // The available height in whole lines.
        int ah = (availableHeight() / this.lineHeight);

        if (itemfits && !fitsAll())
        {
            // we were at the bottom before, so let's stay there now.

            if (item.lineCount > ah)
            {
                // new item doesn't fit, so just scroll the pre-existing items down.
                this.scrollDown (h);
            }
            else
            {
                // Scrolls just enough to bring the new item into view. With 10 lines of room, 8
                // already used and a 4-line item, that is 4 − (10 − 8) = 2 lines.
                this.scrollDown (item.lineCount - (ah - h));
            }
        }
    }

    /**
     * Repaints only the animated pending rows, at their fixed positions above the items.
     */
    public final void repaintRegion (BaseCanvas canvas)
    {
        int y = 0;

        for (int index = 0; index < this.pending.size(); index++)
        {
            ListRow item = (ListRow) this.pending.elementAt (index);

            if (item.isAnimated())
                canvas.repaint (this.left, this.top + y, canvas.getWidth() - this.left, item.height);

            y += item.height;
        }
    }

    /**
     * Pending rows are always drawn from the top with no line offset. Items are drawn until y
     * reaches viewHeight, and each paint returns the next y. Returns true if any drawn row is
     * animated.
     */
    public final boolean paintItems (Graphics g)
    {
        boolean animated = false;
        int y = 0;

        for (int i = 0; i < this.pending.size(); i++)
        {
            ListRow item = (ListRow) this.pending.elementAt (i);

            y = item.paint (g, this.left, this.top, this.viewHeight, y, 0, i);

            if (item.isAnimated())
                animated = true;
        }

        for (int i = this.firstVisible; i < this.items.size(); i++)
        {
            if (y >= this.viewHeight)
                break;

            ListRow item = (ListRow) this.items.elementAt (i);

            y = item.paint (g, this.left, this.top, this.viewHeight, y, (i == this.firstVisible) ? this.firstOffset : 0, i);

            if (item.isAnimated())
                animated = true;
        }

        return animated;
    }

    /**
     * Maps colour codes 0–19 to RGB values; any other code gives white.
     */
    public static int colorForCode (int code)
    {
        switch (code)
        {
            case 0:
                return 0x000000;
            case 1:
                return 0xaa0000;
            case 2:
                return 0x00d200;
            case 3:
                return 0xaa5522;
            case 4:
                return 0x0000aa;
            case 5:
                return 0xaa00aa;
            case 6:
                return 0x00aaaa;
            case 7:
                return 0xaaaaaa;
            case 8:
                return 0x444444;
            case 9:
                return 0xff4444;
            case 10:
                return 0x44ff44;
            case 11:
                return 0xffff44;
            case 12:
                return 0x4444ff;
            case 13:
                return 0xff44ff;
            case 14:
                return 0x44ffff;
            case 15:
                return 0xffffff;
            case 16:
                return 0x660099;
            case 17:
                return 0xcccccc;
            case 18:
                return 0x43cd80;
            case 19:
                return 0xcd2626;
        }

        return 0xffffff;
    }
}
