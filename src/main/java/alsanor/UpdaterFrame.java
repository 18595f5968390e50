/*
 * Keeps a list model of addon folders fed by AddPath and lets the user register any selection of
 * them. Registering writes the data file into each selected folder and drops each folder written
 * from the list. It then asks the main frame for one rebuild. Closing only hides the frame, so the
 * list survives to be shown again.
 */
package alsanor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Lists the addon folders that have no data file. Registering a folder gives it a data file
 * holding the $$REGISTER marker and rebuilds the main window, where it then shows as a row.
 */
public class UpdaterFrame extends JFrame {
	private DefaultListModel<File>	folders	= new DefaultListModel<File>();
	private JList<File>				list	= new JList<File>(folders);

	public UpdaterFrame() {
		initComponents();
	}

	private void initComponents() {
		setTitle("Unregistered Addon Folders");
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		JButton register = new JButton("Register Selected");
		register.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				RegisterSelected();
			}
		});
		JButton close = new JButton("Close");
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(register);
		buttons.add(close);
		JPanel content = new JPanel(new BorderLayout(0, 5));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(new JLabel("Select the addon folders to register with the updater:"), BorderLayout.NORTH);
		content.add(new JScrollPane(list), BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		setSize(480, 320);
	}

	/** Adds an addon folder that has no data file, once. */
	public void AddPath(File folder) {
		// File equality compares paths, so the same folder added twice is listed once.
		if (!folders.contains(folder)) folders.addElement(folder);
	}

	private void RegisterSelected() {
		List<File> selected = list.getSelectedValuesList();
		// An empty selection returns before any rebuild.
		if (selected.isEmpty()) return;
		for (int i = 0; i < selected.size(); i++) {
			try {
				FileWriter fw = new FileWriter(new File(selected.get(i), Main.DATA_FILE));
				fw.write("$$REGISTER");
				fw.close();
				// Removed only after a successful write, so a folder that failed stays listed to
				// be tried again.
				folders.removeElement(selected.get(i));
			} catch (IOException e) {
				FileReporterHandler.err("Unable to register addon folder " + selected.get(i));
				FileReporterHandler.dump(e);
			}
		}
		// One rebuild after the loop covers every folder, and it runs even when some writes
		// failed.
		Main.f.Rebuild();
	}
}
