package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/**
 * The network test screen: runs a ConnectionRunner, shows its progress, and hands the result to
 * finish(): 0 TCP, 1 proxy, 2 polling, 3 failed (also after Cancel), 5 network refused (quit).
 */
public abstract class NetTestForm extends Form implements CommandListener {
    private ConnectionRunner runner;
    private Gauge gauge;

    private Command cancelCommand;
    private Command okCommand;

    // The result okCommand hands to finish after a cancel or a security failure.
    private int pendingResult;

    public NetTestForm() {
        super("Network test");
        this.cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        this.okCommand = new Command("OK", Command.OK, 1);
        setCommandListener(this);
    }

    public abstract void finish(int result);

    public void start(String socketUrl, String testUrl, int timeout, int connections) {
        // The form is shown again for every test, so it is laid out anew each time.
        this.runner = new ConnectionRunner(socketUrl, testUrl, timeout, connections);
        // Removes the gauge and any message left by an earlier test.
        deleteAll();
        // The gauge cannot be changed by the user and goes from 0 to the runner's number of steps.
        this.gauge = new Gauge("Testing your connection...", false, this.runner.total, 0);
        append(this.gauge);
        // While the test runs, only Cancel is offered. OK appears with a message.
        removeCommand(this.okCommand);
        addCommand(this.cancelCommand);
        // start runs the steps on a thread of its own, so the screen stays live.
        this.runner.start(this);
    }

    public void setProgress(int value) {
        this.gauge.setValue(value);
    }

    public void showResult(int result) {
        // A result is handed on at once, with no OK needed.
        finish(result);
    }

    public void showCancelled() {
        showMessage("The network test was cancelled.", 3);
    }

    public void showSecurityFailure() {
        showMessage("The network test was not allowed to connect. The app cannot run without network access and will close.", 5);
    }

    private void showMessage(String text, int result) {
        // The result is held until OK, so the message can be read first: 3 after a cancel, 5 after
        // a security failure.
        this.pendingResult = result;
        removeCommand(this.cancelCommand);
        append(text);
        addCommand(this.okCommand);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == this.cancelCommand) {
            // Cancel only stops the current step. finish is not called here.
            this.runner.stopCurrentStep();
        } else if (c == this.okCommand) {
            finish(this.pendingResult);
        }
    }
}
