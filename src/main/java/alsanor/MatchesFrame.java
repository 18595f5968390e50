/*
 * A window that lists candidate favorites for one addon and reports the user's pick to a
 * MatcherSuspender. setCallbacks must be called before any button press or close, since Close uses
 * the suspender. identify refills the label and list on each call. OK, Cancel and closing the
 * window all end in Close, which sets the suspender's status, disposes the window and then calls
 * the suspender's actionPerformed.
 */
package alsanor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lets the user pick which of the matching favorites an addon is. OK hands the choice to the
 * MatcherSuspender; Cancel, or closing the window, leaves it waiting for another Resolve.
 */
public class MatchesFrame extends JFrame {
	private MatcherSuspender	suspender;
	private JLabel				addonLabel	= new JLabel();
	private JList<CBData>		list		= new JList<CBData>();
	/**
	 * -1 until OK is pressed with a selection; it keeps the last pick across later identify calls.
	 */
	private int					uid			= -1;

	public MatchesFrame() {
		initComponents();
	}

	private void initComponents() {
		setTitle("Identify Addon");
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				if (list.getSelectedValue() == null) return;
				uid = list.getSelectedValue().GetID();
				Close(MatcherSuspender.OK_STATUS, evt);
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				Close(MatcherSuspender.CANCEL_STATUS, evt);
			}
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				// Closing by the title bar builds an ActionEvent with command Cancel, so the
				// suspender gets the same kind of event as from the buttons.
				Close(MatcherSuspender.CANCEL_STATUS, new ActionEvent(MatchesFrame.this, ActionEvent.ACTION_PERFORMED, "Cancel"));
			}
		});
		JPanel top = new JPanel(new GridLayout(2, 1));
		top.add(addonLabel);
		top.add(new JLabel("Please select the matching addon:"));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		JPanel content = new JPanel(new BorderLayout(0, 5));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(top, BorderLayout.NORTH);
		content.add(new JScrollPane(list), BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		setSize(420, 300);
	}

	public void setCallbacks(MatcherSuspender suspender) {
		this.suspender = suspender;
	}

	/** Shows the addon's name and author and the favorites it may be. */
	public void identify(Addon addon, Vector<FavoritesEntry> matches) {
		addonLabel.setText("Addon: " + addon.GetName() + " by " + addon.GetAuthor());
		Vector<CBData> items = new Vector<CBData>();
		for (int i = 0; i < matches.size(); i++) {
			FavoritesEntry e = matches.get(i);
			items.add(new CBData(e.name + " " + e.version + " by " + e.author + " (" + e.uid + ")", e.uid));
		}
		list.setListData(items);
		// Preselects the first candidate; with no matches nothing is selected and OK does nothing.
		list.setSelectedIndex(0);
	}

	/** @return the UID of the favorite chosen with OK */
	public int GetUID() {
		return uid;
	}

	private void Close(int status, ActionEvent evt) {
		// Status is set first, so the suspender already holds it when its actionPerformed runs.
		suspender.setStatus(status);
		dispose();
		suspender.actionPerformed(evt);
	}
}
