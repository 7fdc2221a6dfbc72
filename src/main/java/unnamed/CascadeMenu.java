package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CascadeMenu extends Canvas {
    /* font and text parameters */
    private static final int digitWidth = TextBlock.boldFont.stringWidth("9");
    /**
     * Width reserved left of the item text for the boxed index digit: box padding, one bold digit,
     * and spacing before the name.
     */
    private static final int numberColumnWidth = 12 + digitWidth + 4 + 5;
    private static int rowHeight = 0;
    private static final int fontHeight; /* initialized below */

    /* menu variables */
    private Vector items = new Vector();
    public int selected;
    private int topIndex;

    private int x; /* these are the top left coordinates of the menu */
    private int y;
    private int maxWidth; /* maximum width and height (maxHeight) of the menu contents */
    private int menuWidth; /* current width of the menu contents */
    private int maxHeight;
    private int contentHeight; /* current height of the menu contents */
    private int visibleCount; /* number of items currently visible */

    public boolean expanded;

    static {
        // A baseline position of 2 or less is treated as unusable, so the full font height is used
        // instead.
        final int pAscent = TextBlock.plainFont.getBaselinePosition();
        final int pHeight = TextBlock.plainFont.getHeight();
        final int bAscent = TextBlock.boldFont.getBaselinePosition();
        final int bHeight = TextBlock.boldFont.getHeight();

        /* get the maximum value */
        int p = (pAscent > 2 ? pAscent : pHeight);
        int b = (bAscent > 2 ? bAscent : bHeight);

        fontHeight = (p > b ? p : b);
        // Each row is the taller of the two fonts plus 4 pixels of box padding and 3 of spacing.
        rowHeight = fontHeight + 4 + 3;
    }

    /* initialize the menu */
    public CascadeMenu(int x, int y, int width, int height) {
        // maxWidth and maxHeight are the space remaining right of and below the menu.
        this.maxWidth = width - x; /* width available right of x */
        this.maxHeight = height - y; /* height available below y */
        // Whole rows only; a partial row at the bottom is never drawn.
        this.visibleCount = this.maxHeight / rowHeight;
        this.contentHeight = this.menuWidth = 0;
        this.x = x;
        this.y = y;
        this.selected = 0;
        this.topIndex = 0;
        this.expanded = false;
    }

    /* remove all items from the menu to reuse it */
    public synchronized void clear() {
        this.items.removeAllElements();
        this.contentHeight = this.menuWidth = 0;
        this.collapse();
    }

    /**
     * Grows the menu to fit one newly added item. It is called once per item, so contentHeight
     * stops growing at the row that would reach the available height.
     */
    private void fitItemWidth(Endpoint item) {
        /* adjust the total size of the menu */
        if (this.contentHeight + rowHeight < maxHeight) {
            this.contentHeight += rowHeight;
        }

        int w;
        if ((w = TextBlock.plainFont.stringWidth(item.text) +
             numberColumnWidth) > this.menuWidth) {
            this.menuWidth = w;
        }

        /* shorten the item name to match the available width */
        if (this.menuWidth > this.maxWidth) {
            this.menuWidth = this.maxWidth;
            item.fitWidth(this.menuWidth - numberColumnWidth);
        }
    }

    /**
     * Moves a submenu to its opening position. maxWidth and maxHeight shrink by the new origin, so
     * calling this twice on one submenu subtracts the offset twice.
     */
    private void resize(int x, int y) {
        this.x = x;
        this.y = y;
        this.maxWidth -= this.x;
        this.maxHeight -= this.y;

        if (this.contentHeight > this.maxHeight) {
            this.contentHeight = this.maxHeight;
        }

        if (this.menuWidth > this.maxWidth) {
            this.menuWidth = this.maxWidth;
            // Each item is refitted after clamping; fitItemWidth also adds a row height per call,
            // capped by the available height, so the height is counted again from none.
            this.contentHeight = 0;
            for (int i = 0, end = this.items.size(); i < end; ++i) {
                this.fitItemWidth((Endpoint) this.items.elementAt(i));
            }
        }

        this.visibleCount = this.maxHeight / rowHeight;
    }

    /**
     * The submenu is repositioned before it is wrapped, so its sizes already reflect the offset
     * when it is first drawn.
     */
    private synchronized void addSubmenu(int index, String text,
                                         CascadeMenu submenu) {
        /* the submenu opens offset from this menu's origin */
        submenu.resize(this.x + 20, this.y + 1);
        MenuItemWrapper item = new MenuItemWrapper(text, submenu, 0);

        // A negative or out-of-range index appends; any other index inserts before the existing
        // item.
        if (index < 0 || this.items.size() <= index) {
            this.items.addElement(item);
        } else {
            this.items.insertElementAt(item, index);
        }

        this.fitItemWidth(item);
    }

    private synchronized void insertItem(int index, String text, int action,
                                         Object data) {
        MenuAction item = new MenuAction(text, action, data, 0);

        if (index < 0 || this.items.size() <= index) {
            this.items.addElement(item);
        } else {
            this.items.insertElementAt(item, index);
        }

        this.fitItemWidth(item);
    }

    public synchronized void addItem(int index, String text, int action) {
        this.insertItem(index, text, action, null);
    }

    public synchronized void addSubmenu(String text, CascadeMenu submenu) {
        this.addSubmenu(-1, text, submenu);
    }

    public synchronized void addItem(String text, int action) {
        this.addItem(text, action, null);
    }

    public synchronized void addItem(String text, int action, Object data) {
        this.insertItem(-1, text, action, data);
    }

    public final void paint(Graphics g) {
    }

    /**
     * The expanded submenu row hands the call on to its submenu; every other row with a scroller
     * moves its text one step and is repainted.
     */
    public final void repaintItems(BaseCanvas caller) {
        int end = this.items.size();
        for (int i = 0, p = this.y; i < end; ++i, p += rowHeight) {
            if (this.items.elementAt(i) instanceof MenuItemWrapper) {
                MenuItemWrapper item = (MenuItemWrapper)
                    this.items.elementAt(i);
                if (this.selected == i && this.expanded) {
                    item.repaintItems(caller);
                } else {
                    item.scroll();
                    if (item.scroller != null)
                        caller.repaint(this.x, p, this.menuWidth, rowHeight);
                }
            } else {
                Endpoint item = (Endpoint) this.items.elementAt(i);
                item.scroll();
                if (item.scroller != null)
                    caller.repaint(this.x, p, this.menuWidth, rowHeight);
            }
        }
        return;
    }

    public synchronized boolean paintMenu(Graphics g, int extent) {
        int xe;
        int ye;
        boolean ret = false;

        /* keep the right edge of the menu at or beyond the given extent */
        if (this.x + this.menuWidth < extent) {
            this.x = extent - this.menuWidth;
        }

        /* menu background and border */
        g.setColor(0xffffff);
        g.fillRect(this.x, this.y, this.menuWidth, this.contentHeight);

        g.setColor(0x9FB6CD);
        g.drawRect(this.x, this.y, this.menuWidth - 2, this.contentHeight);

        /* scrollbar */
        g.setColor(0x6C7B8B);
        for (int i = 0; i < 2; ++i) {
            g.drawLine(this.x + this.menuWidth - i, this.y,
                       this.x + this.menuWidth - i, this.y + this.contentHeight);
        }
        g.setColor(0xC0C0C0);
        g.fillRect(this.x + this.menuWidth - 2 - 3, this.y + 1, 3,
                   this.contentHeight - 1);

        /* position and length of the shorter scrollbar rectangle */
        int size = this.items.size();
        // Each item's share of the scrollbar track. This divides by zero on an empty menu, so
        // paintMenu needs at least one item. For example, with a contentHeight of 62 and 6 items,
        // piece is 10.
        int piece = (this.contentHeight - 2) / size;
        // xe is reused here as the thumb's top y and ye as its length, before both are reset for
        // the item loop.
        xe = this.y + 1 + this.topIndex * piece;
        ye = (this.contentHeight - 1) - this.topIndex * piece;
        // Hidden items below the visible window shorten the thumb by one piece each.
        if (size - this.topIndex - this.visibleCount > 0) {
            ye -= (size - this.topIndex - this.visibleCount) * piece;
        }

        g.setColor(0x000000);
        g.fillRect(this.x + this.menuWidth - 2 - 3, xe, 3, ye);

        /* draw the items */
        ye = 0;
        xe = this.y;
        for (int i = this.topIndex, end = this.items.size(); i < end; ++i) {
            Endpoint item = (Endpoint) this.items.elementAt(i);

            /* index position */
            int posRight;
            int posLeft = this.x + 1 + 2;

            /* selection/hilite background */
            if (this.selected == i) {
                g.setColor(0x9400D3);
                g.fillRect(this.x + 1, xe, this.menuWidth - 2 - 3 - 1,
                           rowHeight);
            }

            /* index background and border */
            if (i + 1 < 10) {
                int width = TextBlock.boldFont.stringWidth((i + 1) + "");
                g.setColor(0xffffff);
                g.fillRect(posLeft, xe, width + 4, rowHeight - 2 - 1);

                /* index number */
                if (item.enabled) {
                    g.setColor(0x000000);
                } else {
                    g.setColor(0xC0C0C0);
                }
                g.setFont(TextBlock.boldFont);
                g.drawString((i + 1) + "", posLeft + 2, xe + 2,
                             Graphics.LEFT | Graphics.TOP);

                /* outer border */
                g.setColor(0xC0C0C0);
                g.drawRect(posLeft, xe, width + 4, fontHeight + 4);

                posRight = width;
            } else {
                posRight = digitWidth;
            }

            /* indent after the number */
            posRight += posLeft + 4 + 4;

            /* item name */
            g.setFont(TextBlock.plainFont);
            int color;

            if (item.enabled) {
                if (this.selected == i) {
                    color = 0xffffff;
                }
                else {
                    // Enabled, unselected items are drawn in their own color, set by setItemColor.
                    color = item.color;
                }
            } else {
                color = 0xC0C0C0;
            }

            // A scrolling text item draws itself and makes the return value true, so the caller
            // keeps repainting.
            if (item.scroller != null) {
                ret = true;
                item.scroller.drawScrolling(g, posRight, xe + 2,
                                          TextBlock.plainFont, color);
            } else {
                g.setColor(color);
                g.drawString(item.text, posRight, xe + 2,
                             Graphics.LEFT | Graphics.TOP);
            }

            /* draw an arrow for submenu items */
            if (this.items.elementAt(i) instanceof MenuItemWrapper) {
                int posMiddle = this.x + this.menuWidth - 2 - 3 - 5 + 1;
                int posTop = xe + rowHeight / 2 - 2;
                g.drawLine(posMiddle + 0, posTop,
                           posMiddle + 0, posTop + 5);
                g.drawLine(posMiddle + 1, posTop + 1,
                           posMiddle + 1, posTop + 4);
                g.drawLine(posMiddle + 2, posTop + 2,
                           posMiddle + 2, posTop + 3);
            }

            xe += rowHeight;

            /* stop when the items reach the bottom of the menu */
            ye++;
            // ye counts the rows drawn so far; the loop stops after visibleCount rows.
            if (ye >= this.visibleCount) {
                break;
            }
        }

        /* if it's expanded, draw the submenu and repeat */
        if (this.items.elementAt(this.selected) instanceof MenuItemWrapper &&
            this.expanded &&
            ((MenuItemWrapper) this.items.elementAt(this.selected))
                .paintMenu(g, this.x + this.menuWidth)) {
            ret = true;
        }

        return ret;
    }

    /**
     * Closes any open submenu and resets the selection to the first item. The size check guards
     * against selected being stale after clear.
     */
    public void collapse() {
        if (this.items.size() > this.selected &&
            this.items.elementAt(this.selected) instanceof MenuItemWrapper &&
            this.expanded) {
            ((MenuItemWrapper) this.items.elementAt(this.selected)).collapse();
        }

        this.selected = 0;
        this.expanded = false;
    }

    public boolean handleKey(int keyCode) {
        int num = -1;

        /* check for number keys */
        if (keyCode == Canvas.KEY_NUM1)
            num = 0;
        else if (keyCode == Canvas.KEY_NUM2)
            num = 1;
        else if (keyCode == Canvas.KEY_NUM3)
            num = 2;
        else if (keyCode == Canvas.KEY_NUM4)
            num = 3;
        else if (keyCode == Canvas.KEY_NUM5)
            num = 4;
        else if (keyCode == Canvas.KEY_NUM6)
            num = 5;
        else if (keyCode == Canvas.KEY_NUM7)
            num = 6;
        else if (keyCode == Canvas.KEY_NUM8)
            num = 7;
        else if (keyCode == Canvas.KEY_NUM9)
            num = 8;

        // Number keys go to an open submenu first; otherwise they jump straight to item 1 to 9 of
        // this menu. Disabled or missing items consume the key without changing anything.
        if (num >= 0) {
            if (this.items.elementAt(this.selected) instanceof MenuItemWrapper &&
                this.expanded) {
                MenuItemWrapper item = (MenuItemWrapper)
                    this.items.elementAt(this.selected);
                return item.handleKey(keyCode);
            } else {
                if (num < this.items.size()) {
                    Endpoint item = (Endpoint) this.items.elementAt(num);
                    if (item.enabled) {
                        this.selected = num;
                        if (item instanceof MenuItemWrapper) {
                            this.expanded = true;
                            return true;
                        } else {
                            // A plain action item selected by number closes any expansion and
                            // falls through to return false, so the caller can treat the key as
                            // activation.
                            this.expanded = false;
                        }
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        } else {
            /* check for submenu shifting */
            MenuItemWrapper item;
            if (this.items.elementAt(this.selected) instanceof
                MenuItemWrapper) {
                item = ((MenuItemWrapper) this.items.elementAt(this.selected));
                // Left and right open or close the submenu only while it has no submenu of its own
                // open.
                if (!item.isExpanded()) {
                    if (!this.expanded && item.enabled &&
                        this.getGameAction(keyCode) == Canvas.RIGHT) {
                        this.expanded = true;
                        return true;
                    } else if (this.getGameAction(keyCode) == Canvas.LEFT) {
                        if (this.expanded) {
                            this.expanded = false;
                            item.collapse();
                            return true;
                        } else {
                            // Left on a collapsed menu is not consumed, so the parent can close
                            // this menu.
                            return false;
                        }
                    }
                }

                if (this.expanded) {
                    return item.handleKey(keyCode);
                }
            }

            /* check for up and down */
            if (this.getGameAction(keyCode) == Canvas.UP) {
                if (this.selected > 0) {
                    this.selected--;

                    /* if the scroll goes off the screen */
                    if (this.selected <= this.topIndex) {
                        // Scrolling up keeps one item above the selection visible where possible.
                        this.topIndex = this.selected - 1;
                        if (this.topIndex < 0) {
                            this.topIndex = 0;
                        }
                    }
                    return true;
                }
            } else if (this.getGameAction(keyCode) == Canvas.DOWN &&
                       this.selected < this.items.size() - 1) {
                this.selected++;
                // Scrolling down keeps the selection on the last visible row.
                this.topIndex = this.selected + 1 - this.visibleCount;
                if (this.topIndex < 0) {
                    this.topIndex = 0;
                }
                return true;
            }
        }

        return false;
    }

    public boolean handleBack() {
        if (this.items.elementAt(this.selected) instanceof MenuItemWrapper &&
            this.expanded) {
            MenuItemWrapper item = (MenuItemWrapper) this.items.elementAt(this.selected);
            // Back closes the submenu only when it had no level of its own to close; otherwise it
            // stays open and the key is still consumed.
            if (!item.handleBack()) {
                this.expanded = false;
            }
            return true;
        } else {
            this.collapse();
            return false;
        }
    }

    /**
     * The first activation of an enabled submenu row only expands it and returns null; a later one
     * returns the submenu's activated item. Disabled rows always give null.
     */
    public MenuAction getActivatedItem() {
        if (this.items.elementAt(this.selected) instanceof MenuItemWrapper) {
            MenuItemWrapper item = (MenuItemWrapper) this.items.elementAt(this.selected);
            if (!item.enabled) return null;

            if (!this.expanded) {
                this.expanded = true;
                return null;
            } else {
                return item.getActivatedItem();
            }
        } else {
            MenuAction item = (MenuAction) this.items.elementAt(this.selected);
            if (!item.enabled) return null;
            return item;
        }
    }

    /**
     * The search goes into submenu rows through their findItemByKey and returns the first match.
     */
    public MenuAction findItemByKey(int key) {
        for (int i = 0, end = this.items.size(); i < end; ++i) {
            if (this.items.elementAt(i) instanceof MenuAction) {
                MenuAction item = (MenuAction) this.items.elementAt(i);
                if (key == item.action) {
                    return item;
                }
            } else if (this.items.elementAt(i) instanceof MenuItemWrapper) {
                MenuItemWrapper item = (MenuItemWrapper) this.items.elementAt(i);
                MenuAction check = item.findItemByKey(key);
                if (check != null) {
                    return check;
                }
            }
        }

        return null;
    }

    public MenuItemWrapper findSubmenu(CascadeMenu submenu) {
        for (int i = 0, end = this.items.size(); i < end; ++i) {
            if (this.items.elementAt(i) instanceof MenuItemWrapper) {
                MenuItemWrapper wrapper = (MenuItemWrapper) this.items.elementAt(i);
                if (wrapper.submenu == submenu) {
                    return wrapper;
                } else {
                    MenuItemWrapper check = wrapper.findSubmenu(submenu);
                    if (check != null) {
                        return check;
                    }
                }
            }
        }
        return null;
    }

    private void setItemEnabled(int action, boolean enabled) {
        Endpoint menu = this.findItemByKey(action);
        if (menu != null)
            menu.enabled = enabled;
    }

    private void setSubmenuEnabled(CascadeMenu submenu, boolean enabled) {
        Endpoint menu = this.findSubmenu(submenu);
        if (menu != null)
            menu.enabled = enabled;
    }

    public void setItem(int action, int newAction, String text) {
        MenuAction menu = this.findItemByKey(action);
        if (menu != null) {
            menu.action = newAction;
            menu.text = text;
        }
    }

    public void setItemColor(int action, int color) {
        Endpoint menu = this.findItemByKey(action);
        if (menu != null)
            menu.color = color;
    }

    public void removeItem(int action) {
        MenuAction menu = this.findItemByKey(action);
        if (menu != null) {
            this.items.removeElement(menu);

            /* remove this index from the display */
            if (this.visibleCount > this.items.size())
                this.contentHeight -= rowHeight;

            /* a removed last row hands the selection to the row above it */
            if (this.selected >= this.items.size() && this.selected > 0)
                this.selected = this.items.size() - 1;
        }
    }

    public boolean selectSubmenu(CascadeMenu submenu) {
        for (int i = 0, end = this.items.size(); i < end; ++i) {
            if (this.items.elementAt(i) instanceof MenuItemWrapper) {
                MenuItemWrapper menu = (MenuItemWrapper) this.items.elementAt(i);
                if (menu.submenu == submenu || menu.selectSubmenu(submenu)) {
                    this.selected = i;
                    this.expanded = true;
                    return true;
                }
            }
        }
        return false;
    }

    public void enableItem(int action) {
        this.setItemEnabled(action, true);
    }

    public void disableItem(int action) {
        this.setItemEnabled(action, false);
    }

    public void enableSubmenu(CascadeMenu submenu) {
        this.setSubmenuEnabled(submenu, true);
    }

    public void disableSubmenu(CascadeMenu submenu) {
        this.setSubmenuEnabled(submenu, false);
    }
}
