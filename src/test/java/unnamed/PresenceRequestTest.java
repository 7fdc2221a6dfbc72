/*
 * Checks presence subscription requests when erin first logs in: she accepts the request from
 * alice that is already waiting for her, and refuses one that frank sends from a raw peer
 * connection. After each choice the test polls the roster on each side of the stub server until it
 * shows the expected subscription state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import stub.StubServer;

/** Alice's waiting request is accepted at erin's login, frank's is refused. */
public class PresenceRequestTest extends Phone
{
    static String subscription(String owner, String contact) throws Exception
    {
        synchronized (server)
        {
            // Roster entries are keyed by bare JID, so the stub's domain is added to the contact
            // name.
            StubServer.Contact c = server.account(owner).roster.get(contact + "@im.chat.example");
            // Gives "-" when there is no entry, and otherwise the subscription plus " asks" while
            // a request is pending, e.g. "none asks".
            return c == null ? "-" : c.subscription() + (c.ask ? " asks" : "");
        }
    }

    static void waitForSubscription(String owner, String contact, String text) throws Exception
    {
        // Polls up to 50 times at 100 ms, about five seconds; the assert below then reports the
        // last state seen.
        for (int i = 0; i < 50 && !subscription(owner, contact).equals(text); i++)
            Thread.sleep(100);
        assertEquals(text, subscription(owner, contact));
    }

    @Test
    public void allowAndRefuse() throws Exception
    {
        firstStart("erin", "erin123");
        goOnline();
        waitFor("Allow alice to subscribe to your presence?", 10);
        press("Ok");
        waitForSubscription("alice", "erin", "to");
        waitForSubscription("erin", "alice", "from");

        ChatTest.Peer frank = new ChatTest.Peer("frank");
        frank.send("<presence to='erin@im.chat.example' type='subscribe'/>");
        waitFor("Allow frank to subscribe to your presence?", 10);
        press("Cancel");
        waitForSubscription("frank", "erin", "none");
        waitForSubscription("erin", "frank", "none");
    }
}
