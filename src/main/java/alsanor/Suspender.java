package alsanor;

import java.awt.GridBagConstraints;
import java.util.concurrent.CancellationException;

import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Suspends an update thread until the user resolves something on its row.
 */
public interface Suspender {
	/**
	 * @param gridConstraints the constraint of the row's progress bar in the panel
	 * @param panel the panel holding the rows
	 * @param bar the row's progress bar
	 * @throws CancellationException when the user gives up on the addon
	 * @throws InterruptedException when the thread is stopped while it waits
	 */
	void Suspend(GridBagConstraints gridConstraints, JPanel panel, JProgressBar bar) throws CancellationException, InterruptedException;
}
