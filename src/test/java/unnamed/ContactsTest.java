/*
 * Seeds alice's account with an active privacy list before signing her in once for both tests. One
 * test selects roster rows with key 8, opens a chat and a profile from them, and blocks and
 * unblocks bob while checking the list the server stores. The other reads each roster row's sixd
 * field and the kinds of connection the server recorded. Server state is compared as text and
 * polled, because each change reaches the server some time after the action.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import stub.StubServer.Account;
import stub.Xml;

/**
 * The roster screen and its actions, frifav marks and the connection report. The
 * server keeps a privacy list for alice that already denies carol.
 */
public class ContactsTest extends Phone
{
    static BaseCanvas contacts;

    @BeforeClass
    public static void signIn() throws Exception
    {
        // The account is seeded under the server's lock before sign-in, so the list is already
        // active when alice goes online.
        synchronized (server)
        {
            Account alice = server.account("alice");
            alice.privacyLists.put("selviren", Arrays.asList(
                Xml.el("item", "type", "jid", "value", "carol@im.chat.example", "action", "deny", "order", "3"),
                Xml.el("item", "action", "allow", "order", "999")));
            alice.activeList = "selviren";
        }
        ChatTest.Peer.signIn("alice");
        // The contacts tab is read from the navigator by reflection and shared by both tests.
        contacts = (BaseCanvas) field(midlet.navigator, "contactsChat");
    }

    /** alice's blocked JIDs and her privacy list as the server keeps them. */
    static String privacy() throws Exception
    {
        synchronized (server)
        {
            Account alice = server.account("alice");
            // Renders as the blocked JIDs, a space, then the active list's name and its items,
            // e.g. "[] selviren[...]".
            return alice.blocked + " " + alice.activeList + alice.privacyLists.get(alice.activeList);
        }
    }

    static void waitForPrivacy(String text) throws Exception
    {
        // Polls up to 50 times at 100 ms, about 5 s, for the text to appear, then requires an
        // exact match.
        for (int i = 0; i < 50 && privacy().indexOf(text) < 0; i++)
            Thread.sleep(100);
        assertEquals(text, privacy());
    }

    static ChatScreen chat(String name)
    {
        // Unlike ChatTest.chat, this neither waits nor switches tabs; Hashtable.get gives null
        // when no chat exists for the name.
        return (ChatScreen) ((Hashtable) field(midlet.navigator, "chatsByName")).get(name + "@im.chat.example");
    }

    @Test
    public void rosterSendImProfileAndBlock() throws Exception
    {
        ChatTest.Peer dave = new ChatTest.Peer("dave");
        dave.send("<presence/>");
        tab(contacts);
        waitFor("dave\nLondon - available", 10);
        // The header counts 4 contacts; alice heads the list, and carol and erin are marked with a
        // star.
        assertTrue(screen(), screen().matches("(?s)\\(4\\) Friends of \nalice\ndave\n.*\nbob\n.*\ncarol \\*\n.*\nerin \\*\n.*"));

        // One step down selects dave for Send IM, and his online notice must already be in the new
        // chat.
        key(Canvas.KEY_NUM8);
        press("Send IM");
        waitForScreen(chat("dave"), 5);
        assertTrue(console(), messages(chat("dave")).indexOf("dave is now online!") >= 0);

        tab(contacts);
        // Back on the tab, one more step down selects bob for the profile.
        key(Canvas.KEY_NUM8);
        menu("Get profile");
        waitForScreen(chat("bob"), 5);
        waitFor("Bob here. Football on Saturdays", 10);

        tab(contacts);
        // Block adds a deny item for bob at order 4, one past carol's 3 and below the catch-all
        // 999, and lists him as blocked; Unblock removes just that item.
        menu("Block");
        waitForPrivacy("[bob@im.chat.example] selviren[<item type='jid' value='carol@im.chat.example' action='deny' order='3'/>, "
            + "<item type='jid' value='bob@im.chat.example' action='deny' order='4'/>, <item action='allow' order='999'/>]");
        menu("Unblock");
        waitForPrivacy("[] selviren[<item type='jid' value='carol@im.chat.example' action='deny' order='3'/>, "
            + "<item action='allow' order='999'/>]");

        // The next row, carol, is denied by the seeded list, so her menu offers Unblock.
        key(Canvas.KEY_NUM8);
        press("Menu");
        assertTrue(screen(), screen().endsWith("Get profile\n2\nUnblock\n"));
        press("Cancel");
    }

    @Test
    public void friendsFavouritesAndConnectionReport() throws Exception
    {
        tab(contacts);
        waitFor("erin *\nLondon", 10);
        assertTrue(screen(), screen().matches("(?s).*\nbob\nLondon.*\ncarol \\*\nNewport\n.*"));
        assertTrue(screen(), screen().matches("(?s).*\ndave\nLondon.*"));
        Vector rows = (Vector) field(field(contacts, "roster"), "items");
        String friends = "";
        // Rows from index 1 on are contacts; sixd, read by reflection, must be 1 for bob and carol
        // and 0 for dave and erin.
        for (int i = 1; i < rows.size(); i++)
        {
            BuddyItem row = (BuddyItem) rows.elementAt(i);
            friends += row.buddy.node + "=" + field(row, "sixd") + " ";
        }
        assertTrue(friends, friends.matches(".*bob=1 .*") && friends.matches(".*carol=1 .*")
            && friends.matches(".*dave=0 .*") && friends.matches(".*erin=0 .*"));
        // The server recorded exactly one connection, of kind "so".
        assertEquals(Arrays.asList("so"), server.connectionKinds);
    }
}
