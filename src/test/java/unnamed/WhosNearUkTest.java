package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Who's near for a UK mobile (alice): the postcode form, and who's near from Contacts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WhosNearUkTest extends Phone
{
    /**
     * JUnit makes a new instance for each test, so the flag is static to sign in and go online
     * only once per class run.
     */
    private static boolean online;

    private static void contacts() throws Exception
    {
        if (!online)
        {
            firstStart("alice", "alice123");
            goOnline();
            waitForScreen(midlet.navigator.locationChat, 5);
            // the service's prevloc reply fills the location menu
            while (((Vector) field(midlet.navigator.locationChat.locationMenu, "items")).size() < 2)
                Thread.sleep(100);
            online = true;
        }
        // Every test starts from the Contacts tab, whether or not the sign-in ran this time.
        tab((Displayable) field(midlet.navigator, "contactsChat"));
    }

    @Test
    public void a_earlierLocationFromContactsShowsTheCity() throws Exception
    {
        contacts();
        menu("Set location/London, Greater London");
        waitFor("(3) near", 5);
        // no place chosen on the Who's near tab yet, so each row shows its city
        assertEquals("bob:1 dave:2 erin:0 ", WhosNearTest.degrees());
        String rows = screen();
        assertTrue(rows, rows.indexOf("bob\n" + WhosNearTest.sexAge("bob") + "\nLondon - unavailable\n") >= 0);
        assertTrue(rows, rows.indexOf("erin *\n" + WhosNearTest.sexAge("erin") + "\nLondon - unavailable\n") >= 0);
        // Going back through Contacts' Who's near menu must land on the location tab.
        contacts();
        menu("Who's near");
        waitForScreen(midlet.navigator.locationChat, 5);
    }

    @Test
    public void b_postcodeFormAndABadPostcode() throws Exception
    {
        contacts();
        tab(midlet.navigator.locationChat);
        menu("New location...");
        waitFor("Location", 5);
        assertEquals("Location\nPostcode: \n", screen());
        type("Postcode", "ZZ9 9ZZ");
        press("Ok");
        waitFor("Postcode not recognised, please try again.", 5);
        // The error shows first, then the location tab returns, so its menu can be used again.
        waitForScreen(midlet.navigator.locationChat, 5);
        menu("New location...");
        // The service strips spaces and upper-cases the postcode, so lowercase input with a space
        // is accepted.
        type("Postcode", "np20 1aa");
        press("Ok");
        waitFor("(1) near", 5);
        // the city of the place chosen is left out of the rows
        assertEquals("carol:1 ", WhosNearTest.degrees());
        assertTrue(screen(), screen().indexOf("carol *\n" + WhosNearTest.sexAge("carol") + "\nunavailable\n") >= 0);
    }
}
