/*
 * Drives login and logout from the console menu against the stub server and inspects what it
 * received, its sessions and the tab count. Tests run in name order on one phone: a_ makes the
 * first start and a digest login, b_ routes the client through a local relay that strips the
 * digest offer so the password is sent as it is, c_ picks the second choice of the version 1
 * setting, and d_ saves a wrong password. The helpers poll the navigator's tab vector, the
 * server's sessions and console line counts, each within a fixed time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Go online over TCP (legacy auth by digest and by password; a stream without version 1.0),
 * wrong password, go offline.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest extends Phone
{
    /** The console's menu as painted, closed again. */
    static String consoleMenu() throws Exception
    {
        tab(midlet.navigator.consoleChat);
        press("Menu");
        String s = screen();
        press("Cancel");
        return s;
    }

    /** The tabs (console, Location, Contacts, chats), once there are that many. */
    static int tabs(int expected) throws Exception
    {
        // Polls up to 50 times, 100 ms apart, and returns the count whatever it is, so
        // assertEquals shows the actual number on a timeout.
        for (int i = 0; i < 50 && ((Vector) field(midlet.navigator, "items")).size() != expected; i++)
            Thread.sleep(100);
        return ((Vector) field(midlet.navigator, "items")).size();
    }

    /** The last legacy-auth login stanza the server received. */
    static String auth()
    {
        String last = null;
        synchronized (server.received)
        {
            // The list is locked while it is scanned; every match overwrites last, so the latest
            // stanza with id s2 wins, and the result is null if none arrived.
            for (int i = 0; i < server.received.size(); i++)
                if (((String) server.received.get(i)).indexOf("id='s2'") >= 0)
                    last = (String) server.received.get(i);
        }
        return last;
    }

    static boolean online(String user)
    {
        synchronized (server)
        {
            // A session counts only if it has an account of that node, has sent presence and has
            // not been closed.
            for (stub.XmppConnection c : server.sessions)
                if (c.account != null && c.account.node.equals(user) && c.available && !c.closed)
                    return true;
        }
        return false;
    }

    /** Waits until the user's session has sent its presence. */
    static void waitOnline(String user) throws Exception
    {
        for (int i = 0; i < 100 && !online(user); i++)
            Thread.sleep(100);
        assertTrue(user + " not online", online(user));
    }

    /** Waits for one more console line holding that text than there were at the start of the step. */
    static void waitForNew(String text, int before, int seconds) throws Exception
    {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Comparing against the count taken before the step keeps an identical line from an
        // earlier login from ending the wait.
        while (count(text) <= before)
        {
            assertTrue("no new \"" + text + "\" in the console:\n" + console(), System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    static int count(String text)
    {
        String c = console();
        int n = 0;
        // The search restarts one character past each match, so overlaps count: "aa" in "aaa"
        // gives 2.
        for (int at = c.indexOf(text); at >= 0; at = c.indexOf(text, at + 1))
            n++;
        return n;
    }

    /** "Go online" from the console, up to the next line holding that text. */
    static void goOnlineUntil(String text) throws Exception
    {
        int before = count(text);
        tab(midlet.navigator.consoleChat);
        menu("Go online");
        waitForNew(text, before, 30);
    }

    static void goOffline() throws Exception
    {
        tab(midlet.navigator.consoleChat);
        menu("Go offline");
        // Waits up to five seconds for the saved user's session to go, without failing if it
        // stays.
        for (int i = 0; i < 50 && online(midlet.settings.account.username); i++)
            Thread.sleep(100);
    }

    @Test
    public void a_digestLoginShowsTabsAndGoesOffline() throws Exception
    {
        firstStart("alice", "alice123");
        goOnline();
        // the server offered <digest/>: sha1(stream id + password) went instead of the password
        assertTrue(auth(), auth().indexOf("<digest>") > 0 && auth().indexOf("alice123") < 0);
        // Console, Location and Contacts make three tabs once online.
        assertEquals(3, tabs(3));
        waitForScreen(midlet.navigator.locationChat, 5);
        assertTrue(screen(), screen().indexOf("Who's near") >= 0);
        tab((javax.microedition.lcdui.Displayable) field(midlet.navigator, "contactsChat"));
        waitFor("Friends of", 5);
        assertTrue(consoleMenu().indexOf("Go offline") > 0);
        waitOnline("alice");

        goOffline();
        // Offline, only the console tab remains.
        assertEquals(1, tabs(1));
        assertTrue(!online("alice"));
        assertTrue(consoleMenu().indexOf("Go online") > 0);
    }

    @Test
    public void b_passwordLoginWhereNoDigestIsOffered() throws Exception
    {
        // a server that offers only <password/>: the stub behind a relay that drops <digest/>
        final ServerSocket relay = new ServerSocket(5223);
        // One client is accepted and joined to the stub with one pump per direction; errors are
        // swallowed, so a broken relay shows up only as a missing Login success.
        new Thread(() -> {
            try
            {
                Socket client = relay.accept(), stub = new Socket("127.0.0.1", 5222);
                // Only what the stub sends is filtered, so the client never sees the digest offer.
                pump(stub.getInputStream(), client.getOutputStream(), true);
                pump(client.getInputStream(), stub.getOutputStream(), false);
            }
            catch (Exception e)
            {
            }
        }).start();
        tab(midlet.navigator.consoleChat);
        menu("Settings/Network");
        // The port is set back to 5222 at the end so the next tests reach the stub directly.
        type("Port", "5223");
        press("Save");
        goOnlineUntil("Login success");
        assertTrue(auth(), auth().indexOf("<password>alice123</password>") > 0);
        waitOnline("alice");
        goOffline();
        menu("Settings/Network");
        type("Port", "5222");
        press("Save");
    }

    private static void pump(final InputStream in, final OutputStream out, final boolean strip)
    {
        new Thread(() -> {
            try
            {
                byte[] b = new byte[8192];
                // Reads until read returns -1 or 0; an unfiltered chunk is cut to the n bytes read
                // with copyOf.
                for (int n; (n = in.read(b)) > 0;)
                    out.write(strip ? new String(b, 0, n, "UTF-8").replace("<digest/>", "").getBytes("UTF-8")
                            : java.util.Arrays.copyOf(b, n));
            }
            catch (Exception e)
            {
            }
        }).start();
    }

    @Test
    public void c_streamWithoutVersionOneLogsInWithoutFeatures() throws Exception
    {
        menu("Settings/Misc");
        choose("Use XMPP Version 1", 1);
        press("Save");
        goOnlineUntil("Login success");
        waitOnline("alice");
        goOffline();
    }

    @Test
    public void d_wrongPasswordFails() throws Exception
    {
        tab(midlet.navigator.consoleChat);
        menu("Settings/Account");
        type("Password", "wrong1");
        press("Save");
        goOnlineUntil("Login failed");
        // A failed login leaves only the console tab, with Go online on its menu.
        assertEquals(1, tabs(1));
        assertTrue(!online("alice"));
        assertTrue(consoleMenu().indexOf("Go online") > 0);
    }
}
