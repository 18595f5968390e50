/*
 * A dialog that asks for an account name and password and records whether OK was pressed. After it
 * closes, getStatus tells whether the values were confirmed, and getUsername and getPassword read
 * the fields. The fields keep their text after dispose.
 */
package alsanor;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Asks for the user name and password of the addon site. The password is handed on only as its
 * MD5 hash.
 */
public class GetUsernameDialog extends JDialog {
	/**
	 * Starts as cancel, so closing the window and pressing Cancel both report CANCEL_OPTION; only
	 * the OK listener changes it.
	 */
	private int				status	= JOptionPane.CANCEL_OPTION;
	private JTextField		usernameField;
	private JPasswordField	passwordField;

	public GetUsernameDialog(Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
	}

	private void initComponents() {
		JLabel info = new JLabel("Please enter your addon site account:");
		JLabel jLabel1 = new JLabel("User name");
		JLabel jLabel2 = new JLabel("Password");
		usernameField = new JTextField(16);
		passwordField = new JPasswordField(16);
		JButton okBtn = new JButton("OK");
		JButton cancelBtn = new JButton("Cancel");
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle(Main.APPTITLE);
		okBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				status = JOptionPane.OK_OPTION;
				dispose();
			}
		});
		cancelBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				dispose();
			}
		});
		// Makes Enter in either field press OK.
		getRootPane().setDefaultButton(okBtn);

		// The horizontal groups put the two labels in one column and the fields in the next, with
		// OK and Cancel aligned right below them. The vertical groups line up each label with its
		// field on the text baseline.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.addContainerGap()
				.add(layout.createParallelGroup(GroupLayout.LEADING)
					.add(info)
					.add(layout.createSequentialGroup()
						.add(layout.createParallelGroup(GroupLayout.LEADING)
							.add(jLabel1)
							.add(jLabel2))
						.addPreferredGap(LayoutStyle.RELATED)
						.add(layout.createParallelGroup(GroupLayout.LEADING)
							.add(usernameField)
							.add(passwordField)))
					.add(GroupLayout.TRAILING, layout.createSequentialGroup()
						.add(okBtn)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(cancelBtn)))
				.addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.addContainerGap()
				.add(info)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(layout.createParallelGroup(GroupLayout.BASELINE)
					.add(jLabel1)
					.add(usernameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.RELATED)
				.add(layout.createParallelGroup(GroupLayout.BASELINE)
					.add(jLabel2)
					.add(passwordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.RELATED)
				.add(layout.createParallelGroup(GroupLayout.BASELINE)
					.add(okBtn)
					.add(cancelBtn))
				.addContainerGap()));
		// pack sizes the dialog to the layout's preferred sizes, with the fields 16 columns wide.
		pack();
	}

	/** @return JOptionPane.OK_OPTION once OK was pressed, JOptionPane.CANCEL_OPTION otherwise */
	public int getStatus() {
		return status;
	}

	public String getUsername() {
		return usernameField.getText();
	}

	/** @return the MD5 hash of the password, in lowercase hex */
	public String getPassword() throws NoSuchAlgorithmException {
		// The password chars become a String encoded with the platform default charset before
		// hashing, so the 16-byte digest depends on that encoding for non-ASCII characters.
		byte[] hash = MessageDigest.getInstance("MD5").digest(new String(passwordField.getPassword()).getBytes());
		// BigInteger with signum 1 reads the 16 bytes as a positive number, and %032x pads it back
		// to 32 digits; a hash starting with byte 00 would otherwise print as 30 digits or fewer.
		return String.format("%032x", new BigInteger(1, hash));
	}
}
