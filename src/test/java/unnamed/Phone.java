/*
 * Boots the stub server and then the MIDlet in headless MicroEmulator once per test class, and
 * gives every test its means of driving the phone. Reading goes through paintedScreen and Reader,
 * which replay a canvas's paint into a Graphics that only records strings, or walk a form, alert
 * or list; console and messages read chat items by reflection. Input goes through press, key,
 * menu, type and choose, each run as a job on the display's event thread by onEventThread and
 * waited for, so the MIDlet receives it as it would a user's. The static server, midlet and shown
 * fields hold the state the helpers share.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import net.selviren.client.SelvirenClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import stub.StubServer;

/**
 * The phone the job tests hold: the stub server and the MIDlet in headless MicroEmulator, one of
 * each per test class (surefire gives every class its own JVM). It reads the screen as painted and
 * presses commands and keys on it, on the host's event thread as the host does for a user.
 */
public abstract class Phone
{
    /**
     * Started by boot and stopped by halt; the tests lock it while they change its data.
     */
    protected static StubServer server;

    /**
     * Null until boot sees both the instance and its navigator.
     */
    protected static SelvirenClient midlet;

    /** What MicroEmulator was asked to show the user, the URLs platformRequest hands to the device among it. */
    protected static final Vector shown = new Vector();

    @BeforeClass
    public static void boot() throws Exception
    {
        server = StubServer.start();
        // Records the text of every message shown, whatever its level; handedToDevice searches
        // these texts.
        Message.addListener(new MessageListener()
        {
            public void showMessage(int level, String title, String text, Throwable t)
            {
                shown.addElement(text);
            }
        });
        // With the system class loader, the emulator runs the same SelvirenClient class these
        // tests reference, so getInstance below returns the running instance.
        Headless.main(new String[] {"--appclassloader", "system", "net.selviren.client.SelvirenClient",
            "--propertiesjad", "src/main/jad/selviren.jad"});
        long end = System.currentTimeMillis() + 20000;
        // Headless.main returns before the MIDlet is ready, so this polls every 50 ms, for up to
        // 20 s, until both the instance and its navigator exist.
        while ((midlet = SelvirenClient.getInstance()) == null || midlet.navigator == null)
        {
            if (System.currentTimeMillis() > end)
                fail("the MIDlet did not start");
            Thread.sleep(50);
        }
    }

    @AfterClass
    public static void halt()
    {
        server.stop();
    }

    /** First start through the network test and the welcome form, as a new user does. */
    protected static void firstStart(String user, String password) throws Exception
    {
        waitFor("Welcome", 60);
        // Choice 0, yes, leads to the Account form instead of signup.
        choose("Are you a selviren member?", 0);
        press("Start");
        waitFor("Account", 10);
        type("Username", user);
        type("Password", password);
        press("Save");
        waitForScreen(midlet.navigator.consoleChat, 10);
    }

    /** Logs in from the console as "Go online" does and waits for the Location and Contacts tabs. */
    protected static void goOnline() throws Exception
    {
        menu("Go online");
        waitForConsole("Login success", 20);
        // Waits up to ten seconds for three tabs; there is no failure here, since callers go on to
        // wait for their own screen.
        for (int i = 0; i < 100 && ((Vector) field(midlet.navigator, "items")).size() < 3; i++)
            Thread.sleep(100);
    }

    /** Moves through the tabs with the 6 key until that screen shows. */
    protected static void tab(Displayable d) throws Exception
    {
        // At most ten presses; if the screen still isn't up, waitForScreen fails after two
        // seconds.
        for (int i = 0; i < 10 && current() != d; i++)
            key(Canvas.KEY_NUM6);
        waitForScreen(d, 2);
    }

    protected static Displayable current()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Runs that on the host's event thread (Display.callSerially) and waits till it has run. */
    protected static Object onEventThread(Callable job) throws Exception
    {
        return onEventThread(Display.getDisplay(midlet), job);
    }

