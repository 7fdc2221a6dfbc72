/*
 * Runs the client as a MIDlet. The constructor records the one instance that other classes reach
 * through getInstance. startApp loads settings, sets the log mask, and builds the ChatManager and
 * network test. On a first run it starts the network test; otherwise it shows the console and may
 * go online at once. The welcome and upgrade forms both use the startCommand field and
 * screenState, and commandAction reads them to decide what to do. connect, disconnect, isBlocked
 * and requireSession are synchronized on the MIDlet, so they never see connectThread
 * half-replaced.
 */
package net.selviren.client;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AlertCanvas;
import unnamed.ChatException;
import unnamed.ChatManager;
import unnamed.ConnectThread;
import unnamed.XmppSession;
import unnamed.Jid;
import unnamed.NetworkTestController;
import unnamed.SettingsScreen;

public class SelvirenClient extends MIDlet implements CommandListener
{
    /**
     * Set by the constructor, so getInstance and exitApp return null until the MIDlet has been
     * constructed.
     */
    private static SelvirenClient instance = null;
    /**
     * Tells commandAction which form is showing: 1 for the welcome form, 2 for the upgrade notice,
     * 0 for neither. It goes back to 0 after every command.
     */
    private int screenState = 0;
    private Display display;

    public SettingsScreen settings;

    private boolean started;
    public boolean paused;
    public ChatManager navigator;

    public ConnectThread connectThread;
    private ChoiceGroup choices;

    private Command startCommand, cancelCommand;

    private String upgradeUrl = "";

    public AlertCanvas alerts;

    /**
     * A bitmask of log categories. With mask 8, category 8 is shown and category 4 is dropped.
     */
    private static int logMask = 0;

    private NetworkTestController networkTest;

    public static void setLogMask (int mask)
    {
        logMask = mask;
    }

    /**
     * Writes to the console chat through navigator. navigator is only created in startApp, so this
     * needs startApp to have run first.
     */
    public final void log (String s, int category)
    {
        if ((category & logMask) > 0)
        {
            navigator.consoleChat.addRemoteMessage (s);
        }
    }

    /**
     * Only the settings screen and the alert canvas are built here. The ChatManager waits until
     * startApp has loaded the settings.
     */
    public SelvirenClient()
    {
        this.display = Display.getDisplay (this);

        this.settings = new SettingsScreen (display, this);

        this.started = false;
        this.paused = false;

        instance = this;

        this.alerts = new AlertCanvas (display);
    }

    public static SelvirenClient getInstance()
    {
        return instance;
    }

    public final void showMainScreen()
    {
        navigator.switchTo (navigator.consoleChat);
    }

    /**
     * The started flag tells the first start apart from a resume after pauseApp. A call that is
     * neither a first start nor a paused resume does nothing.
     */
    public void startApp()
    {
        if (!this.started)
        {
            this.started = true;

            // Load our settings.
            this.settings.load();

            // Set up our log mask appropriately.
            setLogMask (this.settings.config.logMask);

            // Built after settings.load, so ChatManager is given the loaded values.
            this.navigator = new ChatManager (this.settings, this.display);

            this.networkTest = new NetworkTestController (this.display, this.settings, this.navigator);

            if (this.settings.firstRun)
            {
                // First run: test the network, then the welcome form.
                startNetworkTest();
            }
            else
            {
                // Settings were found: show the console screen.
                navigator.switchTo (navigator.consoleChat);

                // With auto-login on, the console connects as "Go online" does.
                if (this.settings.config.autoConnect)
                {
                    navigator.consoleChat.goOnline();
                }
            }
        }
        else if (this.paused)
        {
            this.paused = false;
            // pauseApp cleared the display, so the screen that was current is shown again.
            navigator.switchTo (navigator.getCurrent());
        }
    }

