/*
 * Registers a new account in-band on a host other than the default one. The NEW flag makes the
 * first login create the account on the stub server before logging in. The flag is still set at
 * the next login, so that login tries to register again and fails because the name is now taken.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In-band registration of a NEW account on a host other than selviren's. */
public class RegistrationTest extends Phone
{
    @Test
    public void newAccountRegistersAndLogsInThenATakenNameIsRefused() throws Exception
    {
        waitFor("Welcome", 60);
        choose("Are you a selviren member?", 0);
        press("Start");
        waitFor("Account", 10);
        type("Username", "Newbie");
        type("Password", "newbie1");
        // Marks the account NEW, so going online registers it before logging in.
        choose("Is this a NEW account?", 0);
        press("Save");
        menu("Settings/Network");
        type("Hostname", "im.chatline.example");
        press("Save");

        LoginTest.goOnlineUntil("Login success");
        assertTrue(console().indexOf("Registration success") > 0);
        synchronized (server)
        {
            // The typed "Newbie" is stored under a lower-case key, with the password as typed.
            assertTrue(server.accounts.get("newbie@im.chatline.example").password.equals("newbie1"));
        }
        LoginTest.waitOnline("newbie");
        LoginTest.goOffline();

        // the account is still marked NEW: the name is taken now
        LoginTest.goOnlineUntil("Please choose a different username");
        assertTrue(!LoginTest.online("newbie"));
        assertTrue(LoginTest.consoleMenu().indexOf("Go online") > 0);
    }
}
