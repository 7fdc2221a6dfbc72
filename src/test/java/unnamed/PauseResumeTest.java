package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Pause and resume, a message while paused wakes the MIDlet, Exit ends it. */
public class PauseResumeTest extends Phone
{
    @Test
    public void pauseResumeWakeupAndExit() throws Exception
    {
        firstStart("alice", "alice123");
        goOnline();
        LoginTest.waitOnline("alice");
        Displayable shown = midlet.navigator.locationChat;
        waitForScreen(shown, 5);
        // The host's access calls pauseApp and startApp as a device does.
        MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);

        // MicroEmulator keeps the screen on setCurrent(null): the phone's own screen stands in
        host.pauseApp();
        Form phone = new Form("Incoming call");
        Display.getDisplay(midlet).setCurrent(phone);
        waitForScreen(phone, 5);
        assertTrue(midlet.paused);
        host.startApp();
        waitForScreen(shown, 5);

        // a message while paused brings the MIDlet back with the Wakeup alert, then the chat
        host.pauseApp();
        // Lets the pause settle before the message comes.
        Thread.sleep(300);
        ProxyPollingTest.sendAs("bob", "bob123", "alice@im.chat.example", "are you there?").close();
        waitFor("New Chatline Message!", 10);
        // The message alone resumes the MIDlet; nothing here calls startApp.
        assertTrue(screen().startsWith("Wakeup") && !midlet.paused);
        ChatScreen chat = ProxyPollingTest.waitForChat("bob@im.chat.example", "are you there?", 5);
        waitForScreen(chat, 5);

        tab(midlet.navigator.consoleChat);
        menu("Exit selviren");
        // Exit logs out; waits up to 5 seconds.
        for (int i = 0; i < 50 && LoginTest.online("alice"); i++)
            Thread.sleep(100);
        assertTrue(!LoginTest.online("alice"));
        // The host no longer runs this MIDlet.
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
