/*
 * Runs a network test on a form and turns its numeric result into connection settings or a failure
 * report. The constructor wraps NetTestForm in an anonymous subclass whose finish calls
 * handleTestResult, so start only has to show the form and begin the test. Results 0 to 2 set the
 * proxy and polling flags, save the config and show the welcome screen. Result 3 builds a form
 * whose Send command opens failedNetUrl with either an email or a username in the query, and
 * result 5 exits. commandAction relies on the emailField and sendCommand fields set while that
 * form was built.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import net.selviren.client.SelvirenClient;

public final class NetworkTestController implements CommandListener {
    private SettingsScreen settings;
    private ChatManager navigator;

    /**
     * How many HTTP requests the binding test opens at once.
     */
    private int connections = 2;

    private String testUrl = "http://im.chatline.example/multihttptest";
    private String socketUrl = "socket://im.chatline.example:5000";
    public static String failedNetUrl = "http://im.chatline.example/failedNet";

    /**
     * Passed unchanged to tester.start together with both URLs and the connection count.
     */
    private int timeout = 30;

    private NetTestForm tester;
    private Display display;

    private Command sendCommand;
    private Command cancelCommand;
    private TextField emailField;

    public NetworkTestController(Display display, SettingsScreen settings,
                                ChatManager navigator) {
        this.settings  = settings;
        this.navigator = navigator;
        this.display = display;
        // The override sends the form's finish callback back into this controller, so result
        // handling runs wherever NetTestForm calls finish.
        tester = new NetTestForm() {
            public void finish(int result) {
                NetworkTestController.this.handleTestResult(result);
            }
        };
    }

    public void start() {
        display.setCurrent(tester);
        tester.start(socketUrl, testUrl, timeout, connections);
    }

    public void handleTestResult(int result) {
        // Results map to flags: 0 clears proxy and polling, 1 sets proxy only, and 2 sets both. 3
        // asks for an error report and 5 exits; any other value matches no case and does nothing.
        switch (result) {
        case 0:
            /* network test successful for tcp */
            this.settings.config.setProxy(false);
            this.settings.config.setPolling(false);
            // Saved after both setters, so the stored config holds the new proxy and polling pair
            // together.
            this.settings.saveConfig();
            this.navigator.consoleChat.addRemoteMessage("Network Test Successful. Your connection settings have been modified.");
            SelvirenClient.getInstance().showWelcome();
            break;

        case 1:
            /* network test successful for wap */
            this.settings.config.setProxy(true);
            this.settings.config.setPolling(false);
            this.settings.saveConfig();
            this.navigator.consoleChat.addRemoteMessage("Network Test Successful. Your connection settings have been modified.");
            SelvirenClient.getInstance().showWelcome();
            break;

        case 2:
            /* network test successful for polling wap */
            this.settings.config.setProxy(true);
            this.settings.config.setPolling(true);
            this.settings.saveConfig();
            this.navigator.consoleChat.addRemoteMessage("Network Test Successful. Your connection settings have been modified.");
            SelvirenClient.getInstance().showWelcome();
            break;

        case 3:
            /* network test failed, send an error report */
            Form f = new Form("Network test");
            f.append("The network test failed. At present the chatline app will not run on your phone.");
            String username = this.settings.account.username;
            // An email field is shown only when the account has no username; commandAction relies on
            // emailField being null to send the username instead.
            if (username == null || "".equals(username)) {
                f.append("To send us an error report enter your email address and choose \"send\"");
                this.emailField = new TextField("Email", "", 40, TextField.EMAILADDR);
                f.append(this.emailField);
            }
            else {
            	f.append("To send us an error report choose \"send\"");
            	this.emailField = null;
            }
            
            // Fresh Command objects are made on each failure, and commandAction compares by
            // identity, so only the Send command of the latest form matches sendCommand.
            this.sendCommand = new Command("Send", Command.OK, 1);
            this.cancelCommand = new Command("Cancel", Command.CANCEL, 1);
            f.addCommand(this.sendCommand);
            f.addCommand(this.cancelCommand);
            f.setCommandListener(this);

            this.navigator.show(f);
            break;

        case 5:
            /* quit the application */
           SelvirenClient.exitApp();
           break;
        }
    }

    public void commandAction(Command c, Displayable d) {
        this.navigator.showPending();
        if (c == this.sendCommand) {
            StringBuffer url = new StringBuffer(NetworkTestController.failedNetUrl);
            url.append("?");
            if (this.emailField != null) {
	            url.append("email=");
	            url.append(this.emailField.getString());
            } else {
            	url.append("user=");
            	url.append(this.settings.account.username);
            }
            SelvirenClient.getInstance().openLink(url.toString());
        }
        else {
            this.navigator.switchTo(this.navigator.consoleChat);
        }
    }
}
