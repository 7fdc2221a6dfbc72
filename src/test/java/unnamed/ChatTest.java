/*
 * Runs end-to-end chat tests for alice, signed in through the MIDlet, against a second user who
 * talks over a raw socket. Before any test, the device's player list is replaced with one that
 * counts each player created, so a test can tell whether a message played a sound. bob then signs
 * in and writes while alice is still offline, and only after that does alice sign in. Helpers open
 * a chat tab by contact name, poll until text appears in it, and write a message through the
 * console's Send IM menu. The tests share one session and bob's connection through static fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Chat with a second user, offline contacts, bounces, scrolling and tab keys. */
public class ChatTest extends Phone
{
    /** A second user: a raw XMPP stream to the stand-in, logged in by password. */
    static final class Peer
    {
        final Socket socket;
        /**
         * A reader thread appends everything the server sends here, and await polls it.
         */
        final StringBuffer got = new StringBuffer();

        Peer(String user) throws Exception
        {
            // Connects to the client port, 5222, and starts a daemon reader so an open peer never
            // keeps the JVM alive after the tests.
            socket = new Socket("im.chat.example", 5222);
            final InputStream in = socket.getInputStream();
            Thread reader = new Thread()
            {
                public void run()
                {
                    try
                    {
                        byte[] b = new byte[4096];
                        // Reads until read returns -1 or an IOException quietly ends the thread.
                        for (int n; (n = in.read(b)) > 0;)
                            got.append(new String(b, 0, n, "UTF-8"));
                    }
                    catch (IOException e)
                    {
                    }
                }
            };
            reader.setDaemon(true);
            reader.start();
            // Opens the stream and logs in with non-SASL jabber:iq:auth in the same write, using
            // the user name plus 123 as password and resource r; the reply to iq id 'a' ends the
            // constructor.
            send("<stream:stream to='im.chat.example' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>"
                + "<iq type='set' id='a'><query xmlns='jabber:iq:auth'><username>" + user + "</username><password>"
                + user + "123</password><resource>r</resource></query></iq>");
            await("id='a'");
        }

        void send(String xml) throws IOException
        {
            socket.getOutputStream().write(xml.getBytes("UTF-8"));
            socket.getOutputStream().flush();
        }

        void await(String text) throws Exception
        {
            // Polls up to 100 times at 100 ms, about 10 s, then fails with everything received so
            // far.
            for (int i = 0; i < 100 && got.toString().indexOf(text) < 0; i++)
                Thread.sleep(100);
            assertTrue(text + " not received: " + got, got.toString().indexOf(text) >= 0);
        }

        /** First start and Go online as that user (password user123), until the tabs are shown. */
        static void signIn(String user) throws Exception
        {
            firstStart(user, user + "123");
            goOnline();
            Thread.sleep(500);
        }
    }

    static Peer bob;

    /** Media players the device created (MicroEmulator keeps them in MIDletBridge.players). */
    static int sounds;

    @BeforeClass
    public static void bobWritesFirst() throws Exception
    {
        // Reflection swaps MIDletBridge's static players list for a subclass whose add increments
        // sounds, so every player created is counted.
        java.lang.reflect.Field players = MIDletBridge.class.getDeclaredField("players");
        players.setAccessible(true);
        players.set(null, new ArrayList()
        {
            public boolean add(Object player)
            {
                sounds++;
                return super.add(player);
            }
        });
        bob = new Peer("bob");
        // bob writes before alice signs in, so the tests expect this message to open her chat with
        // him.
        bob.send("<message to='alice@im.chat.example' type='chat'><body>while you were out</body></message>");
        Peer.signIn("alice");
    }

    static ChatScreen chat(String name) throws Exception
    {
        Hashtable chats = (Hashtable) field(midlet.navigator, "chatsByName");
        // Waits up to 5 s for the chat keyed by the contact's bare JID, then makes it the current
        // tab.
        for (int i = 0; i < 50 && chats.get(name + "@im.chat.example") == null; i++)
            Thread.sleep(100);
        ChatScreen chat = (ChatScreen) chats.get(name + "@im.chat.example");
        tab(chat);
        return chat;
    }

    static void waitForMessage(ChatScreen chat, String text) throws Exception
    {
        for (int i = 0; i < 100 && messages(chat).indexOf(text) < 0; i++)
            Thread.sleep(100);
        assertTrue(text + " not in " + messages(chat), messages(chat).indexOf(text) >= 0);
    }

    /** Opens a chat from the console's Send IM menu and writes one message in it. */
    static ChatScreen write(String to, String text) throws Exception
    {
        tab(midlet.navigator.consoleChat);
        menu("Send IM/selviren");
        type("Username", to);
        press("Ok");
        ChatScreen chat = chat(to);
        press("Send IM...");
        // The TextBox that Send IM... showed is filled on the event thread, then Send submits it.
        onEventThread(() -> {
            ((TextBox) current()).setString(text);
            return null;
        });
        press("Send");
        return chat;
    }

