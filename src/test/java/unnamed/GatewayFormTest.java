/*
 * Seeds the stub so another account already holds the name about to be chosen, and the test
 * account is registered at a second gateway with a two-way roster entry for it. It then drives
 * External IM through a refused registration and, after the server drops the existing
 * registration, a refused unregistration. state() reads each gateway's form state by reflection
 * and is polled where the client answers later.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

import stub.StubServer;

/**
 * RegistrationForm's states as External IM shows them: a refused registration (state 5) and a
 * refused unregistration (state 8) leave the network as it was.
 */
public class GatewayFormTest extends Phone
{
    static final String MSN = "msn.im.chat.example", YAHOO = "yahoo.im.chat.example";

    @Test
    public void refusedRegistrationAndUnregistration() throws Exception
    {
        synchronized (server)
        {
            // bob holds the MSN name "taken"; alice is registered at Yahoo
            server.account("bob").gateways.put(MSN, "taken");
            StubServer.Account alice = server.account("alice");
            alice.gateways.put(YAHOO, "alice1");
            StubServer.Contact c = new StubServer.Contact();
            c.to = c.from = true;
            alice.roster.put(YAHOO, c);
        }
        firstStart("alice", "alice123");
        goOnline();
        waitFor("Yahoo is active", 10);
        waitForScreen(midlet.navigator.locationChat, 5);
        tab(midlet.navigator.consoleChat);

        menu("External IM");
        waitFor("Yahoo (active)", 10);
        choose("MSN", 0);
        press("Save");
        waitFor("Enter your MSN name", 10);
        type("username", "taken");
        type("password", "secret");
        press("Save");
        waitFor("There was a problem registering with MSN", 10);
        assertTrue(state(MSN) == 5);

        // the gateway has lost alice's registration: its refusal leaves Yahoo as it was
        synchronized (server)
        {
            server.account("alice").gateways.remove(YAHOO);
        }
        waitForScreen(midlet.navigator.consoleChat, 5);
        menu("External IM");
        assertTrue(screen().indexOf("MSN: Yes / No") > 0);
        choose("Yahoo", 2);
        press("Save");
        // The unregistration reply arrives asynchronously: up to 50 polls 100 ms apart, five
        // seconds in all.
        for (int i = 0; i < 50 && state(YAHOO) != 8; i++)
            Thread.sleep(100);
        assertTrue(state(YAHOO) == 8);
        // Half a second more lets any late alert appear before checking that none says
        // Unregistered.
        Thread.sleep(500);
        assertTrue(screen().indexOf("Unregistered") < 0);
        assertTrue(console(), console().indexOf("exception") < 0 && LoginTest.online("alice"));
        menu("External IM");
        assertTrue(screen(), screen().indexOf("Yahoo (active):  / Edit / Unregister") > 0);
    }

    static int state(String gateway)
    {
        // An address with no entry in the manager's private networks table leaves network null,
        // and the next line then throws.
        LoginStep network = (LoginStep) ((Hashtable) field(ImNetworkManager.getInstance(), "networks")).get(gateway);
        return network.form.state;
    }
}
