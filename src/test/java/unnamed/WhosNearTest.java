/*
 * Tests who's near as carol, whose mobile is not a UK one, so she picks a city by form. The first
 * test to run logs her in once, after erin and frank are placed at newport-wight on the server.
 * Each test chooses a location by typing a city, picking among several matches, taking a single
 * match, or taking an earlier location from the menu. Each test then checks the key sent to the
 * server and the people listed with their degrees.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Who's near, with the city form (carol's mobile is not a UK one). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WhosNearTest extends Phone
{
    /**
     * Static, so the login happens only in the first test that calls location(); later tests only
     * switch to the location tab.
     */
    private static boolean online;

    private static void location() throws Exception
    {
        if (!online)
        {
            synchronized (server)
            {
                // Under the server's lock, these two accounts become the people near the
                // newport-wight key.
                server.account("erin").location = "newport-wight";
                server.account("frank").location = "newport-wight";
            }
            firstStart("carol", "carol123");
            goOnline();
            waitForScreen(midlet.navigator.locationChat, 5);
            // the service's prevloc reply fills the location menu
            while (((Vector) field(midlet.navigator.locationChat.locationMenu, "items")).size() < 2)
                Thread.sleep(100);
            // Set only once the location menu holds at least two items.
            online = true;
        }
        tab(midlet.navigator.locationChat);
    }

    private static void city(String name) throws Exception
    {
        menu("New location...");
        waitFor("Location", 5);
        // The form must open empty every time, whatever was typed before.
        assertEquals("Location\nCity: \nRegion: \nCountry: \n", screen());
        type("City", name);
        press("Ok");
    }

    /** The people listed, each with the degree its row's icon shows. */
    static String degrees()
    {
        // Reads the private row list of the location chat's people list.
        Vector items = (Vector) field(field(midlet.navigator.locationChat, "people"), "items");
        StringBuffer b = new StringBuffer();
        // Skips rows that are not BuddyItem; the result ends with a space, e.g. "erin:0 frank:4 ".
        for (int i = 0; i < items.size(); i++)
            if (items.elementAt(i) instanceof BuddyItem)
                b.append(((BuddyItem) items.elementAt(i)).buddy.node).append(':')
                    .append(field(items.elementAt(i), "sixd")).append(' ');
        return b.toString();
    }

    static String sexAge(String user)
    {
        // Built from the server's own account data, so it matches the sex/age line listed under
        // each name.
        return server.account(user).sex + "/" + server.account(user).age();
    }

    @Test
    public void a_chooseAmongMatchesThenChat() throws Exception
    {
        location();
        tab(midlet.navigator.consoleChat);
        menu("Who's near");
        waitForScreen(midlet.navigator.locationChat, 5);
        city("Newport");
        waitFor("Choose location", 5);
        assertEquals("Choose location\nNewport, Gwent, UK\nNewport, Isle of Wight, UK\n", screen());
        // Selects the second match, Isle of Wight, on the event thread; the null return only ends
        // the callable.
        onEventThread(() -> {
            ((List) current()).setSelectedIndex(1, true);
            return null;
        });
        // FIRE confirms the selected match; its key code comes from a Canvas.
        key(midlet.navigator.consoleChat.getKeyCode(Canvas.FIRE));
        waitFor("(2) near", 5);
        assertTrue(server.received.toString().indexOf("key='newport-wight'") >= 0);
        assertTrue(screen(), screen().indexOf("erin\n" + sexAge("erin") + "\n") >= 0);
        assertTrue(screen(), screen().indexOf("frank\n" + sexAge("frank") + "\n") >= 0);
        assertEquals("erin:0 frank:4 ", degrees());

        // Two KEY_NUM8 presses move the selection to frank's row, as the chat title checked below
        // shows.
        key(Canvas.KEY_NUM8);
        key(Canvas.KEY_NUM8);
        press("Send IM");
        waitFor("carol/Newport", 5);
        assertEquals("frank", ((ChatScreen) current()).title);
    }

    @Test
    public void b_oneMatchIsTakenAtOnceNoneIsTold() throws Exception
    {
        location();
        // With no match, an alert is shown and then the location screen comes back.
        city("Atlantis");
        waitFor("No matching location found, please try again.", 5);
        waitForScreen(midlet.navigator.locationChat, 5);
        // Lower-case "london" has a single match, so it is taken at once without a choice list.
        city("london");
        waitFor("(3) near", 5);
        assertTrue(server.received.toString().indexOf("key='london'") >= 0);
        assertEquals("alice:1 bob:2 dave:3 ", degrees());
        assertTrue(screen(), screen().indexOf("alice\n" + sexAge("alice") + "\n") >= 0);
    }

    @Test
    public void c_earlierLocationFromTheMenu() throws Exception
    {
        location();
        // An item of the location menu sends its key again without the city form.
        menu("Newport, Gwent");
        waitFor("(0) near", 5);
        String received = server.received.toString();
        // lastIndexOf shows that the newport-gwent query came after the london query sent by the
        // earlier test.
        assertTrue(received.lastIndexOf("key='newport-gwent'") > received.lastIndexOf("key='london'"));
    }
}
