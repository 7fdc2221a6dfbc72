/*
 * Checks the upgrade prompt shown when the stub service offers a newer client version, which it
 * reads from the stub.version property at each conset. The login helper logs in first and
 * reconnects later. It waits until the service has answered, shown by a prevloc request. Tests run
 * in name order and share the login counter, so only the first one starts the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A newer version from the service (stub.version, read at each conset). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpgradeTest extends Phone
{
    /**
     * Expected both in the prompt text and as the address handed to the device.
     */
    private static final String URL = "http://www.talkmesh.example/selviren.jad";

    /**
     * Counts login calls across both tests; the first call starts the MIDlet, and each later one
     * goes offline and back online.
     */
    private static int logins;

    /** Logs in (again) with the service offering that version; back on the console once the service has answered. */
    private static void login(String version) throws Exception
    {
        // Set before going online, since the service reads it at the conset of this login.
        System.setProperty("stub.version", version);
        if (logins++ == 0)
            firstStart("dave", "dave123");
        else
        {
            tab(midlet.navigator.consoleChat);
            menu("Go offline");
        }
        // Counted before going online, so the loop below waits only for requests made by this
        // login.
        int conset = count("selviren:conset");
        menu("Go online");
        while (count("selviren:prevloc") <= conset)
            Thread.sleep(100);
        // Gives the client time to show the service's answer.
        Thread.sleep(500);
    }

    private static int count(String query)
    {
        int n = 0;
        for (int i = 0; i < server.received.size(); i++)
            if (((String) server.received.get(i)).indexOf(query) >= 0)
                n++;
        return n;
    }

    @Test
    public void a_upgradeHandsTheUrlToTheDevice() throws Exception
    {
        login("2.0");
        waitFor("There is a new version of the selviren client available at " + URL, 5);
        press("Upgrade");
        waitForScreen(midlet.navigator.consoleChat, 5);
        Thread.sleep(500);
        handedToDevice(URL);
    }

    @Test
    public void b_cancelGoesToTheConsoleAndTheSameVersionAsksNothing() throws Exception
    {
        int before = shown.size();
        login("2.0");
        waitFor("There is a new version", 5);
        press("Cancel");
        waitForScreen(midlet.navigator.consoleChat, 5);
        // Version 1.9 is not newer, so this login must bring no prompt, and nothing new is added
        // to shown.
        login("1.9");
        assertTrue(screen().indexOf("There is a new version") < 0);
        Thread.sleep(500);
        assertEquals(before, shown.size());
    }
}
