/*
 * Lets a CascadeMenu appear inside another menu as a single entry. The caption and colour go to
 * Endpoint, and every painting, key, back, search, expansion and selection call is forwarded
 * unchanged to the wrapped submenu, which holds all the state. Results and return values are
 * exactly the submenu's own, so the meaning of each boolean is set by CascadeMenu.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuItemWrapper extends Endpoint {
    // cascading menu wrapper implementation - adapts a submenu instance to appear as a flat item 
    public CascadeMenu submenu;

    public MenuItemWrapper(String caption, CascadeMenu submenu, int color) {
        super(caption, color);
        this.submenu = submenu;
    }

    public final boolean paintMenu(Graphics g, int extent) {
        return submenu.paintMenu(g, extent);
    }

    public final boolean handleKey(int keyCode) {
        return submenu.handleKey(keyCode);
    }

    /**
     * Whether the wrapped menu has a submenu of its own open.
     */
    public final boolean isExpanded() {
        return submenu.expanded;
    }

    public final void collapse() {
        submenu.collapse();
    }

    public final MenuAction getActivatedItem() {
        return submenu.getActivatedItem();
    }

    public final boolean handleBack() {
        return submenu.handleBack();
    }

    public final MenuAction findItemByKey(int key) {
        return submenu.findItemByKey(key);
    }

    public final MenuItemWrapper findSubmenu(CascadeMenu menu) {
        return submenu.findSubmenu(menu);
    }

    public final boolean selectSubmenu(CascadeMenu menu) {
        return submenu.selectSubmenu(menu);
    }

    public final void repaintItems(BaseCanvas canvas) {
        submenu.repaintItems(canvas);
    }
}
