/*
 * Runs in name order on one phone and server: a_ waits out the first network test, b_ answers yes
 * at the welcome form and backs out of the account prompt, and c_ reruns the test from Settings
 * and answers no.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** First start, the network test over TCP, the welcome form's two answers. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstStartTest extends Phone
{
    @Test
    public void a_firstStartTestsTheNetworkAndSavesTcp() throws Exception
    {
        waitFor("Welcome", 60);
        // By the time the welcome form shows, both record stores must exist.
        List stores = Arrays.asList(RecordStore.listRecordStores());
        assertTrue(stores.toString(), stores.contains("config") && stores.contains("account"));
        assertTrue(console().indexOf("Network Test Successful") >= 0);
        // A successful direct test leaves both proxy and polling off.
        assertFalse(midlet.settings.config.proxy);
        assertFalse(midlet.settings.config.polling);
    }

    @Test
    public void b_welcomeYesAsksForTheAccount() throws Exception
    {
        choose("Are you a selviren member?", 0);
        press("Start");
        waitFor("Enter you messenger username and password", 10);
        press("Cancel");
        waitForScreen(midlet.navigator.consoleChat, 10);
    }

    @Test
    public void c_welcomeNoSignsUpAnonymously() throws Exception
    {
        menu("Settings/Test connection");
        waitFor("Welcome", 60);
        choose("Are you a selviren member?", 1);
        press("Start");
        waitFor("Signup", 20);
        // Answering no is expected to have sent the server an anonymous signup.
        assertTrue(server.received.toString().indexOf("ANONYMOUS") >= 0);
    }
}
