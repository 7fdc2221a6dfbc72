package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Signup of a new selviren account from the welcome form's "No", by socket and by the HTTP binding. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignupTest extends Phone
{
    /**
     * Counts the registration requests (id 'reg1') the stub has received, under the lock of its
     * received list.
     */
    static int signups()
    {
        int n = 0;
        synchronized (server.received)
        {
            for (int i = 0; i < server.received.size(); i++)
                if (((String) server.received.get(i)).indexOf("id='reg1'") > 0)
                    n++;
        }
        return n;
    }

    @Test
    public void a_anonymousLoginSignupFormErrorsThenNewUserLogsIn() throws Exception
    {
        waitFor("Welcome", 60);
        choose("Are you a selviren member?", 1);
        press("Start");
        waitFor("Signup", 20);

        // empty fields are told by field, without asking the server
        press("Register");
        waitFor("username empty", 5);
        String s = screen();
        assertTrue(s, s.indexOf("password empty") > 0 && s.indexOf("mobile empty") > 0 && s.indexOf("Email invalid") > 0);
        assertTrue(signups() == 0);

        // the server's codes, each by its field
        type("Username", "alice");
        type("Password", "abc");
        type("Mobile", "07700900123");
        type("Email", "newbie@mail.example");
        press("Register");
        waitFor("username taken, please choose another", 10);
        s = screen();
        assertTrue(s, s.indexOf("password too short") > 0 && s.indexOf("UK number must start 44 but not 440") > 0);
        assertTrue(s, s.indexOf("Email invalid") < 0 && s.indexOf("username empty") < 0);

        // Only the fields the server refused are changed; the Email is kept.
        type("Username", "newbie");
        type("Password", "newbie1");
        type("Mobile", "447700900123");
        press("Register");
        waitForConsole("Registration success", 10);
        // reconnects as the new member
        waitForConsole("Login success", 20);
        LoginTest.waitOnline("newbie");
        // the service's answer puts "Validate phone..." at the console menu's top: wait for it before using the menu
        tab(midlet.navigator.consoleChat);
        press("Menu");
        waitFor("Validate phone...", 10);
        press("Cancel");
        // After signup the account holds the new name and is no longer marked NEW.
        assertTrue(midlet.settings.account.username.equals("newbie") && !midlet.settings.account.newAccount);
        synchronized (server)
        {
            assertTrue(server.account("newbie").mobile.equals("447700900123"));
        }
    }

    @Test
    public void b_signupFormOverTheHttpBinding() throws Exception
    {
        // sockets refused: the network test picks the HTTP binding
        ((java.net.ServerSocket) field(server, "testSocket")).close();
        LoginTest.goOffline();
        menu("Settings/Test connection");
        waitFor("Welcome", 60);
        // The fallback is saved in the settings as proxy on.
        assertTrue(midlet.settings.config.proxy);
        choose("Are you a selviren member?", 1);
        press("Start");
        // the restarted stream's features come in the binding's answer (xn0:features)
        waitFor("Signup", 30);
        assertTrue(console().indexOf("using proxy") > 0);
        press("Cancel");
        waitForConsole("Register Cancelled", 5);
    }
}
