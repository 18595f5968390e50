/*
 * Installs the QuestTracker update, then restores its backup twice through BackupRestoreDialog.
 * The first restore leaves saved variables alone and the second puts them back too. Finally a
 * hand-made ZIP is added to the backup list and restored, checking which of its entries come back
 * into the game folder.
 */
package alsanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class RestoreTest {
	private static void restore(BackupRestoreDialog dialog, JTextField status) throws Exception {
		// Clears the status first, so the wait can only pass on a new "Restore Complete" and not
		// on the one left by an earlier restore.
		SwingUtilities.invokeAndWait(() -> status.setText(""));
		Harness.click(Harness.button(dialog, "Restore"));
		// Done being enabled as well shows that the restore has fully finished.
		Harness.waitFor("the restore", () -> status.getText().equals("Restore Complete") && Harness.button(dialog, "Done").isEnabled());
	}

	@Test
	public void restoringAnUpdateBackupPutsTheOldFilesBackAndBacksUpWhatItReplaced() throws Exception {
		Harness.start();
		Harness.confirmInstall("QuestTracker");
		Harness.waitForStatus("QuestTracker", "Update complete.");
		// Changed after the update, so each restore shows whether saved variables were put back or
		// left alone.
		File sv = new File(Harness.game, "WTF/Account/DEMO/SavedVariables/QuestTracker.lua");
		Files.writeString(sv.toPath(), "QuestTrackerDB = { quests = 99 }\n");

		Harness.menu("Restore Backup...");
		BackupRestoreDialog dialog = Harness.window(BackupRestoreDialog.class, w -> true);
		JList<?> list = Harness.find(dialog.getContentPane(), JList.class, l -> true);
		// Index 0 is taken as the QuestTracker update's backup.
		list.setSelectedIndex(0);
		JTextField status = Harness.find(dialog.getContentPane(), JTextField.class, f -> true);
		// First without the SavedVariables, then with them
		Harness.click(Harness.button(dialog, "Restore Saved Variables"));
		// The check box starts selected, so this click turns it off.
		Harness.waitFor("the choice", () -> !Harness.button(dialog, "Restore Saved Variables").isSelected());
		restore(dialog, status);
		File original = new File(Harness.ROOT, "stubs/game");
		assertEquals(Files.readString(new File(original, "Interface/Addons/QuestTracker/QuestTracker.lua").toPath()),
				Files.readString(new File(Harness.game, "Interface/Addons/QuestTracker/QuestTracker.lua").toPath()));
		// Saved variables were left exactly as changed after the update.
		assertEquals("QuestTrackerDB = { quests = 99 }\n", Files.readString(sv.toPath()));

		Harness.click(Harness.button(dialog, "Restore Saved Variables"));
		Harness.waitFor("the choice", () -> Harness.button(dialog, "Restore Saved Variables").isSelected());
		restore(dialog, status);
		assertEquals(Files.readString(new File(original, "WTF/Account/DEMO/SavedVariables/QuestTracker.lua").toPath()), Files.readString(sv.toPath()));
		String listing = Files.readString(new File(Harness.game, Main.REL_BACKUPLIST).toPath());
		// The listing gains an entry recording the restore itself.
		assertTrue(listing, listing.contains("\n0\nRestored backup from "));

		Harness.click(Harness.button(dialog, "Done"));
		// With the old files back, the row offers 2.1 again.
		Harness.waitForStatus("QuestTracker", "New version 2.1 available!");

		// A backup from elsewhere, with a directory entry and a file outside the addon and account folders
		File elsewhere = new File(Harness.game, "Backups/backup-elsewhere.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(elsewhere))) {
			zip.putNextEntry(new ZipEntry("game/Cache/cache.txt"));
			zip.write("cache from the backup\n".getBytes());
			// A directory entry with no data comes before the file inside it; the restore must
			// still write that file.
			zip.putNextEntry(new ZipEntry("game/Interface/Addons/MapCoords/"));
			zip.putNextEntry(new ZipEntry("game/Interface/Addons/MapCoords/MapCoords.lua"));
			zip.write("-- MapCoords from the backup\n".getBytes());
		}
		// Added straight through the backup manager, opened for appending and closed again, so
		// that the new dialog lists it.
		Main.backupManager.OpenForAppending();
		Main.backupManager.AddBackup(elsewhere, null, "From elsewhere");
		Main.backupManager.Close();
		Harness.menu("Restore Backup...");
		// The predicate excludes the first dialog object, so only a newly opened dialog is
		// returned.
		BackupRestoreDialog again = Harness.window(BackupRestoreDialog.class, w -> w != dialog);
		JList<?> entries = Harness.find(again.getContentPane(), JList.class, l -> true);
		// The appended backup is taken as the last entry in the list.
		entries.setSelectedIndex(entries.getModel().getSize() - 1);
		assertTrue(entries.getSelectedValue().toString().endsWith(": From elsewhere"));
		restore(again, Harness.find(again.getContentPane(), JTextField.class, f -> true));
		assertEquals("-- MapCoords from the backup\n", Files.readString(new File(Harness.game, "Interface/Addons/MapCoords/MapCoords.lua").toPath()));
		// Cache/cache.txt keeps the game's own content, because only addon and account entries are
		// restored from the ZIP.
		assertEquals(Files.readString(new File(original, "Cache/cache.txt").toPath()), Files.readString(new File(Harness.game, "Cache/cache.txt").toPath()));
	}
}
