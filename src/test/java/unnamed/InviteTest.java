/*
 * Logs a fresh account in, validates its phone through the console menu and sends invites,
 * checking the alert that each server reply produces. Both tests share the phone and server in
 * name order, so b_ relies on a_ having validated the account and invited the number that b_
 * reuses. Each helper opens a menu item, fills its one field and waits for the alert to time out
 * back to the console.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.StubServer.Account;

/** Phone validation with the SMS code, then invites by phone and email (b_ follows a_). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InviteTest extends Phone
{
    private static String menuItems() throws Exception
    {
        press("Menu");
        // The drawn strings come back as a Vector whose toString joins them with ", ", so a number
        // drawn just before its label reads as "1, Validate phone...".
        String items = onEventThread(() -> new Reader(new StringBuffer()).paint(midlet.navigator.consoleChat)).toString();
        press("Cancel");
        return items;
    }

    /** The alert, left to time out (the host's timer closes whatever alert is showing then). */
    private static void told(String text) throws Exception
    {
        waitFor(text, 5);
        waitForScreen(midlet.navigator.consoleChat, 5);
    }

    private static void validate(String code, String told) throws Exception
    {
        menu("Validate phone...");
        type("Code", code);
        press("Ok");
        told(told);
    }

    private static void invite(String item, String value, String told) throws Exception
    {
        menu("Invite/Send " + item + " invite...");
        // The phone invite's field is labelled Phone and the email invite's field Email.
        type(item.equals("IM") ? "Phone" : "Email", value);
        press("Send");
        told(told);
    }

    @Test
    public void a_validateThenInviteByPhoneAndEmail() throws Exception
    {
        firstStart("dave", "dave123");
        goOnline();
        waitForScreen(midlet.navigator.locationChat, 5);
        tab(midlet.navigator.consoleChat);
        // the service's conset reply (validate='true') puts the item first
        for (int i = 0; menuItems().indexOf("1, Validate phone...") < 0; i++)
        {
            // Reopens the menu up to 50 times, 100 ms apart, until the validate item is drawn as
            // number 1.
            assertTrue(i < 50);
            Thread.sleep(100);
        }

        validate("1234", "Validation failed. Please try again.");
        validate(server.validationCode("dave"), "Your phone has been validated! You can now invite friends");
        assertTrue(server.account("dave").validated);
        // Once the phone is validated, the item is no longer drawn.
        assertTrue(menuItems().indexOf("Validate phone...") < 0);

        invite("IM", "+44 7700 900999", "Your invite has been sent");
        // The stub records the number as digits only, with the plus sign and spaces gone.
        assertTrue(server.outbox.toString(),
            server.outbox.contains("sms 447700900999 dave invites you to selviren: http://www.talkmesh.example/"));
        invite("email", "alice@mail.example",
            "Invite success: this person is already a member of selviren, so you have been made friends");
        synchronized (server)
        {
            assertTrue(server.account("dave").roster.get("alice@im.chat.example").subscription().equals("both"));
        }
    }

    @Test
    public void b_everyInviteResultCodeIsTold() throws Exception
    {
        Account dave = server.account("dave");

        synchronized (server)
        {
            server.invites.put("phone:447700900888", "bob@im.chat.example");
            server.account("erin").blocked.add("dave@im.chat.example");
        }
        invite("IM", "12345", "Invite failed: invalid phone number");
        // This is the number a_ already invited, so the invite is a repeat.
        invite("IM", "+44 7700 900999", "Invite failed: You have already sent an invite to this person");
        invite("IM", "447700900888",
            "Invite failed: Someone else has invited this person already. New invite not sent");
        invite("IM", "447700900004", "Invite failed: can't invite yourself!");
        invite("email", "nobody", "Invite failed: invalid email address");
        invite("email", "erin@mail.example",
            "Invite failed: this person is already a selviren member but they have blocked you");
        synchronized (server)
        {
            // Five pending invites of each kind from this account, added by hand, make the next
            // phone and email invites fail as too many.
            for (int i = 0; i < 5; i++)
            {
                server.invites.put("phone:44770090010" + i, dave.jid());
                server.invites.put("email:friend" + i + "@mail.example", dave.jid());
            }
        }
        invite("IM", "447700900200", "Invite failed: You have too many pending invites");
        invite("email", "other@mail.example", "Invite failed: you have too many pending email invites");
        synchronized (server)
        {
            // Only the server-side flag is cleared, and that alone is expected to make the next
            // invite refused.
            dave.validated = false;
        }
        invite("IM", "447700900201", "Invite failed: Please validate your phone first");
    }
}