    /**
     * Runs that on the event thread of that display and waits till it has run, or till the MIDlet
     * has ended: the host then drops the ended MIDlet's events, that one among them.
     */
    private static Object onEventThread(Display display, Callable job) throws Exception
    {
        // FutureTask is a Runnable, so callSerially can queue it, and it keeps the job's result or
        // exception for get.
        FutureTask task = new FutureTask(job);
        display.callSerially(task);
        // Polls every 10 ms for up to 30 s; a missing MIDlet context means the job will never run,
        // so null is returned.
        for (int i = 0; i < 3000 && !task.isDone(); i++)
        {
            if (MIDletBridge.getMIDletContext(midlet) == null)
                return null;
            Thread.sleep(10);
        }
        try
        {
            // With a zero timeout, a job still unfinished after 30 s makes get throw
            // TimeoutException.
            return task.get(0, TimeUnit.SECONDS);
        }
        catch (ExecutionException e)
        {
            // The job's own failure surfaces unwrapped: an assertion error as itself, and a
            // checked cause as an Exception.
            if (e.getCause() instanceof Error)
                throw (Error) e.getCause();
            throw (Exception) e.getCause();
        }
    }

    /** Everything the current screen shows: a canvas as painted, a form's items, an alert, a list. */
    protected static String screen()
    {
        try
        {
            // The screen is read on the event thread, so it is not read while the MIDlet is
            // changing it.
            return (String) onEventThread(() -> paintedScreen());
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // Checked exceptions are wrapped so that screen() needs no throws clause and fits
            // inside assertion messages.
            throw new RuntimeException(e);
        }
    }

    private static String paintedScreen()
    {
        Displayable d = current();
        StringBuffer text = new StringBuffer();
        if (d == null)
            return "";
        if (d.getTitle() != null)
            text.append(d.getTitle()).append('\n');
        if (d instanceof Canvas)
        {
            Reader g = new Reader(text);
            try
            {
                // Canvas.paint is protected, so it is looked up along the class chain and made
                // accessible.
                Method paint = find(d.getClass(), "paint", new Class[] {Graphics.class});
                paint.invoke(d, new Object[] {g});
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
        else if (d instanceof Form)
        {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++)
            {
                Item item = f.get(i);
                if (item.getLabel() != null)
                    text.append(item.getLabel()).append(": ");
                // A ChoiceGroup lists every option followed by " / ", selected or not: options Yes
                // and No give "Yes / No / ".
                if (item instanceof StringItem)
                    text.append(((StringItem) item).getText());
                else if (item instanceof TextField)
                    text.append(((TextField) item).getString());
                else if (item instanceof ChoiceGroup)
                    for (int c = 0; c < ((ChoiceGroup) item).size(); c++)
                        text.append(((ChoiceGroup) item).getString(c)).append(" / ");
                text.append('\n');
            }
        }
        else if (d instanceof Alert)
            text.append(((Alert) d).getString());
        else if (d instanceof List)
            for (int i = 0; i < ((List) d).size(); i++)
                text.append(((List) d).getString(i)).append('\n');
        return text.toString();
    }

    /** Every message the console holds, scrolled out of view or not. */
    protected static String console()
    {
        // The chat's item list is read directly, so lines scrolled off the painted area are
        // included.
        return messages(midlet.navigator.consoleChat);
    }

    protected static String messages(ChatScreen chat)
    {
        StringBuffer text = new StringBuffer();
        Vector items = (Vector) field(field(chat, "messageList"), "items");
        for (int i = 0; i < items.size(); i++)
        {
            Object item = items.elementAt(i);
            // Only ChatMessage items count, each as sender > body on a line of its own.
            if (item instanceof ChatMessage)
                text.append(field(item, "sender")).append(" > ").append(field(item, "body")).append('\n');
        }
        return text.toString();
    }

    protected static void waitFor(String text, int seconds) throws Exception
    {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The screen is re-read every 100 ms; a timeout fails with both the screen and the console
        // in the message.
        while (screen().indexOf(text) < 0)
        {
            if (System.currentTimeMillis() > end)
                fail("\"" + text + "\" not on screen:\n" + screen() + "\nconsole:\n" + console());
            Thread.sleep(100);
        }
    }

    protected static void handedToDevice(String url) throws Exception
    {
        // A shown message must equal this prefix plus the URL exactly, so a URL with anything
        // added does not pass.
        String request = "MIDlet requests that the device handle the following URL: " + url;
        for (int i = 0; i < 50 && !shown.contains(request); i++)
            Thread.sleep(100);
        assertTrue(url + " not handed to the device: " + shown, shown.contains(request));
    }

    protected static void waitForScreen(Displayable d, int seconds) throws Exception
    {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Identity comparison: this very Displayable must be current.
        while (current() != d)
        {
            if (System.currentTimeMillis() > end)
                fail("not shown: " + d + "; the screen shows:\n" + screen());
            Thread.sleep(100);
        }
    }

    protected static void waitForConsole(String text, int seconds) throws Exception
    {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (console().indexOf(text) < 0)
        {
            if (System.currentTimeMillis() > end)
                fail("\"" + text + "\" not in the console:\n" + console());
            Thread.sleep(100);
        }
    }

    /** Presses the command of that label on the current screen. */
    protected static void press(String label) throws Exception
    {
        Displayable d = current();
        // MIDP's Displayable has no public getCommands, so it is found by reflection and called
        // with access forced.
        Vector commands = (Vector) find(Displayable.class, "getCommands", new Class[0]).invoke(d, new Object[0]);
        for (int i = 0; i < commands.size(); i++)
        {
            Command c = (Command) commands.elementAt(i);
            // The first command with exactly that label is pressed; any later command with the
            // same label is never reached.
            if (c.getLabel().equals(label))
            {
                onEventThread(() -> {
                    // Delivered through the host's display access, as the host delivers a command.
                    MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, d);
                    return null;
                });
                // The 200 ms pause gives the handler time to change screens before the next step
                // reads one.
                Thread.sleep(200);
                return;
            }
        }
        fail("no command " + label + " on " + screen());
    }

