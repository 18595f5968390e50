package alsanor;

import java.awt.GridBagConstraints;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * A suspender that puts a resolution button in place of the row's progress bar while the user
 * resolves the addon. Subclasses listen to the button through actionPerformed.
 */
public abstract class ResolverSuspender implements Suspender, ActionListener {
	protected GridBagConstraints	constraints;
	protected JPanel				p;
	protected JProgressBar			oldBar;
	protected JButton				resolveBtn;

	/** Replaces the progress bar at constraints in p with a button showing text. */
	protected void GenerateResolutionButton(String text) {
		resolveBtn = new JButton(text);
		// This object is the listener, so the subclass's actionPerformed handles the click.
		resolveBtn.addActionListener(this);
		// p, oldBar and constraints must be set first. Re-adding at the same constraints keeps the
		// button in the bar's grid cell.
		p.remove(oldBar);
		p.add(resolveBtn, constraints);
		CheckForRebuild();
	}

	/** Puts the progress bar back in place of the button. */
	protected void DisposeResolutionButton() {
		// Requires a button made by GenerateResolutionButton.
		p.remove(resolveBtn);
		p.add(oldBar, constraints);
		CheckForRebuild();
	}

	protected void DisableResolve() {
		resolveBtn.setEnabled(false);
	}

	protected void EnableResolve() {
		resolveBtn.setEnabled(true);
	}

	/** Lays the panel out again, so a button swapped in or out is shown. */
	protected void CheckForRebuild() {
		// revalidate lays out the swapped component, and repaint clears the one removed.
		p.revalidate();
		p.repaint();
	}
}
