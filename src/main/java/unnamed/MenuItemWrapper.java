package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Presents a CascadeMenu as a single item; every call is forwarded to the wrapped menu.
 */
public final class MenuItemWrapper extends Endpoint {
    // cascading menu wrapper implementation - adapts a submenu instance to appear as a flat item 
    public CascadeMenu model;

    public MenuItemWrapper(String caption, CascadeMenu submenu, int width) {
        super(caption, width);
        this.model = submenu;
    }

    public final boolean paintItem(Graphics g, int y) {
        return model.paintMenu(g, y);
    }

    public final boolean handleKey(int keyCode) {
        return model.handleKey(keyCode);
    }

    /**
     * The item can be selected only while the wrapped menu is expanded.
     */
    public final boolean isSelectable() {
        return model.expanded;
    }

    public final void select() {
        model.collapse();
    }

    public final MenuAction getNode() {
        return model.getActivatedItem();
    }

    public final boolean hasChildren() {
        return model.handleBack();
    }

    public final MenuAction getChildAt(int index) {
        return model.findItemByKey(index);
    }

    public final MenuItemWrapper wrap(CascadeMenu menu) {
        return model.findSubmenu(menu);
    }

    public final boolean isSelectableModel(CascadeMenu menu) {
        return model.selectSubmenu(menu);
    }

    public final void setCallback(BaseCanvas canvas) {
        model.repaintItems(canvas);
    }
}