    /**
     * On a first run it builds a Yes/No form whose Start command is handled by commandAction case
     * 1. Otherwise it goes straight to the console.
     */
    public final void showWelcome()
    {
        if (this.settings.firstRun)
        {
            this.screenState = 1;
            // Index 0 is "Yes", which commandAction treats as an existing member. Any other index
            // counts as "No".
            this.choices = new ChoiceGroup ("Are you a selviren member?", Choice.EXCLUSIVE,
                        new String [] { "Yes", "No" },
                                      null);

            Form form = new Form ("Welcome");
            form.append (this.choices);
            form.append ("If you are not a selviren member. We will attempt to connect to the selviren server to allow you to create an account. If this fails please check the connection settings and try again.");

            this.startCommand = new Command ("Start", Command.OK, 1);
            form.addCommand (this.startCommand);
            form.setCommandListener (this);

            display.setCurrent (form);
        }
        else
            this.navigator.switchTo (this.navigator.consoleChat);
    }

    public final void startNetworkTest()
    {
        this.networkTest.start();
    }

    /**
     * platformRequest returns true when the platform needs the MIDlet to exit before it handles
     * the URL, so the app exits then. False means the request is handled while the app keeps
     * running. If the URL cannot be handled, the app returns to the console and shows an alert
     * that stays until dismissed.
     */
    public final void openLink (String url)
    {
        try
        {
            if (!platformRequest (url))
                return;

            exitApp();
        }
        catch (ConnectionNotFoundException e)
        {
            navigator.switchTo (navigator.consoleChat);

            String msg = new StringBuffer ("Couldn't go to ").append (url).toString();

            Alert alert = new Alert ("IM", msg, null, AlertType.INFO);
            alert.setTimeout (Alert.FOREVER);

            getInstance().alerts.showAlert (alert);
        }
    }

    /**
     * Same steps as openLink, but for the URL stored by checkVersion, and without switching
     * screens on failure. commandAction has already switched to the console.
     */
    private void openUpgradeLink()
    {
        try
        {
            if (!platformRequest (upgradeUrl))
                return;

            exitApp();
        }
        catch (ConnectionNotFoundException e)
        {
            String msg = new StringBuffer ("Couldn't go to ").append (this.upgradeUrl).append (". Please try again later").toString();

            Alert alert = new Alert ("IM", msg, null, AlertType.INFO);
            alert.setTimeout (Alert.FOREVER);

            getInstance().alerts.showAlert (alert);
        }
    }

    /**
     * Compares the MIDlet-Version property with upgradeVersion as plain strings, so any difference
     * prompts. Installed "1.3" with "1.2" offered prompts as well. Nothing happens if either value
     * is null.
     */
    public final void checkVersion (String upgradeVersion, String upgradeUrl)
    {
        String myVersion = getAppProperty ("MIDlet-Version");

        if (upgradeVersion != null && myVersion != null)
        {
            if (!myVersion.equals (upgradeVersion))
            {
                // New version is available, so notify the user.
                this.upgradeUrl = upgradeUrl;

                this.screenState = 2;

                Form form = new Form ("Welcome");
                form.append (new StringBuffer ("There is a new version of the selviren client available at ").append (upgradeUrl).append ("\n").toString());
                form.append ("Choose \"Upgrade\" to attempt to auto-upgrade now or \"cancel\" to do it yourself later.");

                // This replaces any earlier startCommand. commandAction compares commands by
                // identity, so only this instance counts as Upgrade from now on.
                this.startCommand = new Command ("Upgrade", Command.OK, 1);
                // commandAction sends anything other than startCommand to the console.
                this.cancelCommand = new Command ("Cancel", Command.CANCEL, 1);

                form.addCommand (this.startCommand);
                form.addCommand (this.cancelCommand);
                form.setCommandListener (this);

                this.navigator.show (form);
            }
        }
    }

    /**
     * The display is cleared and paused is set, so the next startApp knows to restore the current
     * screen.
     */
    public void pauseApp()
    {
        this.display.setCurrent (null);

        this.paused = true;
    }

    public final void resume()
    {
        this.paused = false;
    }

