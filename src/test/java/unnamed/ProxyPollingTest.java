package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The login through the HTTP binding, without and with polling, a message from a second
 * user arriving by the polls, and a refused HTTP request ending the session.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProxyPollingTest extends Phone
{
    /**
     * A second user on a raw XMPP socket to 5222: logs in by password and sends one chat message;
     * the socket is returned open once the login is answered.
     */
    static Socket sendAs(String user, String password, String to, String body) throws Exception
    {
        Socket s = new Socket("im.chat.example", 5222);
        OutputStream out = s.getOutputStream();
        out.write(("<stream:stream to='im.chat.example' xmlns='jabber:client'"
                + " xmlns:stream='http://etherx.jabber.org/streams'>"
                + "<iq type='set' id='raw1'><query xmlns='jabber:iq:auth'><username>" + user + "</username><password>"
                + password + "</password><resource>raw</resource></query></iq>").getBytes("UTF-8"));
        InputStream in = s.getInputStream();
        StringBuffer got = new StringBuffer();
        byte[] b = new byte[4096];
        // Reads until the answer carrying id 'raw1' appears or read returns -1 at the end of the
        // stream.
        for (int n; got.indexOf("id='raw1'") < 0 && (n = in.read(b)) > 0;)
            got.append(new String(b, 0, n, "UTF-8"));
        assertTrue(got.toString(), got.indexOf("type='result' id='raw1'") > 0);
        // The chat message goes on the same stream after the login result.
        out.write(("<message to='" + to + "' type='chat'><body>" + body + "</body></message>").getBytes("UTF-8"));
        return s;
    }

    /** Waits until the chat with that bare JID holds the text. */
    static ChatScreen waitForChat(String jid, String text, int seconds) throws Exception
    {
        // The multiplication uses a long.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true)
        {
            // Chats are kept by bare JID in the navigator's chatsByName table; there is no entry
            // until the first message opens a chat.
            ChatScreen chat = (ChatScreen) ((Hashtable) field(midlet.navigator, "chatsByName")).get(jid);
            if (chat != null && messages(chat).indexOf(text) >= 0)
                return chat;
            // Fails only once the deadline has passed; the message names the text and the JID.
            assertTrue("\"" + text + "\" not in the chat with " + jid, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    /** The Network settings form as a user fills it. */
    static void network(int proxy, int polling, String url) throws Exception
    {
        tab(midlet.navigator.consoleChat);
        menu("Settings/Network");
        choose("Use HTTP Proxy", proxy);
        choose("Use HTTP Polling", polling);
        type("Proxy URL", url);
        press("Save");
    }

    /** Whether alice is logged in through the HTTP binding (the session has a sid). */
    static boolean boundAlice()
    {
        // The sessions list is shared with the stub's connection threads, so it is walked under
        // the server lock.
        synchronized (server)
        {
            // Only a session that is open, belongs to alice and has a sid counts; a plain socket
            // session has no sid.
            for (stub.XmppConnection c : server.sessions)
                if (c.account != null && c.account.node.equals("alice") && !c.closed && field(c, "sid") != null)
                    return true;
        }
        return false;
    }

    @Test
    public void a_proxyLoginGetsMessagesByThePolls() throws Exception
    {
        firstStart("alice", "alice123");
        // Tests run in name order. This one starts alice, and b_ reuses her account and settings.
        loginThroughTheBinding(1, "using proxy \n", "hello through the binding");
    }

    @Test
    public void b_pollingLoginGetsMessagesByThePolls() throws Exception
    {
        // Depends on a_ having started the MIDlet and gone offline.
        loginThroughTheBinding(0, "using proxy (with polling)", "hello by polling");
    }

    /** Logs in with that Use HTTP Polling choice; bob's message to alice must come back by the binding. */
    private static void loginThroughTheBinding(int polling, String told, String body) throws Exception
    {
        // Only the Use HTTP Polling choice differs between a_ and b_; the console text in told
        // tells which path was taken.
        network(0, polling, "http://im.chat.example/httpBind/");
        LoginTest.goOnlineUntil("Login success");
        assertTrue(console().indexOf(told) >= 0);
        LoginTest.waitOnline("alice");
        assertTrue(boundAlice());
        // bob's socket is closed once the message is written. The message has to reach alice
        // through the binding, not a socket.
        sendAs("bob", "bob123", "alice@im.chat.example", body).close();
        waitForChat("bob@im.chat.example", body, 20);
        LoginTest.goOffline();
    }

    @Test
    public void c_refusedRequestEndsTheSession() throws Exception
    {
        // nothing listens on port 81: the binding's request is refused
        network(0, 1, "http://im.chat.example:81/httpBind/");
        // Taken before going online, so an earlier "Login success" in the console is not counted.
        int logins = LoginTest.count("Login success");
        LoginTest.goOnlineUntil("Disconnected from server");
        assertTrue(LoginTest.count("Login success") == logins);
        // The menu offers Go online again, so the refused request ended the session.
        assertTrue(LoginTest.consoleMenu().indexOf("Go online") > 0);
    }
}
