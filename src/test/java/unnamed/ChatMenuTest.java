/*
 * Drives the chat with bob through its menu as signed-in alice and checks each action twice: on
 * the server's account record and in the MIDlet's roster. Privacy actions are read back from
 * alice's hidden and blocked lists. Presence actions are read back from her subscription to bob
 * and its pending ask. Checks poll because the server's roster push reaches the MIDlet some time
 * after the menu action.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import stub.StubServer.Account;

/** The chat's menu with bob, from Get profile to Close chat. */
public class ChatMenuTest extends Phone
{
    static String state() throws Exception
    {
        // Reads alice's account under the server's lock so hidden, blocked and the roster entry
        // come from one consistent moment.
        synchronized (server)
        {
            Account alice = server.account("alice");
            return "hidden" + alice.hiddenFrom + " blocked" + alice.blocked + " " + alice.roster.get("bob@im.chat.example").subscription()
                + (alice.roster.get("bob@im.chat.example").ask ? " asks" : "");
        }
    }

    /** bob's subscription as the MIDlet's roster holds it, in the stand-in's words. */
    static String seen()
    {
        RosterItem bob = midlet.settings.account.roster.getByKey("bob@im.chat.example");
        // The array maps the stored subscription number to its word, e.g. 3 gives "both"; a
        // pending ask appends " asks" to match the form state() uses.
        return new String[] {"none", "to", "from", "both"}[bob.subscription] + (bob.pending ? " asks" : "");
    }

    /** Waits till the stand-in holds that state and its roster push has reached the MIDlet. */
    static void waitForState(String text) throws Exception
    {
        // Polls up to 50 times at 100 ms, about 5 s, until the server state equals the text and
        // the part after "] " equals the MIDlet's view; e.g. "hidden[] blocked[] none asks" also
        // needs seen() to be "none asks".
        for (int i = 0; i < 50 && !(state().equals(text) && text.endsWith("] " + seen())); i++)
            Thread.sleep(100);
        assertEquals(text, state());
        assertTrue(seen(), text.endsWith("] " + seen()));
    }

    @Test
    public void chatMenu() throws Exception
    {
        ChatTest.Peer.signIn("alice");
        tab(midlet.navigator.consoleChat);
        menu("Send IM/selviren");
        type("Username", "Bob");
        press("Ok");
        ChatScreen chat = ChatTest.chat("bob");
        waitFor("bob/m/", 10);

        menu("Get profile");
        ChatTest.waitForMessage(chat, "Bob here. Football on Saturdays");
        menu("Get photo");
        Vector rows = (Vector) field(field(chat, "messageList"), "items");
        for (int i = 0; i < 50 && !(rows.lastElement() instanceof ImageRow); i++)
            Thread.sleep(100);
        assertTrue(messages(chat), rows.lastElement() instanceof ImageRow);

        menu("Hide my location");
        // Hiding and blocking change only the privacy side, so the subscription stays "both"
        // through all four steps.
        waitForState("hidden[bob@im.chat.example] blocked[] both");
        menu("Block");
        waitForState("hidden[bob@im.chat.example] blocked[bob@im.chat.example] both");
        menu("Unhide my location");
        waitForState("hidden[] blocked[bob@im.chat.example] both");
        menu("Unblock");
        waitForState("hidden[] blocked[] both");

        menu("Presence");
        waitFor("Presence alerts display you an alert box when bob comes online.\n: Switch off presence alerts", 5);
        press("Ok");
        // Switching off presence alerts drops the subscription from both to none.
        waitForState("hidden[] blocked[] none");
        menu("Presence");
        waitFor(": Switch on presence alerts", 5);
        press("Ok");
        // Switching them on again leaves none with a pending ask until bob answers, which the next
        // Presence entry reports.
        waitForState("hidden[] blocked[] none asks");
        menu("Presence");
        waitFor("You asked bob to allow presence alerts and we are waiting for their answer", 5);
        press("Cancel");

        menu("Close chat");
        // Close chat removes the tab and leaves another canvas current.
        assertTrue(((Vector) field(midlet.navigator, "items")).indexOf(chat) < 0);
        assertTrue(current() != chat && current() instanceof BaseCanvas);
    }
}
