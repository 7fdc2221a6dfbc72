/*
 * Base for chat screens. It builds a display title from a jid, owns two timers and handles
 * left/right navigation. While the screen is shown, a repaint timer redraws the status bar every
 * 750 ms. A subclass can start an update timer that calls onUpdate every 500 ms, and hideNotify
 * stops both timers. The static table of pending request keys is shared by every canvas.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends Canvas implements CommandListener
{
    public int kind;
    public String title;

    public ChatManager navigator;

    public Jid jid;

    public boolean onlineMode = false;

    public boolean active;

    public Command menuCommand;
    public Command selectCommand;

    public Command cancelCommand;

    /**
     * Only the keys matter; each value is an empty string. All access goes through a lock on the
     * table itself.
     */
    private static Hashtable pendingRequests = new Hashtable();

    /**
     * Null while stopped. A cancelled java.util.Timer cannot be scheduled again, so each start
     * creates a new one.
     */
    private Timer repaintTimer = null;

    private Timer updateTimer = null;

    public BaseCanvas (ChatManager navigator, int kind, String title)
    {
        this.selectCommand = new Command ("Select", Command.OK, 1);
        this.cancelCommand = new Command ("Cancel", Command.CANCEL, 2);

        this.menuCommand = new Command ("Menu", Command.OK, 1);

        this.navigator = navigator;
        this.kind = kind;

        // The title passed in is parsed as a jid, and the shown title is derived from it.
        this.jid = new Jid (title);
        this.title = computeTitle();

        this.active = false;
    }

    private String computeTitle()
    {
        // For jids outside im.chat.example the full unescaped bare jid is shown; for selviren users
        // just the node name.
        if (!this.jid.domain.endsWith ("im.chat.example"))
            return this.jid.getUnescapedBareJid();

        return this.jid.getNode();
    }

    public final void activate()
    {
        this.active = true;
    }

    public final void deactivate()
    {
        this.active = false;
    }

    /**
     * Registering the same key twice still leaves one entry, so a single unregister clears it.
     */
    public static void register (String key)
    {
        synchronized (pendingRequests)
        {
            pendingRequests.put (key, "");
        }
    }

    public static void unregister (String key)
    {
        synchronized (pendingRequests)
        {
            pendingRequests.remove (key);
        }
    }

    public static boolean hasPendingRequests()
    {
        synchronized (pendingRequests)
        {
            return pendingRequests.size() > 0;
        }
    }

    /**
     * Only the bar repaint starts on show. Update ticks start only when a subclass calls
     * startUpdates.
     */
    public void showNotify()
    {
        startRepaint();
    }

    public void hideNotify()
    {
        stopRepaint();
        stopUpdates();
    }

    private synchronized void stopRepaint()
    {
        if (this.repaintTimer != null)
        {
            this.repaintTimer.cancel();
            this.repaintTimer = null;
        }
    }

    public final synchronized void startRepaint()
    {
        if (this.repaintTimer == null)
        {
            this.repaintTimer = new Timer();

            // Repaints only the strip at the top that is barHeight tall, at once and then every
            // 750 ms.
            repaintTimer.schedule (new TimerTask()
            {
                public final void run()
                {
                    repaint (0, 0, getWidth(), ChatManager.barHeight());
                }
            }, 0, 750);
        }
    }

    public final synchronized void stopUpdates()
    {
        if (this.updateTimer != null)
        {
            this.updateTimer.cancel();
            this.updateTimer = null;
        }
    }

    public final synchronized void startUpdates()
    {
        if (this.updateTimer == null)
        {
            this.updateTimer = new Timer();

            // The first tick comes after 500 ms, then every 500 ms. onUpdate runs on the Timer
            // thread, not the UI event thread.
            updateTimer.schedule (new TimerTask()
            {
                public final void run()
                {
                    onUpdate();
                }
            }, 500, 500);
        }
    }

    public abstract void onUpdate();

    public final String getDisplayName()
    {
        return this.jid.getBareJid();
    }

    /**
     * Key 4 or game LEFT selects the previous screen, and key 6 or game RIGHT the next; both
     * return at once. Pound forces a repaint, and any other key is ignored here.
     */
    public void keyPressed (int keyCode)
    {
        if ((keyCode == Canvas.KEY_NUM4) || (getGameAction (keyCode) == Canvas.LEFT))
        {
            this.navigator.selectPrevious();

            return;
        }
        else if ((keyCode == Canvas.KEY_NUM6) || (getGameAction (keyCode) == Canvas.RIGHT))
        {
            this.navigator.selectNext();
            return;
        }

        switch (keyCode)
        {
            case Canvas.KEY_POUND:
                this.repaint();

                break;
        }
    }

    public void keyReleased (int keyCode)
    {
    }

    /**
     * Clears the whole canvas to white and draws the shared bar. Subclasses can paint their
     * content after calling this.
     */
    public void paint (Graphics g)
    {
        g.setColor (0xffffff);
        g.fillRect (0, 0, this.getWidth(), this.getHeight());

        this.navigator.paintBar (g, getWidth());
    }

    // COMMAND LISTENER

    public abstract void commandAction (Command cmd, Displayable d);
}
