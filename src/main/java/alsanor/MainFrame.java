package alsanor;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;

/**
 * The main window: one row per addon update process, a status line and a progress bar, and the
 * menu that opens the other screens.
 * 
 * Frame states: 0 loading, 1 updating, 2 a process found folders shared with another pending
 * addon, 3 complete, 5 a rebuild waits for the update to stop, -1 panic. The frame's monitor
 * guards the state; AWT locks the frame too, so no Swing call is made while holding it.
 */
public class MainFrame extends JFrame {
	/** The processes that have not finished yet */
	public Vector<Runnable>					runnablesPending	= new Vector<Runnable>();
	/** Folders shared with other pending addons, shown to the user in frame state 2 */
	public Vector<String>					dependents			= new Vector<String>();
	/**
	 * ExecuteUpdate works on a copy taken under the frame's lock. AddAddon and clean change this
	 * list directly.
	 */
	private Vector<AddonUpdateProcess>		processes			= new Vector<AddonUpdateProcess>();
	private int								frameState			= 0;
	private JPanel							componentPane;
	private JLabel							statusLabel;
	private JProgressBar					progressBar;

	public MainFrame() {
		initComponents();
	}

	private void initComponents() {
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JMenuBar menuBar = new JMenuBar();
		JMenu menu = new JMenu("File");
		menu.add(MenuItem("Install Addons...", new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				OpenInstaller();
			}
		}));
		menu.add(MenuItem("Unregistered Folders...", new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				Main.addonListFrame.setVisible(true);
			}
		}));
		menu.add(MenuItem("Manual Backup...", new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ManualBackupDialog d = new ManualBackupDialog(MainFrame.this, true);
				d.setLocationRelativeTo(MainFrame.this);
				d.setVisible(true);
			}
		}));
		menu.add(MenuItem("Restore Backup...", new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				BackupRestoreDialog d = new BackupRestoreDialog(MainFrame.this, true);
				d.setLocationRelativeTo(MainFrame.this);
				d.setVisible(true);
			}
		}));
		menu.addSeparator();
		menu.add(MenuItem("Exit", new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				System.exit(0);
			}
		}));
		menuBar.add(menu);
		setJMenuBar(menuBar);

		componentPane = new JPanel(new GridBagLayout());
		JPanel top = new JPanel(new BorderLayout());
		top.add(componentPane, BorderLayout.NORTH);
		statusLabel = new JLabel(" ");
		progressBar = new JProgressBar();
		JPanel statusPane = new JPanel(new BorderLayout(5, 0));
		statusPane.add(statusLabel, BorderLayout.CENTER);
		statusPane.add(progressBar, BorderLayout.EAST);
		getContentPane().add(new JScrollPane(top), BorderLayout.CENTER);
		getContentPane().add(statusPane, BorderLayout.SOUTH);
		setSize(640, 420);
	}

	private static JMenuItem MenuItem(String text, ActionListener listener) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(listener);
		return item;
	}

	/** Opens the installer with the favorites; the addons it gives are installed by a rebuild. */
	private void OpenInstaller() {
		Vector<Addon> favorites = new Vector<Addon>();
		// Each favorite is offered to the installer wrapped as an Addon.
		for (int i = 0; i < Main.favorites.size(); i++) {
			favorites.add(new Addon(Main.favorites.get(i)));
		}
		AddonInstallerDialog d = new AddonInstallerDialog(this, true);
		d.set(favorites);
		d.setLocationRelativeTo(this);
		d.setVisible(true);
		// The dialog is modal, so setVisible blocks until it closes and get reads the final
		// choice.
		Vector<Addon> chosen = d.get();
		// When nothing was chosen, no rebuild is started.
		if (chosen.size() > 0) {
			Main.installList.addAll(chosen);
			Rebuild();
		}
	}

	/** Runs Main.rebuild() off the event thread. */
	public void Rebuild() {
		// This runs on a new thread so the caller, usually the event thread, is not blocked by the
		// rebuild.
		Thread t = new Thread(new Runnable() {
			public void run() {
				Main.rebuild();
			}
		});
		FileReporterHandler.verbose("T++ " + Thread.currentThread().getName() + " creates thread " + t.getName() + " for Main.rebuild()");
		t.start();
	}

	public void SetStatus(String text) {
		statusLabel.setText(text);
	}

	/** -1 leaves min or max as they are; a val of -1 makes the bar indeterminate. */
	public void SetProgress(int val, int min, int max) {
		// Any val other than -1 turns indeterminate mode off. A val below -1 also leaves the value
		// unchanged.
		progressBar.setIndeterminate(val == -1);
		if (min != -1) progressBar.setMinimum(min);
		if (max != -1) progressBar.setMaximum(max);
		if (val >= 0) progressBar.setValue(val);
	}

	/** Adds a row, with its update process, for the addon. */
	public void AddAddon(Addon addon) {
		AddonUpdateProcess process = new AddonUpdateProcess(addon);
		JLabel name = new JLabel(addon.GetName());
		JProgressBar bar = new JProgressBar();
		JLabel status = new JLabel();
		// The labels are opaque so that a background set through SetBackground is visible.
		name.setOpaque(true);
		status.setOpaque(true);
		// The row index is the count before this add, so rows fill 0, 1, 2. The bar's constraint
		// is kept so a suspender can put a button in the same cell.
		GridBagConstraints barConstraint = Cell(1, processes.size(), 0.2);
		componentPane.add(name, Cell(0, processes.size(), 0.3));
		componentPane.add(bar, barConstraint);
		componentPane.add(status, Cell(2, processes.size(), 0.5));
		process.SetBackground(new JComponent[] { name, bar, status });
		process.SetProgressBar(bar);
		process.SetStatusText(status);
		process.SetProgressConstraint(barConstraint);
		processes.add(process);
		componentPane.revalidate();
	}

	private static GridBagConstraints Cell(int x, int y, double weight) {
		// The weights 0.3, 0.2 and 0.5 split the spare width. A weighty of 0 keeps each row at its
		// natural height.
		return new GridBagConstraints(x, y, 1, 1, weight, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 2, 1, 2), 0, 0);
	}

	/** Removes every row. */
	public void clean() {
		// Only the rows are cleared; runnablesPending and the frame state are left as they are.
		componentPane.removeAll();
		processes.clear();
		componentPane.revalidate();
		componentPane.repaint();
	}

	public JPanel getComponentPane() {
		return componentPane;
	}

	public synchronized int getFrameState() {
		return frameState;
	}

	public synchronized void setFrameState(int state) {
		frameState = state;
		// notifyAll wakes ExecuteUpdate's wait(250) and any waiting rebuild, so a new state is
		// seen without waiting out the timeout.
		notifyAll();
	}

	/**
	 * Runs the rows' processes, each on its own thread and at most Main.THREADLOCK at once, and
	 * returns when all have ended, or when a rebuild asks for it (frame state 5): the processes
	 * are then stopped and the waiting rebuild is notified.
	 */
	public void ExecuteUpdate() throws InterruptedException {
		Vector<AddonUpdateProcess> queue;
		Vector<Thread> threads = new Vector<Thread>();
		synchronized (this) {
			// State 5 is kept, so a rebuild requested before this point still stops the run at the
			// first check.
			if (frameState != 5) frameState = 1;
			// This run works on a copy. Threads start in queue order, so threads.get(i) always
			// runs queue.get(i).
			queue = new Vector<AddonUpdateProcess>(processes);
			runnablesPending.clear();
			runnablesPending.addAll(queue);
		}
		SetStatus("Updating " + queue.size() + " addons...");
		// The maximum is at least 1 so an empty queue never gives a 0..0 bar. With no addons the
		// loop ends at once in state 3.
		SetProgress(0, 0, Math.max(queue.size(), 1));
		while (true) {
			int done;
			synchronized (this) {
				if (frameState == 5) {
					FileReporterHandler.verbose("T!! " + Thread.currentThread().getName() + " stops " + threads.size() + " update threads for a rebuild");
					// The update threads are only interrupted, never joined.
					for (int i = 0; i < threads.size(); i++) {
						threads.get(i).interrupt();
					}
					runnablesPending.clear();
					// State 0 plus notifyAll tells the waiting rebuild that the update has
					// stopped.
					frameState = 0;
					notifyAll();
					return;
				}
				int running = 0;
				for (int i = 0; i < threads.size(); i++) {
					if (threads.get(i).isAlive()) running++;
					else runnablesPending.remove(queue.get(i));
				}
				// Threads start in order until Main.THREADLOCK are running. For example, with a
				// limit of 3 and 5 addons, 3 start now and the 4th starts once one ends.
				while (threads.size() < queue.size() && running < Main.THREADLOCK) {
					Thread t = new Thread(queue.get(threads.size()), "Update-" + queue.get(threads.size()).GetName());
					FileReporterHandler.verbose("T++ " + Thread.currentThread().getName() + " creates and runs thread " + t.getName());
					threads.add(t);
					t.start();
					running++;
				}
				// For example, with 5 queued and 2 still pending, done is 3.
				done = queue.size() - runnablesPending.size();
				// Checked after the start loop, zero running means every process was started and
				// has ended.
				if (running == 0) {
					frameState = 3;
					break;
				}
				// wait releases the monitor. Polling every 250 ms also catches threads that end
				// without a notify. In state 2 the loop does not wait, so the warning shows
				// promptly.
				if (frameState != 2) wait(250);
			}
			// Swing calls stay outside the synchronized block, as the class rule requires.
			SetProgress(done, -1, -1);
			if (getFrameState() == 2) {
				// The modal message blocks only this thread; the update threads keep running.
				JOptionPane.showMessageDialog(this, "These folders are shared with other pending addons:\n" + dependents, Main.APPTITLE, JOptionPane.WARNING_MESSAGE);
				dependents.clear();
				synchronized (this) {
					// The state returns to 1 only if it is still 2, so a 5 set in the meantime is
					// not overwritten.
					if (frameState == 2) frameState = 1;
				}
			}
		}
		SetProgress(queue.size(), -1, -1);
		SetStatus("Update complete");
	}
}
