/*
 * Shows the entries of Main.backupManager's listing in a single-selection list and restores the
 * chosen one. The listing is read once, in the constructor, before the dialog is shown; a read
 * error or interrupt leaves the list with the entries read up to then. Restore starts an
 * AddonReverter on a new thread, so the event thread stays free while it works. The reverter gets
 * the entry, the Saved Variables choice, the status field, the progress bar and the Done button.
 * Done disposes the dialog and asks the main frame to rebuild on a thread of its own.
 */
package alsanor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Lists the backups of Main.backupManager and restores the selected one with an AddonReverter.
 * Done closes it and rebuilds the main window.
 */
public class BackupRestoreDialog extends JDialog {
	private JList<BackupEntry>	list			= new JList<BackupEntry>();
	private JCheckBox			cbSV			= new JCheckBox("Restore Saved Variables", true);
	private JTextField			fieldStatus		= new JTextField("Select a backup to restore");
	private JProgressBar		progress		= new JProgressBar();
	private JButton				btnRestore		= new JButton("Restore");
	private JButton				btnDone			= new JButton("Done");

	public BackupRestoreDialog(Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		Vector<BackupEntry> entries = new Vector<BackupEntry>();
		try {
			// Open, load and the next() loop must run in this order; the finally closes the
			// listing even when load or next throws.
			Main.backupManager.OpenForReading();
			try {
				Main.backupManager.load();
				BackupEntry e;
				while ((e = Main.backupManager.next()) != null) {
					entries.add(e);
				}
			} finally {
				Main.backupManager.Close();
			}
		} catch (IOException e) {
			FileReporterHandler.err("Unable to read the backup listing");
			FileReporterHandler.dump(e);
		} catch (InterruptedException e) {
			FileReporterHandler.out(">> Caught IRQ, backup listing not read");
		}
		// Runs after both catches, so a failure part way still shows the entries gathered before
		// it.
		list.setListData(entries);
	}

	private void initComponents() {
		setTitle("Restore Backup");
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		fieldStatus.setEditable(false);
		btnRestore.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				BackupEntry entry = list.getSelectedValue();
				// With no selection, no thread is started.
				if (entry == null) return;
				// The timestamp only gives the thread a distinct name for the verbose log.
				Thread t = new Thread(new AddonReverter(entry, cbSV.isSelected(), fieldStatus, progress, btnDone), "Reverter-" + System.currentTimeMillis());
				FileReporterHandler.verbose("T++ " + Thread.currentThread().getName() + " creates thread " + t.getName());
				t.start();
			}
		});
		btnDone.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				dispose();
				Main.f.Rebuild();
			}
		});
		JPanel bottom = new JPanel(new GridLayout(3, 1, 0, 3));
		bottom.add(cbSV);
		bottom.add(fieldStatus);
		bottom.add(progress);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnRestore);
		buttons.add(btnDone);
		JPanel south = new JPanel(new BorderLayout());
		south.add(bottom, BorderLayout.CENTER);
		south.add(buttons, BorderLayout.SOUTH);
		JPanel content = new JPanel(new BorderLayout(0, 5));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(new JLabel("Backups:"), BorderLayout.NORTH);
		content.add(new JScrollPane(list), BorderLayout.CENTER);
		content.add(south, BorderLayout.SOUTH);
		setContentPane(content);
		setSize(520, 380);
	}
}