    /**
     * Shuts down the connection thread only if it reports being connected.
     */
    public void destroyApp (boolean unconditional) throws MIDletStateChangeException
    {
        if ((this.connectThread != null) && this.connectThread.isConnected())
            this.connectThread.shutdown();
    }

    public final boolean isOnDefaultServer()
    {
        // True once a connection to the default server is started, whether or not its session is
        // up yet.
        if ((this.connectThread != null) && this.connectThread.usingDefaultServer)
            return true;

        return false;
    }

    /**
     * Returns false when there is no connection thread or no session yet.
     */
    public final synchronized boolean isBlocked (Jid jid)
    {
        XmppSession session = null;

        if (this.connectThread != null)
            session = this.connectThread.xmppSession;

        if (session != null)
        {
            return session.isBlocked (jid);
        }

        return false;
    }

    /**
     * Throws ChatException when there is no connection thread or it has no session yet. Callers
     * get a usable session or an exception, never null.
     */
    public final synchronized XmppSession requireSession() throws ChatException
    {
        XmppSession session = null;

        if (this.connectThread != null)
            session = this.connectThread.xmppSession;

        if (session != null)
            return session;

        throw new ChatException();
    }

    /**
     * Nulling the field makes isOnDefaultServer, isBlocked and requireSession report no connection
     * from now on.
     */
    public final synchronized void disconnect()
    {
        if (this.connectThread != null)
        {
            this.connectThread.shutdown();

            this.connectThread = null;
        }
    }

    /**
     * Goes ahead when the account is complete or entirely empty. A partly filled account gets a
     * two-second error alert and false. True means the connect thread was started, not that the
     * connection is up.
     */
    public final synchronized boolean connect()
    {
        if ((this.settings.account.isComplete()) || settings.account.isEmpty())
        {
            // ChatMessage compares senders with this value to colour the user's own messages.
            this.navigator.account = this.settings.account.username;

            this.navigator.switchTo (this.navigator.consoleChat);

            this.connectThread = new ConnectThread (this.settings, this.navigator);
            this.connectThread.start();

            System.gc();

            return true;
        }

        Alert alert = new Alert ("Error", "Empty username/password or hostname. Please edit them.", null, AlertType.INFO);
        alert.setTimeout (2000);

        this.display.setCurrent (alert);

        return false;
    }

    /**
     * Static, so it works through the saved instance. If destroyApp throws, the exception is
     * swallowed and notifyDestroyed is not reached.
     */
    public static void exitApp()
    {
        try
        {
            instance.destroyApp (false);
            instance.notifyDestroyed();
        }
        catch (MIDletStateChangeException e)
        {
            // ignore
        }
    }

    public final void showNetworkSettings()
    {
        this.settings.showNetworkForm();
    }

    public final void showMiscSettings()
    {
        this.settings.showMiscForm();
    }

    public final void showDebugSettings()
    {
        this.settings.showDebugForm();
    }

    public final void showAccountSettings (boolean intro)
    {
        this.settings.showAccountForm (intro);
    }

    // COMMAND LISTENER

    public void commandAction (Command cmd, Displayable d)
    {
        this.navigator.showPending();

        // Compared by identity, so only the Start or Upgrade command of the most recently built
        // form matches.
        if (cmd == this.startCommand)
        {
            switch (this.screenState)
            {
                case 1:
                    // "Yes" opens the account form in intro mode. "No" flags a new account and
                    // connects right away.
                    switch (this.choices.getSelectedIndex())
                    {
                        case 0:
                            // yes
                            showAccountSettings (true);
                            break;

                        default:
                            // no
                            this.settings.account.setNewAccount (true);

                            connect();
                            break;
                    }

                    break;
                // Switches to the console before trying the upgrade URL, so a failure alert is
                // shown over the console.
                case 2:
                    this.navigator.switchTo (this.navigator.consoleChat);
                    openUpgradeLink();
            }
        }
        else
            // cancel upgrade screen
            this.navigator.switchTo (this.navigator.consoleChat);

        // Reset after every command, so a later command cannot act on a form that is no longer
        // showing.
        this.screenState = 0;
    }
}
