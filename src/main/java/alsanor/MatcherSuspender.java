package alsanor;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.util.Vector;
import java.util.concurrent.CancellationException;

import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * A resolution implementation that lets the user pick the addon from a list of matches
 */
public class MatcherSuspender extends ResolverSuspender {

    Vector<FavoritesEntry> matches;
    private Addon addon;

    /**
     * Creates a new resolver to choose from the given matches
     * @param matchList the selection of favorite results
     * @param targetAddon the addon field to resolve to a UID
     */
    public MatcherSuspender(Vector<FavoritesEntry> matchList, Addon targetAddon) {
        super();
        matches = matchList;
        addon = targetAddon;
    }

    /**
     * These are the values of status. Suspend only returns normally once status is OK_STATUS.
     */
    public static final int WAIT_STATUS = 0;
    public static final int OK_STATUS = 1;
    public static final int CANCEL_STATUS = 2;
    private MatchesFrame frame;

    // Status:
    // 0 : Waiting/Resolve
    // 1 : Resolved successfully (OK Button)
    // 2 : Cancelled (cancel button or frame exit)
    private int status = WAIT_STATUS;
    /**
     * Changes the exit status of the suspended dialog
     * @param status the new status
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Resolves the given addon by letting the user choose among the matches
     */
    public synchronized void Suspend(GridBagConstraints gridConstraints, JPanel p, JProgressBar oldBar) throws CancellationException, InterruptedException {
        FileReporterHandler.verbose("C++ "+ Thread.currentThread().getName() +" enters MatcherSuspender.Suspend");
        // Store layout
        constraints = gridConstraints;
        this.p = p;
        this.oldBar = oldBar;
        // Wait for resolution to occur
        status = WAIT_STATUS;
        // Generate the resolve UI
        GenerateResolutionButton("Resolve");
        // Suspend while resolution is not set to ok
        while (status != OK_STATUS) {
            Main.f.repaint();
            try {
                FileReporterHandler.verbose("W++ "+ Thread.currentThread().getName() +" waits for notification from 'this'");
                wait();
                FileReporterHandler.verbose("W-- "+ Thread.currentThread().getName() +" got notify from 'this'");
            } catch (InterruptedException ex) {
                FileReporterHandler.verbose("W!! "+ Thread.currentThread().getName() +" interrupted in wait loop; cascading throw");
                throw(ex);
            }
        }
        // frame was set by Resolve when the user pressed the resolve button. That has to happen
        // before the frame can report OK.
        addon.uid = frame.GetUID();
        // Dispose UI
        DisposeResolutionButton();
        FileReporterHandler.verbose("C-- "+ Thread.currentThread().getName() +" exits MatcherSuspender.Suspend");
    }

    @Override
    // Dual-Purpose. The resolver frame will handle status calls and everything, although this method will still be invoked for the resolve button
    public synchronized void actionPerformed(ActionEvent evt) {
        FileReporterHandler.verbose("C++ "+ Thread.currentThread().getName() +" enters MatcherSuspender.actionPerformed");
        if (evt.getSource() == resolveBtn) {
            // Resolve call from init code
            DisableResolve();
            Resolve();
        } else {
            EnableResolve();
            FileReporterHandler.verbose("W** "+ Thread.currentThread().getName() +" sending notify to 'this'");
            notifyAll();
        }
        FileReporterHandler.verbose("C-- "+ Thread.currentThread().getName() +" exits MatcherSuspender.actionPerformed");
    }


    /**
     * Generates the match frame for the user to choose from
     */
    private synchronized void Resolve() {
        FileReporterHandler.verbose("C++ "+ Thread.currentThread().getName() +" enters MatcherSuspender.Resolve");
        // A new frame is made on each press, and frame then points to the most recent one, whose
        // UID Suspend reads.
        frame = new MatchesFrame();
        frame.setCallbacks(this);
        frame.setLocationRelativeTo(null);
        frame.validate();
        frame.identify(addon, matches);
        frame.setVisible(true);
        FileReporterHandler.verbose("C-- "+ Thread.currentThread().getName() +" exits MatcherSuspender.Resolve");
    }


}
