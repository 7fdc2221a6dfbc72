package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import net.selviren.client.SelvirenClient;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import stub.StubServer;

/** Job 19: a newer version from the service (stub.version, read at each conset). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpgradeTest extends Phone
{
    private static final String URL = "http://www.talkmesh.example/selviren.jad";

    /** What MicroEmulator was asked to handle by platformRequest (it reports each as a message). */
    private static final Vector requests = new Vector();

    private static int logins;

    /** Phone's boot with the JAD's properties (MIDlet-Version 1.9), which a device has and checkVersion reads. */
    @BeforeClass
    public static void boot() throws Exception
    {
        server = StubServer.start();
        Headless.main(new String[] {"--appclassloader", "system", "net.selviren.client.SelvirenClient",
            "--propertiesjad", "src/main/jad/selviren.jad"});
        long end = System.currentTimeMillis() + 20000;
        while ((midlet = SelvirenClient.getInstance()) == null || midlet.navigator == null)
        {
            if (System.currentTimeMillis() > end)
                fail("the MIDlet did not start");
            Thread.sleep(50);
        }
        Message.addListener(new MessageListener()
        {
            public void showMessage(int level, String title, String text, Throwable t)
            {
                requests.addElement(text);
            }
        });
    }

    /** Logs in (again) with the service offering that version; back on the console once the service has answered. */
    private static void login(String version) throws Exception
    {
        System.setProperty("stub.version", version);
        if (logins++ == 0)
            firstStart("dave", "dave123");
        else
        {
            tab(midlet.navigator.consoleChat);
            menu("Go offline");
        }
        int conset = count("selviren:conset");
        menu("Go online");
        while (count("selviren:prevloc") <= conset)
            Thread.sleep(100);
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
        assertEquals("[MIDlet requests that the device handle the following URL: " + URL + "]", requests.toString());
    }

    @Test
    public void b_cancelGoesToTheConsoleAndTheSameVersionAsksNothing() throws Exception
    {
        int before = requests.size();
        login("2.0");
        waitFor("There is a new version", 5);
        press("Cancel");
        waitForScreen(midlet.navigator.consoleChat, 5);
        login("1.9");
        assertTrue(screen().indexOf("There is a new version") < 0);
        Thread.sleep(500);
        assertEquals(before, requests.size());
    }
}