    /** Presses that key and releases it, unless the press has ended the MIDlet (Exit). */
    protected static void key(int keyCode) throws Exception
    {
        Display display = Display.getDisplay(midlet);
        onEventThread(display, () -> {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
            return null;
        });
        // the host queued the press: this next run comes after it is handled
        onEventThread(display, () -> {
            if (MIDletBridge.getMIDletContext(midlet) != null)
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
            return null;
        });
        // Each key is followed by 150 ms for the MIDlet to react.
        Thread.sleep(150);
    }

    protected static void gameKey(int gameAction) throws Exception
    {
        // Valid only while a Canvas is current; it maps the game action to that canvas's key code.
        key(((Canvas) current()).getKeyCode(gameAction));
    }

    /**
     * Opens the canvas's Menu and picks the item of that label by its number key, reading the
     * numbers off the painted menu; a submenu on the way is given as "Parent/Item".
     */
    protected static void menu(String path) throws Exception
    {
        press("Menu");
        String[] steps = StringUtil.split(path, "/");
        // Each step repaints the current canvas, which is the menu or the submenu the previous key
        // opened, and reads its numbers from it.
        for (int s = 0; s < steps.length; s++)
        {
            Vector drawn = (Vector) onEventThread(() -> new Reader(new StringBuffer()).paint((Canvas) current()));
            // The label's last drawn occurrence is used, and the string before it must be its
            // number; at > 0 also rules out a label drawn first. E.g. drawn ["1", "Go online",
            // "2", "Settings"] for Settings gives at 3, element 2 is "2", and the 2 key is
            // pressed.
            int at = drawn.lastIndexOf(steps[s]);
            assertTrue("no menu item " + steps[s] + " in " + drawn, at > 0);
            // KEY_NUM0 plus the digit works because MIDP's number key codes run consecutively from
            // 0 to 9; a non-numeric string before the label makes parseInt throw.
            key(Canvas.KEY_NUM0 + Integer.parseInt((String) drawn.elementAt(at - 1)));
        }
    }

    protected static Item item(String label)
    {
        // A Form must be current; the first item whose label starts with the text is taken, so a
        // prefix of a longer label matches.
        Form f = (Form) current();
        for (int i = 0; i < f.size(); i++)
            if (f.get(i).getLabel() != null && f.get(i).getLabel().startsWith(label))
                return f.get(i);
        fail("no field " + label + " on " + screen());
        return null;
    }

    protected static void type(String label, String value) throws Exception
    {
        TextField field = (TextField) item(label);
        onEventThread(() -> {
            field.setString(value);
            return null;
        });
    }

