/*
 * Runs three connectivity checks one after another on a background thread, while a one-second
 * timer advances the current check and reports progress to the form. Both threads share elapsed
 * and current. The worker stops at the first step that returns 1, 4 or 5; if no step does, it
 * reports failure once all three have run.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

public final class ConnectionRunner {
	private Job[] steps;

	private int elapsed = 0;

	private int interval;

	private int current = 0;

	private Timer timer;

	public int total;

	public ConnectionRunner(String socketUrl, String testUrl, int interval,
			int connections) {
		this.interval = interval;
		steps = new Job[3];
		steps[0] = new SocketTester(socketUrl, interval);
		steps[1] = new ConnectionTest(testUrl, interval, connections);
		steps[2] = new SingleStepJob(testUrl, interval);
		// total is the full progress range, one interval of timer ticks per step, so an interval
		// of 10 gives 30.
		total = steps.length * interval;
	}

	public final void stopCurrentStep() {
		if (steps[current] != null) {
			steps[current].stop();
		}
	}

	public final void start(final NetTestForm form) {
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public final void run() {
				System.out.print(".");
				elapsed++;
				steps[current].advance();
				if (elapsed >= total) {
					timer.cancel();
				} else {
					form.setProgress(elapsed);
				}
			}
		}, 0, 1000);
		new Thread(new Runnable() {
			public final void run() {
				while (current < steps.length) {
					int returnCode = steps[current].execute();
					if (returnCode == 4) {
						timer.cancel();
						form.showCancelled();
						return;
					}
					if (returnCode == 5) {
						timer.cancel();
						form.showSecurityFailure();
						return;
					}
					// Snaps progress to the end of this step's slice whatever the timer had
					// counted; for example, the second step (current 1) with an interval of 10
					// sets elapsed to 20.
					form.setProgress(elapsed = (current + 1) * interval);
					// Return code 1 means this step succeeded, and its result is reported.
					if (returnCode == 1) {
						form.showResult(steps[current].getResult());
						timer.cancel();
						return;
					}
					current++;
				}
				timer.cancel();
				// Reaching here means no step returned 1, so 3, failed, is reported.
				form.showResult(3);
			}
		}).start();

	}
}
