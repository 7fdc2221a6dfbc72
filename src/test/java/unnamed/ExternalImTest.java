/*
 * Registers, edits and unregisters an account at one gateway through the IM Networks screen.
 * Methods run in name order, so b_ finds the registration that a_ left behind. externalIm signs in
 * only on its first call, keeping a static flag because the session outlives each test, and then
 * opens the screen from the console tab. msnName reads the name the server stores for alice at
 * that gateway, or null when none is stored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** External IM networks through the gateways found online. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExternalImTest extends Phone
{
    private static final String MSN = "msn.im.chat.example";

    private static boolean online;

    private static void externalIm() throws Exception
    {
        if (!online)
        {
            firstStart("alice", "alice123");
            goOnline();
            waitForScreen(midlet.navigator.locationChat, 5);
            online = true;
        }
        tab(midlet.navigator.consoleChat);
        menu("External IM");
        waitFor("IM Networks", 5);
    }

    private static String msnName()
    {
        synchronized (server)
        {
            return (String) server.account("alice").gateways.get(MSN);
        }
    }

    @Test
    public void a_registerThroughTheGatewayFormThenSendIm() throws Exception
    {
        externalIm();
        assertTrue(screen(), screen().indexOf("MSN: Yes / No") >= 0 && screen().indexOf("Yahoo: Yes / No") >= 0
            && screen().indexOf("ICQ: Yes / No") >= 0);
        // Index 0 picks Yes on the gateway's row, and saving brings up its registration form.
        choose("MSN", 0);
        press("Save");
        waitFor("Enter your MSN name and password", 10);
        type("username", "alicemsn");
        press("Save");
        // Saving with only a user name raises an error alert over the form with nothing
        // registered; OK returns to the form with the name kept.
        waitFor("password is required", 5);
        assertTrue("the form stays up under its alert", midlet.navigator.busy);
        assertEquals(null, msnName());
        press("OK");
        waitFor("username: alicemsn", 5);
        type("password", "secret");
        press("Save");

        // The completed form registers the name, and the server stores it for alice.
        waitFor("MSN is active", 10);
        waitFor("MSN:You are registered with MSN as alicemsn", 10);
        press("OK");
        assertEquals("alicemsn", msnName());

        // the gateway's prompt, an escaped name and the gateway's address
        waitForScreen(midlet.navigator.consoleChat, 5);
        menu("Send IM/MSN");
        waitFor("Enter the MSN name of the contact", 5);
        // A name with a space and capitals shows lowercased in the chat title and is sent with the
        // space escaped as \20 in the node, as JID escaping does.
        type("Username", "Bob Smith");
        press("Ok");
        Thread.sleep(500);
        assertTrue(((ChatScreen) current()).title.startsWith("bob smith"));
        press("Send IM...");
        onEventThread(() -> {
            ((TextBox) current()).setString("hello");
            return null;
        });
        press("Send");
        Thread.sleep(1000);
        String received = server.received.toString();
        assertTrue(received, received.indexOf("<message to='bob\\20smith@msn.im.chat.example'") >= 0);
    }

    @Test
    public void b_editThenUnregister() throws Exception
    {
        externalIm();
        // On the active row, choice 1 reopens the form with the stored name for a new password,
        // and choice 2 unregisters.
        choose("MSN (active)", 1);
        press("Save");
        waitFor("username: alicemsn", 10);
        type("password", "other");
        press("Save");
        waitFor("MSN:You are registered with MSN as alicemsn", 10);
        press("OK");
        assertTrue(server.received.toString().indexOf("<password>other</password>") >= 0);

        externalIm();
        choose("MSN (active)", 2);
        press("Save");
        waitFor("Unregistered from MSN", 10);
        waitFor("MSN is not available", 10);
        assertEquals(null, msnName());
        // After unregistering, the gateway is offered for registration again.
        externalIm();
        assertTrue(screen(), screen().indexOf("MSN: Yes / No") >= 0);
    }
}