    protected static void choose(String label, int index) throws Exception
    {
        ChoiceGroup choice = (ChoiceGroup) item(label);
        onEventThread(() -> {
            // On an exclusive group, selecting one index clears the rest.
            choice.setSelectedIndex(index, true);
            return null;
        });
    }

    protected static Object field(Object o, String name)
    {
        // Walks up from the object's own class, so private fields of superclasses are found; the
        // nearest declaration of a name wins.
        for (Class c = o.getClass(); c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            }
            catch (NoSuchFieldException e)
            {
            }
            catch (IllegalAccessException e)
            {
                throw new RuntimeException(e);
            }
        }
        // Thrown unchecked, so tests can read fields without declaring an exception.
        throw new RuntimeException("no field " + name);
    }

    private static Method find(Class c, String name, Class[] args) throws NoSuchMethodException
    {
        // The same walk for methods, matching the parameter types exactly.
        for (; c != null; c = c.getSuperclass())
        {
            try
            {
                Method m = c.getDeclaredMethod(name, args);
                m.setAccessible(true);
                return m;
            }
            catch (NoSuchMethodException e)
            {
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A Graphics that keeps the strings drawn on it, in order, and draws nothing. */
    static final class Reader extends Graphics
    {
        /**
         * The caller's buffer: each drawn string is appended to it with a newline.
         */
        private final StringBuffer text;
        /**
         * The strings in draw order, returned by paint; menu() finds labels and their numbers in
         * it.
         */
        private final Vector drawn = new Vector();
        /**
         * Kept so a canvas that reads the font back during paint gets a real one; setFont(null)
         * restores the default, as MIDP specifies.
         */
        private Font font = Font.getDefaultFont();
        private int color;

        Reader(StringBuffer text)
        {
            this.text = text;
        }

        Vector paint(Canvas canvas) throws Exception
        {
            // Runs the canvas's protected paint with this Reader as its Graphics.
            find(canvas.getClass(), "paint", new Class[] {Graphics.class}).invoke(canvas, new Object[] {this});
            return drawn;
        }

        public void drawString(String s, int x, int y, int anchor)
        {
            drawn.addElement(s);
            text.append(s).append('\n');
        }

        public void drawSubstring(String s, int offset, int len, int x, int y, int anchor)
        {
            // The substring and char variants all go through drawString, so they are recorded the
            // same way.
            drawString(s.substring(offset, offset + len), x, y, anchor);
        }

        public void drawChar(char c, int x, int y, int anchor)
        {
            drawString(String.valueOf(c), x, y, anchor);
        }

        public void drawChars(char[] c, int offset, int len, int x, int y, int anchor)
        {
            drawString(new String(c, offset, len), x, y, anchor);
        }

        /**
         * The clip is a 1000-pixel square from the origin, so a canvas that checks the clip still
         * draws its text.
         */
        public int getClipX() { return 0; }
        public int getClipY() { return 0; }
        public int getClipWidth() { return 1000; }
        public int getClipHeight() { return 1000; }
        public int getColor() { return color; }
        public void setColor(int rgb) { color = rgb; }
        public int getDisplayColor(int rgb) { return rgb; }
        public Font getFont() { return font; }
        public void setFont(Font f) { font = f == null ? Font.getDefaultFont() : f; }
        /**
         * Shapes, images and clipping do nothing; only text is read.
         */
        public void clipRect(int x, int y, int w, int h) { }
        public void setClip(int x, int y, int w, int h) { }
        public void copyArea(int a, int b, int c, int d, int e, int f, int g) { }
        public void drawArc(int x, int y, int w, int h, int s, int a) { }
        public void fillArc(int x, int y, int w, int h, int s, int a) { }
        public void drawImage(Image img, int x, int y, int anchor) { }
        public void drawRegion(Image i, int a, int b, int c, int d, int e, int f, int g, int h) { }
        public void drawRGB(int[] rgb, int o, int s, int x, int y, int w, int h, boolean a) { }
        public void drawLine(int a, int b, int c, int d) { }
        public void drawRect(int x, int y, int w, int h) { }
        public void fillRect(int x, int y, int w, int h) { }
        public void drawRoundRect(int x, int y, int w, int h, int a, int b) { }
        public void fillRoundRect(int x, int y, int w, int h, int a, int b) { }
        public void fillTriangle(int a, int b, int c, int d, int e, int f) { }
    }
}
