/*
 * Blocks an update thread in Suspend, with a Resolve button on the row, until the button's handler
 * on the event thread has asked the user for a numeric ID. The two threads meet on this object's
 * monitor: the handler sets resolved or cancelled and calls notifyAll inside a synchronized block.
 */
package alsanor;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.util.concurrent.CancellationException;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Suspends an addon whose UID is unknown until the user types it in, after pressing Resolve.
 */
public class UIDRequiredSuspender extends ResolverSuspender {
	private Addon				addon;
	private volatile boolean	resolved	= false;
	private volatile boolean	cancelled	= false;

	public UIDRequiredSuspender(Addon addon) {
		this.addon = addon;
	}

	public synchronized void Suspend(GridBagConstraints gridConstraints, JPanel panel, JProgressBar bar) throws CancellationException, InterruptedException {
		FileReporterHandler.verbose("C++ " + Thread.currentThread().getName() + " enters UIDRequiredSuspender.Suspend");
		constraints = gridConstraints;
		p = panel;
		oldBar = bar;
		GenerateResolutionButton("Resolve");
		// wait releases the monitor, letting the handler's block run; the loop rechecks the flags
		// after any wakeup.
		while (!resolved && !cancelled) {
			FileReporterHandler.verbose("W++ " + Thread.currentThread().getName() + " waits for notification from 'this'");
			wait();
			FileReporterHandler.verbose("W-- " + Thread.currentThread().getName() + " got notify from 'this'");
		}
		DisposeResolutionButton();
		FileReporterHandler.verbose("C-- " + Thread.currentThread().getName() + " exits UIDRequiredSuspender.Suspend");
		// The button is removed before the throw, so a cancelled row gets its progress bar back.
		if (cancelled) throw new CancellationException("User cancelled UID entry for " + addon.GetName());
	}

	/** Asks for the ID until a number is given or the user cancels, then wakes the suspended thread. */
	public void actionPerformed(ActionEvent e) {
		// Disabled so a second press cannot open another prompt while this one runs.
		DisableResolve();
		String input = "";
		while (true) {
			// The last rejected text is shown again as the initial value.
			input = JOptionPane.showInputDialog(null, "Please enter the numeric ID of the addon '" + addon.GetName() + "':", input);
			if (input == null) break;
			try {
				addon.SetUID(Integer.parseInt(input.trim()));
				break;
			} catch (NumberFormatException ex) {
				JOptionPane.showMessageDialog(null, "'" + input + "' is not a number.", "Invalid ID", JOptionPane.ERROR_MESSAGE);
			}
		}
		synchronized (this) {
			if (input == null) cancelled = true;
			else resolved = true;
			notifyAll();
		}
	}
}
