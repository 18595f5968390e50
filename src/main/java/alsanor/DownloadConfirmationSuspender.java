/*
 * Pauses a worker thread until the user confirms or cancels installing an addon. Suspend shows a
 * Confirm button and waits on this object's monitor. Clicking the button opens a
 * DownloadConfirmationFrame for the addon, and the frame reports back through choice, which
 * records the answer and wakes the waiting thread. wait releases the monitor, so the synchronized
 * button and frame calls can run while Suspend is blocked. Callers read isOkToInstall after
 * Suspend returns.
 */
package alsanor;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.util.concurrent.CancellationException;

import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class DownloadConfirmationSuspender extends ResolverSuspender {
    /**
     * Both flags are volatile and written under the monitor; isResolved is the condition that ends
     * the wait loop in Suspend.
     */
    volatile boolean isResolved = false;
    volatile boolean okToInstall = false;
    Addon addon;
    public boolean isOkToInstall() {
	return okToInstall;
    }
    public DownloadConfirmationSuspender(Addon addon) {
        super();
        this.addon = addon;
    }
    
    private synchronized void Confirm() {
        FileReporterHandler.verbose("C++ " + Thread.currentThread().getName() + " locks DownloadConfirmationSuspender.Confirm()");
        DownloadConfirmationFrame f = new DownloadConfirmationFrame();
        f.load(this.addon);
        f.setVisible(true);
        f.validate();
        f.setLocationRelativeTo(null);
        f.SetHandler(this); // set state on release
        FileReporterHandler.verbose("C-- " + Thread.currentThread().getName() + " releases DownloadConfirmationSuspender.Confirm()");
    }
    
    public synchronized void Suspend(GridBagConstraints gridConstraints, JPanel panel, JProgressBar bar) throws CancellationException, InterruptedException {
        FileReporterHandler.verbose("C++ " + Thread.currentThread().getName() + " locks DownloadConfirmationSuspender.Suspend()");
        this.constraints = gridConstraints;
        this.p = panel;
        this.oldBar = bar;
        this.GenerateResolutionButton("Confirm");
        // Reset on every call so that a suspender used again waits for a fresh answer.
        isResolved = false;
        while (!isResolved) {
            Main.f.repaint();
            FileReporterHandler.verbose( "W++ " + Thread.currentThread().getName() + " waits for notification from 'this'");
            // The notify from actionPerformed leaves isResolved false, so the loop waits again
            // until choice sets it.
            wait();
            FileReporterHandler.verbose( "W-- " + Thread.currentThread().getName() + " received notify from 'this'");
            this.CheckForRebuild();
        }
        this.DisposeResolutionButton();
        FileReporterHandler.verbose("C-- " + Thread.currentThread().getName() + " releases DownloadConfirmationSuspender.Suspend()");
    }
    
    public synchronized void actionPerformed(ActionEvent e) {
        FileReporterHandler.verbose("C++ " + Thread.currentThread().getName() + " locks DownloadConfirmationSuspender.actionPerformed()");
        if (resolveBtn == e.getSource()) {
            // Resolve stays disabled while the frame is open, and choice enables it again.
            this.DisableResolve();
            Confirm();
            FileReporterHandler.verbose("W** " + Thread.currentThread().getName() + " broadcasts notify to 'this' (ALL)");
            this.notifyAll();
        }
        FileReporterHandler.verbose("C-- " + Thread.currentThread().getName() + " releases DownloadConfirmationSuspender.actionPerformed()");
    }
    
    /**
     * 
     * @param chosen 0 = no choice, 1 install, 2 cancel
     */
    public synchronized void choice(int chosen) {
        // Method declared in the name of the Child (GUI) Thread. This is essentially the
        // reverse of the Suspend and background thread resume call
        EnableResolve();
        FileReporterHandler.verbose("C++ " + Thread.currentThread().getName() + " locks DownloadConfirmationSuspender.choice()");
        this.isResolved = true;
        // Only INSTALL_CHOICE allows installing; 0 (no choice) and cancel both resolve with
        // okToInstall false.
        this.okToInstall = chosen == DownloadConfirmationFrame.INSTALL_CHOICE;
        FileReporterHandler.verbose("W** " + Thread.currentThread().getName() + " broadcasts notify to 'this' (ALL)"  );
        this.notifyAll();
        FileReporterHandler.verbose("C-- " + Thread.currentThread().getName() + " releases DownloadconfirmationSuspender.choice()");
    }
    
}
