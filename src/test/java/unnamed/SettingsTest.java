/*
 * Tests run in name order, and each one relies on what the earlier ones saved. Account settings
 * are saved and edited first. Invalid values are refused, and misc choices are read back after a
 * restart. Debug kinds are checked in the login log, and network settings are checked after a
 * restart that connects to the new host.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;

import net.selviren.client.SelvirenClient;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Account, network, misc and debug settings; what is saved is read back after a new
 * start of the MIDlet in the same MicroEmulator, whose record stores outlive it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest extends Phone
{
    @Test
    public void a_accountIsSavedLowerCased() throws Exception
    {
        waitFor("Welcome", 60);
        press("Start");
        waitFor("Account", 10);
        type("Username", "Dave");
        type("Password", "dave123");
        choose("Is this a NEW account?", 0);
        press("Save");
        // Saving the account form leads to the console chat, and the next menu call is made from
        // there.
        waitForScreen(midlet.navigator.consoleChat, 10);
        menu("Settings/Account");
        assertTrue(screen(), screen().indexOf("Username: dave\nPassword (case sensitive): dave123\n") >= 0);
        assertEquals(0, selected("Is this a NEW account?"));
        // Clears NEW, so later logins treat dave as an existing account instead of registering him
        // again.
        choose("Is this a NEW account?", 1);
        press("Save");
    }

    @Test
    public void b_badSettingsAreRefusedInAnAlert() throws Exception
    {
        menu("Settings/Account");
        refused("Username", "ab", "username must be at least 3 chars");
        refused("Username", "da ve", "username must not contain spaces");
        // Puts back a valid username; otherwise the username error would still be the one alerted,
        // not the password error.
        type("Username", "dave");
        refused("Password", "pw", "password must be at least 3 chars");
        // Cancel drops the invalid edits, so nothing here reaches the saved settings.
        press("Cancel");
        menu("Settings/Network");
        refused("Port", "", "Bad port number");
        type("Port", "5222");
        refused("Keep-Alive", "", "Bad HeartBeat Interval");
        press("Cancel");
    }

    @Test
    public void c_autoConnectConnectsAtTheNextStart() throws Exception
    {
        menu("Settings/Misc");
        // Index 1 leaves auto connect off: after the restart below, no "Connecting" appears.
        choose("Auto Connect", 1);
        choose("Sound effects", 1);
        choose("Use XMPP Version 1", 1);
        press("Save");
        restart();
        // Gives any automatic connection two seconds to start before the console is checked.
        Thread.sleep(2000);
        assertTrue(console(), console().indexOf("Connecting") < 0);
        menu("Settings/Misc");
        assertEquals(1, selected("Auto Connect"));
        assertEquals(1, selected("Sound effects"));
        assertEquals(1, selected("Use XMPP Version 1"));
        // Index 0 turns auto connect on, so the following restart logs in by itself.
        choose("Auto Connect", 0);
        press("Save");
        restart();
        waitForConsole("Login success", 20);
    }

    @Test
    public void d_debugMaskLogsItsKindsAtOnce() throws Exception
    {
        tab(midlet.navigator.consoleChat);
        menu("Settings/Debug");
        // Index 0 turns a kind on: message sends ("sending [") are logged, while with Sockets at 1
        // "Trying to open socket" is not.
        choose("Messages", 0);
        choose("Sockets", 1);
        press("Save");
        menu("Go offline");
        // Only the console text after this point belongs to the new login.
        int from = console().length();
        menu("Go online");
        // Waits up to 200 × 100 ms, which is 20 seconds.
        for (int i = 0; i < 200 && console().indexOf("Login success", from) < 0; i++)
            Thread.sleep(100);
        String log = console().substring(from);
        assertTrue(log, log.indexOf("sending [") >= 0 && log.indexOf("Login success") >= 0);
        assertTrue(log, log.indexOf("Trying to open socket") < 0);
    }

    @Test
    public void e_networkSettingsAreSaved() throws Exception
    {
        tab(midlet.navigator.consoleChat);
        menu("Settings/Network");
        type("Hostname", "im.chatline.example");
        type("Port", "5223");
        choose("Use HTTP Proxy", 1);
        choose("Use HTTP Polling", 0);
        type("Proxy URL", "http://im.chatline.example/httpBind/");
        type("Keep-Alive", "300");
        press("Save");
        // Auto connect is still on from the misc test, so the restart connects straight to the
        // saved host and port and is refused there.
        restart();
        waitForConsole("Connecting to im.chatline.example", 10);
        waitForConsole("Connection refused", 10);
        menu("Settings/Network");
        assertTrue(screen(), screen().indexOf("Hostname: im.chatline.example\nPort: 5223\n") >= 0);
        assertTrue(screen(), screen().indexOf("Proxy URL: http://im.chatline.example/httpBind/\nKeep-Alive HeartBeat (secs): 300\n") >= 0);
        assertEquals(1, selected("Use HTTP Proxy"));
        assertEquals(0, selected("Use HTTP Polling"));
    }

    /** Saves the form with that value, sees the error alert, and is back on the form. */
    private static void refused(String field, String value, String error) throws Exception
    {
        // Kept so that, after the alert, the test can check it is back on the same form.
        Displayable form = current();
        type(field, value);
        press("Save");
        waitFor(error, 5);
        press("OK");
        waitForScreen(form, 5);
    }

    private static int selected(String label)
    {
        // Works only for labels whose item is a ChoiceGroup; it gives the index of the current
        // choice.
        return ((ChoiceGroup) item(label)).getSelectedIndex();
    }

    /** Ends the MIDlet and starts it again in this MicroEmulator, as a phone user does. */
    private static void restart() throws Exception
    {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(false);
        // Re-reads the instance because the emulator has started a new MIDlet; the old reference
        // belongs to the one that ended.
        midlet = SelvirenClient.getInstance();
        waitForScreen(midlet.navigator.consoleChat, 10);
    }
}
