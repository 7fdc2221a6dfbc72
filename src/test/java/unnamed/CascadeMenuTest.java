package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The rules of CascadeMenu's keys that every menu of the jobs rests on (the host draws it, so Phone boots). */
public class CascadeMenuTest extends Phone
{
    private CascadeMenu menu, sub;

    /** 1 "one", 2 "two" (disabled), 3 submenu "more" of 4 "four" and 5 "five". */
    @Before
    public void build()
    {
        menu = new CascadeMenu(0, 0, 176, 200);
        sub = new CascadeMenu(0, 0, 176, 200);
        menu.addItem("one", 1);
        menu.addItem("two", 2);
        menu.disableItem(2);
        sub.addItem("four", 4);
        sub.addItem("five", 5);
        menu.addSubmenu("more", sub);
    }

    /**
     * Uses the key code the device reports for a game action, so the tests do not depend on the
     * key layout.
     */
    private int game(int action)
    {
        return menu.getKeyCode(action);
    }

    @Test
    public void numberKeys() throws Exception
    {
        // a disabled or missing number is taken and changes nothing
        assertTrue(menu.handleKey(Canvas.KEY_NUM2));
        assertTrue(menu.handleKey(Canvas.KEY_NUM9));
        assertEquals(0, menu.selected);
        // a plain item is left to the caller to activate
        assertFalse(menu.handleKey(Canvas.KEY_NUM1));
        assertEquals(1, menu.getActivatedItem().action);
    }

    @Test
    public void arrowsSelectAndBack() throws Exception
    {
        // Up on the first row is refused, and Down is taken.
        assertFalse(menu.handleKey(game(Canvas.UP)));
        assertTrue(menu.handleKey(game(Canvas.DOWN)));
        // The second row, "two", is disabled, so nothing activates there.
        assertNull(menu.getActivatedItem());
        assertTrue(menu.handleKey(game(Canvas.DOWN)));
        // Down on the last row, the submenu, is refused; the selection does not wrap.
        assertFalse(menu.handleKey(game(Canvas.DOWN)));

        // the submenu opens with right or a first select, and takes the arrows then
        assertTrue(menu.handleKey(game(Canvas.RIGHT)));
        // With the submenu open, Down moves inside it, to "five".
        assertTrue(menu.handleKey(game(Canvas.DOWN)));
        assertEquals(5, menu.getActivatedItem().action);
        assertTrue(menu.handleKey(game(Canvas.LEFT)));
        assertFalse(menu.expanded);
        assertFalse(menu.handleKey(game(Canvas.LEFT)));
        // Activating the submenu row opens it and returns null. The submenu's selection restarts
        // at "four".
        assertNull(menu.getActivatedItem());
        assertTrue(menu.expanded);
        assertEquals(4, menu.getActivatedItem().action);

        // back closes the submenu first, then the menu
        assertTrue(menu.handleBack());
        assertFalse(menu.expanded);
        // With nothing left open, back is left to the caller and the selection returns to the
        // first row.
        assertFalse(menu.handleBack());
        assertEquals(0, menu.selected);
    }

    @Test
    public void itemsAreFoundInsideSubmenus() throws Exception
    {
        menu.setItem(5, 6, "six");
        menu.disableItem(4);
        // After "one" goes, keys renumber: 1 is "two" (disabled), 2 is "more". Once 2 opens the
        // submenu, number keys go to it.
        menu.removeItem(1);
        assertTrue(menu.handleKey(Canvas.KEY_NUM2));
        assertTrue(menu.handleKey(Canvas.KEY_NUM1));
        assertFalse(menu.handleKey(Canvas.KEY_NUM2));
        MenuAction six = menu.getActivatedItem();
        assertEquals(6, six.action);
        assertEquals("six", six.text);
    }

    @Test
    public void submenuWithinSubmenuRemovedLastRowAndClampedWidth() throws Exception
    {
        // a submenu inside another is selected through the row that holds it
        CascadeMenu outer = new CascadeMenu(0, 0, 176, 200), inner = new CascadeMenu(0, 0, 176, 200);
        inner.addItem("six", 6);
        outer.addSubmenu("inner", inner);
        menu.addSubmenu("outer", outer);
        assertTrue(menu.selectSubmenu(inner));
        // "outer" is the fourth row (index 3), after one, two and more.
        assertEquals(3, menu.selected);
        assertTrue(menu.expanded && outer.expanded);

        // the selected last row removed, the row above it is selected
        assertTrue(sub.handleKey(game(Canvas.DOWN)));
        sub.removeItem(5);
        assertEquals(4, sub.getActivatedItem().action);

        // a submenu narrowed to fit keeps one row an item
        CascadeMenu wide = new CascadeMenu(0, 0, 176, 200);
        wide.addItem("Llanfairpwllgwyngyll, Anglesey, United Kingdom", 23);
        wide.addItem("New location...", 22);
        Object height = field(wide, "contentHeight");
        menu.addSubmenu("Set location", wide);
        // Narrowing the long row to fit must not wrap it, so the height is unchanged.
        assertEquals(height, field(wide, "contentHeight"));
    }
}
