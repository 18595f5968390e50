/*
 * Drives the running application through a harness. It makes a manual backup and checks the
 * archive's contents against the stub game tree. It then checks that the scan still ends without a
 * WTF folder and that the restore dialog lists the single backup.
 */
package alsanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javax.swing.JList;

import org.junit.Test;

public class BackupTest {
	@Test
	public void manualBackupHoldsEveryFileUnderItsPathAndShowsInTheRestoreList() throws Exception {
		Harness.start();
		Harness.waitForStatus("MapCoords", "Addon is up-to-date");
		Harness.menu("Manual Backup...");
		ManualBackupDialog dialog = Harness.window(ManualBackupDialog.class, w -> true);
		Harness.waitFor("the scan", () -> Harness.button(dialog, "Backup").isEnabled());
		Harness.click(Harness.button(dialog, "Backup"));
		File listing = new File(Harness.game, Main.REL_BACKUPLIST);
		Harness.waitFor("the listing", () -> Files.readString(listing.toPath()).contains("Manual Complete Backup"));
		File[] backups = new File(Harness.game, "Backups").listFiles((d, n) -> n.startsWith("backup-manual-"));
		assertEquals(1, backups.length);
		// Each path in the stub tree maps to an entry name under game/. An entry must exist
		// exactly for regular files under Interface or WTF, with text equal to the file's, so
		// directories and other files must be absent.
		try (ZipFile zip = new ZipFile(backups[0]); Stream<Path> files = Files.walk(new File(Harness.ROOT, "stubs/game").toPath())) {
			for (Path p : (Iterable<Path>) files::iterator) {
				String name = "game/" + new File(Harness.ROOT, "stubs/game").toPath().relativize(p).toString();
				boolean selected = Files.isRegularFile(p) && (name.startsWith("game/Interface/") || name.startsWith("game/WTF/"));
				assertEquals(name, selected, zip.getEntry(name) != null);
				if (selected) assertEquals(Files.readString(p), new String(zip.getInputStream(zip.getEntry(name)).readAllBytes()));
			}
		}
		Harness.click(Harness.button(dialog, "Exit"));
		// Without a WTF/Account folder the scan still ends
		assertTrue(new File(Harness.game, "WTF").renameTo(new File(Harness.home, "WTF")));
		Harness.menu("Manual Backup...");
		// The filter skips the first dialog so the newly opened one is found.
		ManualBackupDialog again = Harness.window(ManualBackupDialog.class, w -> w != dialog);
		Harness.waitFor("the scan without WTF", () -> Harness.button(again, "Backup").isEnabled());
		Harness.click(Harness.button(again, "Exit"));

		Harness.menu("Restore Backup...");
		BackupRestoreDialog restore = Harness.window(BackupRestoreDialog.class, w -> true);
		JList<?> list = Harness.find(restore.getContentPane(), JList.class, l -> true);
		// The second dialog exits without backing up, so the listing still holds one entry.
		assertEquals(1, list.getModel().getSize());
		assertTrue(list.getModel().getElementAt(0).toString().endsWith(": Manual Complete Backup"));
	}
}