    @Test
    public void sendAndReceive() throws Exception
    {
        ChatScreen chat = chat("bob");
        // The first row is a header with a bracketed date and time, followed by bob's message.
        assertTrue(screen(), screen().matches("(?s).*\\[[-0-9 ]*\\d+:\\d+\\] \nbob>while.*"));
        assertTrue(messages(chat).startsWith("bob > while you were out\n"));
        bob.send("<presence/>");
        waitForMessage(chat, "bob is now online!");
        // Counting starts right before bob's message, so exactly one new player must come from it.
        int before = sounds;
        bob.send("<message to='alice@im.chat.example/selviren' type='chat'><body>hi alice</body></message>");
        waitForMessage(chat, "bob > hi alice");
        assertEquals("the new message sounds", before + 1, sounds);
        press("Send IM...");
        onEventThread(() -> {
            ((TextBox) current()).setString("hi bob");
            return null;
        });
        press("Send");
        // The text must reach bob's socket and also appear in alice's own chat.
        bob.await("<body>hi bob</body>");
        waitForMessage(chat, "alice > hi bob");
    }

    @Test
    public void offlineContactAndBounce() throws Exception
    {
        write("carol", "call me");
        String asked = "<query xmlns='selviren:offline' dst='carol' threadId='";
        for (int i = 0; i < 50 && server.received.toString().indexOf(asked) < 0; i++)
            Thread.sleep(100);
        // A message to carol goes to the server as a selviren:offline query with a hex thread id,
        // and the server stores one offline message for her.
        assertTrue(server.received.toString(), server.received.toString().matches("(?s).*" + asked + "[0-9a-f]+'><message>call me</message>.*"));
        synchronized (server)
        {
            assertEquals(1, server.account("carol").offline.size());
        }
        // A user the server doesn't know makes the message bounce back into the chat.
        ChatScreen nobody = write("nobody", "anyone there?");
        waitForMessage(nobody, "Message bounced by server. (maybe nobody is offline)");
    }

    @Test
    public void scrollAndSwitchTabs() throws Exception
    {
        Peer dave = new Peer("dave");
        // Every third message is long enough to wrap, so some messages take two rows.
        for (int i = 1; i <= 30; i++)
            dave.send("<message to='alice@im.chat.example' type='chat'><body>message " + i
                + (i % 3 == 0 ? " has words enough to wrap onto a second line" : "") + "</body></message>");
        ChatScreen chat = chat("dave");
        waitForMessage(chat, "message 30");
        assertTrue("the chat follows new messages:\n" + screen(), screen().indexOf(">message 30") >= 0);
        // Number keys scroll: 1 shows the top, 8 and 2 step down and up, 9 and 3 move a page, 7
        // returns to the newest message.
        key(Canvas.KEY_NUM1);
        assertTrue(screen(), screen().indexOf(">message 1\n") >= 0 && screen().indexOf(">message 30") < 0);
        key(Canvas.KEY_NUM8);
        assertTrue(screen(), screen().indexOf(">message 1\n") < 0 && screen().indexOf(">message 2\n") >= 0);
        key(Canvas.KEY_NUM2);
        assertTrue(screen(), screen().indexOf(">message 1\n") >= 0);
        key(Canvas.KEY_NUM9);
        assertTrue(screen(), screen().indexOf(">message 2\n") < 0 && screen().indexOf(">message 12 ") >= 0);
        key(Canvas.KEY_NUM3);
        assertTrue(screen(), screen().indexOf(">message 1\n") >= 0);
        for (int i = 0; i < 3; i++)
            key(Canvas.KEY_NUM8);
        // Three steps down from the top bring the wrapped second line of a long message into view.
        assertTrue(screen(), screen().indexOf("/London\nto wrap onto a second line\n") >= 0);
        key(Canvas.KEY_NUM7);
        assertTrue(screen(), screen().indexOf(">message 30 ") >= 0 && screen().indexOf(">message 29") < 0);
        for (int i = 0; i < 3; i++)
            key(Canvas.KEY_NUM2);
        key(Canvas.KEY_NUM1);
        assertTrue(screen(), screen().indexOf(">message 1\n") >= 0);

        Vector tabs = (Vector) field(midlet.navigator, "items");
        int at = tabs.indexOf(chat);
        // 4 and 6 switch to the previous and next tab; from the last tab, 6 wraps to the first,
        // hence the modulo.
        key(Canvas.KEY_NUM4);
        assertEquals(tabs.elementAt(at - 1), current());
        key(Canvas.KEY_NUM6);
        assertEquals(chat, current());
        key(Canvas.KEY_NUM6);
        assertEquals(tabs.elementAt((at + 1) % tabs.size()), current());
    }
}
