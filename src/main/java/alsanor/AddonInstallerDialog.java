/*
 * Shows a dialog that lists favorite addons and lets the user install a selection, install them
 * all, or type an addon id to look it up. Each keystroke in the id field cancels the running
 * lookup and starts a new Addon on its own thread, with this dialog as its callback. call then
 * moves the result into the name and author fields on the event thread. The install buttons only
 * record which button was pressed in code and close the dialog. The owner fills the list with set,
 * and afterwards get returns the chosen addons based on code, the selection and the looked-up
 * addon.
 */
package alsanor;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class AddonInstallerDialog extends JDialog implements Callable {
	/**
	 * Addon of the newest lookup, replaced on every keystroke; get appends it when its name is not
	 * empty.
	 */
	private Addon addon;
	/**
	 * Thread running the newest lookup, interrupted when the next key is typed.
	 */
	private Thread thread;
	private JList list;
	public  static final int ACTION_NONE		= 0;
	public  static final int ACTION_SELECTED	= 1;
	public  static final int ACTION_FAVORITES	= 2;
	/**
	 * The Vector given to set; list row indices index into it.
	 */
	private Vector<Addon> listData;
	/**
	 * Stays ACTION_NONE when the dialog is closed from its window, so get then returns an empty
	 * list.
	 */
	public int code = ACTION_NONE;
	private JTextField authorField;
	private ButtonGroup buttonGroup1;
	private JTextField idField;
	private JButton install;
	private JToggleButton installAll;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JLabel jLabel4;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JTextField nameField;
	private JProgressBar pb;
	private JScrollPane scrollPane;

    /**
     * Builds all components; the list stays empty until set is called.
     */
    @SuppressWarnings("unchecked")
	public AddonInstallerDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {
        buttonGroup1 = new ButtonGroup();
        jLabel1 = new JLabel();
        jPanel1 = new JPanel();
        scrollPane = new JScrollPane();
        jPanel2 = new JPanel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        idField = new JTextField();
        nameField = new JTextField();
        authorField = new JTextField();
        pb = new JProgressBar();
        installAll = new JToggleButton();
        install = new JButton();
        // Closing from the title bar disposes the dialog without changing code.
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("Install Manager");

        jLabel1.setText("Please select the addons you wish to install");

        jPanel1.setBorder(BorderFactory.createTitledBorder("Favorites List"));
        list = new JList();
        // An empty placeholder, so the list has a model before set supplies the real data.
        list.setListData(new Vector());
        scrollPane.setViewportView(list);

        // The favorites scroll pane grows in both directions from a preferred size of 169 by 133.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(scrollPane, GroupLayout.DEFAULT_SIZE, 169, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, scrollPane, GroupLayout.DEFAULT_SIZE, 133, Short.MAX_VALUE)
        );

        jPanel2.setBorder(BorderFactory.createTitledBorder("Addon Information"));
        jLabel2.setText("ID");

        jLabel3.setText("Name");

        jLabel4.setText("Author");

        idField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                idFieldActionPerformed(evt);
            }
        });
        idField.addInputMethodListener(new InputMethodListener() {
            public void caretPositionChanged(InputMethodEvent evt) {
            }
            public void inputMethodTextChanged(InputMethodEvent evt) {
                idFieldInputMethodTextChanged(evt);
            }
        });
        idField.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent evt) {
                idFieldKeyTyped(evt);
            }
        });

        nameField.setEditable(false);

        authorField.setEditable(false);

        // The bar only runs in indeterminate mode during a lookup; this 0 to 1 range is never
        // stepped.
        pb.setMinimum(0);
        pb.setMaximum(1);
        pb.setValue(0);

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel2Layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(GroupLayout.LEADING, pb, GroupLayout.DEFAULT_SIZE, 198, Short.MAX_VALUE)
                    .add(jPanel2Layout.createSequentialGroup()
                        .add(jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jLabel2)
                            .add(jLabel3)
                            .add(jLabel4))
                        .add(23, 23, 23)
                        .add(jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
                            .add(nameField, GroupLayout.PREFERRED_SIZE, 142, GroupLayout.PREFERRED_SIZE)
                            .add(idField, GroupLayout.DEFAULT_SIZE, 142, Short.MAX_VALUE)
                            .add(authorField, GroupLayout.PREFERRED_SIZE, 142, GroupLayout.PREFERRED_SIZE))))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel2Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel2)
                    .add(idField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel2Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel3)
                    .add(nameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel2Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel4)
                    .add(authorField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(pb, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        // Although this is a toggle button, its handler only records the choice and closes the
        // dialog.
        installAll.setText("Install All Favorites");
        installAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                installAllActionPerformed(evt);
            }
        });

        install.setText("Install Selected");
        install.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                installActionPerformed(evt);
            }
        });
        
        // Favorites sit on the left and the information panel sits on the right above the two
        // buttons, with the prompt label above both.
        GroupLayout layout = new GroupLayout(this.getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.TRAILING)
                            .add(layout.createSequentialGroup()
                                .add(install)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(installAll))
                            .add(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                    .add(jLabel1))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(11, 11, 11)
                .add(jLabel1)
                .add(10, 10, 10)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.BASELINE)
                            .add(installAll)
                            .add(install)))
                    .add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        pack();
    }

    private void installAllActionPerformed(ActionEvent evt) {
    	// get will then select every row and return all favorites.
    	code = ACTION_FAVORITES;
    	this.dispose();
    }

    private void installActionPerformed(ActionEvent evt) {
    	// get will then return the selected rows plus any looked-up addon.
    	code = ACTION_SELECTED;
    	this.dispose();
    }

    private void idFieldInputMethodTextChanged(InputMethodEvent evt) {
        JOptionPane.showMessageDialog(null, "OK");
    }

    private void idFieldActionPerformed(ActionEvent evt) {
    	// Pressing Enter in the id field fires this and shows a plain message box.
    	JOptionPane.showMessageDialog(null, "OK");
    }

    private void idFieldKeyTyped(KeyEvent evt) {
       	// This runs for each typed key, so each key restarts the lookup. interrupt only breaks the
       	// new Addon out of its 500 ms wait; a lookup that is already downloading runs on but skips
       	// its callback.
       	if (thread != null && thread.isAlive()) {
       		FileReporterHandler.verbose("T!! " + Thread.currentThread().getName() + " sends interrupt to thread " + thread.getName());
       		thread.interrupt();
       	}
    	// Stays indeterminate until call resets it after a lookup succeeds or fails with a bad id
    	// or missing data.
    	pb.setIndeterminate(true);
    	thread				= null;
    	addon				= null;
    	// Old results are blanked so they are not mistaken for the new id's.
    	this.nameField.setText("");
    	this.authorField.setText("");
    	// The Addon reads idField itself after its delay, so it sees the text as it stands then,
    	// not at this keystroke. The thread name carries the creation time in milliseconds for the
    	// verbose log.
    	thread = new Thread((addon = new Addon(this, idField)), "Installer" + System.currentTimeMillis());
    	FileReporterHandler.verbose("T++ " + Thread.currentThread().getName() + " creates thread " + thread.getName());
    	thread.start();
    }
    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        // Opens the dialog on the event thread with a throwaway parent frame, so it can run alone.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new AddonInstallerDialog(new JFrame(), true).setVisible(true);
            }
      });
    }

	/**
	 * Called from the lookup thread, not the event thread. The Swing fields are set on the event
	 * thread, which is also the only one that replaces addon.
	 */
	@SuppressWarnings("unchecked")
	public Object call() {
		// The runnable reads whichever Addon the addon field holds when it runs. After a bad id,
		// name and author are still their empty defaults, so both fields come out blank and the
		// bar stops spinning.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				nameField.setText(addon.name);
				authorField.setText(addon.author);
				pb.setIndeterminate(false);
			}
		});
    	return null;
	}

	@SuppressWarnings("unchecked")
	public void set(Vector<Addon> list) {
		// Must run before selected or get, which index into listData.
		this.list.setListData(list);
		listData = list;
		this.repaint();
	}

	public Vector<Addon> selected() {
		// Indices come in ascending order, so the result follows the list order.
		int[] l = list.getSelectedIndices();
		Vector<Addon> v = new Vector<Addon>();
		for (int i = 0; i < l.length; i++) {
			v.add(listData.get(l[i]));
		}
		return v;
	}

	public Vector<Addon> get() {
		// Built fresh on each call; ACTION_NONE gives an empty list.
		Vector<Addon> list = new Vector<Addon>();
		if (code == ACTION_SELECTED) {
			// push selected entries
			Vector<Addon> thisList = selected();
			for (int i = 0; i < thisList.size(); i++)
				list.add(thisList.get(i));
			// if we have an addon in the method slot, add it to the list too
			if (addon != null && addon.name.compareToIgnoreCase("") != 0)
				list.add(addon);
		}
		else if (code == ACTION_FAVORITES) {
			// Selects every row so that selected can be reused; this also changes the visible
			// selection.
			this.list.setSelectionInterval(0, listData.size() - 1);
			Vector<Addon> thisList = selected();
			for (int i = 0; i < thisList.size(); i++)
				list.add(thisList.get(i));
		}
		return list;
	}
}
