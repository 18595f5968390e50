/*
 * Drives AddonInstallerDialog. Typing an addon ID looks up its name and author on the patcher
 * server, and Install Selected hands the addon to the main window's confirm-and-install flow,
 * where it gets its own row. An unknown ID must leave the read-only fields blank and still stop
 * the busy progress bar.
 */
package alsanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class InstallTest {
	/** Types the ID into the dialog's ID field as a key press does */
	private static JTextField typeId(AddonInstallerDialog dialog, String id) throws Exception {
		// The only editable text field is taken as the ID field; the other fields only show
		// looked-up data.
		JTextField idField = Harness.find(dialog.getContentPane(), JTextField.class, JTextField::isEditable);
		// invokeAndWait puts the text and the events on the event thread before the test goes on
		// to wait for results.
		SwingUtilities.invokeAndWait(() -> {
			idField.setText(id);
			// setText fires no key events, so each key listener is handed a KEY_TYPED event for
			// the last character, as if the user had just typed it.
			for (KeyListener l : idField.getKeyListeners()) {
				l.keyTyped(new KeyEvent(idField, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, id.charAt(id.length() - 1)));
			}
		});
		return idField;
	}

	@Test
	public void addonTypedByIdIsInstalledThroughTheMainWindow() throws Exception {
		Harness.prepare();
		// An update whose ZIP holds a second folder, checked against the pending install
		Files.writeString(new File(Harness.game, "Interface/Addons/BagSorter/" + Main.DATA_FILE).toPath(), "1002\nBagSorter\nMiri\n0\n1.3\nnone");
		Harness.run();
		Harness.menu("Install Addons...");
		AddonInstallerDialog dialog = Harness.window(AddonInstallerDialog.class, w -> true);
		typeId(dialog, "1005");
		Harness.waitFor("the looked-up name and author", () -> Harness.find(dialog.getContentPane(), JTextField.class, f -> f.getText().equals("LootLog")) != null
				&& Harness.find(dialog.getContentPane(), JTextField.class, f -> f.getText().equals("Vessa")) != null);
		Harness.click(Harness.button(dialog, "Install Selected"));
		Harness.confirmInstall("LootLog");
		Harness.waitForStatus("BagSorter", "New version 1.4 available!");
		Harness.waitForStatus("LootLog", "Update complete. Current version: 0.9");
		File addon = new File(Harness.game, "Interface/Addons/LootLog");
		assertEquals(Files.readString(new File(Harness.ROOT, "stubs/site/1005/LootLog/LootLog.toc").toPath()),
				Files.readString(new File(addon, "LootLog.toc").toPath()));
		// A file named after the addon and its version shows that the downloaded ZIP is kept
		// inside the installed folder.
		assertTrue(new File(addon, "LootLog-0.9.zip").isFile());
		// The data file's first line is the UID, the same layout as the data files the tests write
		// by hand.
		assertEquals("1005", Files.readAllLines(new File(addon, Main.DATA_FILE).toPath()).get(0));
		// The rebuild listed ChatStamp and OldFrames again, once each
		assertEquals(2, Harness.find(Main.addonListFrame.getContentPane(), JList.class, l -> true).getModel().getSize());
	}

	@Test
	public void unknownIdLeavesTheFieldsEmptyAndStopsTheProgressBar() throws Exception {
		Harness.startServer();
		// Built directly with no owner window, since only the patcher server is needed for a
		// lookup.
		AddonInstallerDialog dialog = new AddonInstallerDialog(null, false);
		typeId(dialog, "9999");
		JProgressBar bar = Harness.find(dialog.getContentPane(), JProgressBar.class, b -> true);
		// The lookup is still under way right after typing, so the bar is busy; it must stop even
		// though the server answers 404 for this ID.
		assertTrue(bar.isIndeterminate());
		Harness.waitFor("the progress bar to stop", () -> !bar.isIndeterminate());
		assertEquals(null, Harness.find(dialog.getContentPane(), JTextField.class, f -> !f.isEditable() && !f.getText().isEmpty()));
	}
}
