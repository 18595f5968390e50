/*
 * Registers the three unregistered addon folders once for the whole class, then follows each
 * folder through resolution. BagSorter matches a single favorite, so it gets its UID at once.
 * ChatStamp matches several, and the UID 1003 is chosen in MatchesFrame. OldFrames matches none,
 * so the user is asked for an ID.
 */
package alsanor;

import static org.junit.Assert.assertFalse;

import java.awt.Container;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResolveTest {
	@BeforeClass
	public static void registerTheUnknownFolders() throws Exception {
		Harness.start();
		Harness.menu("Unregistered Folders...");
		UpdaterFrame frame = Harness.window(UpdaterFrame.class, w -> true);
		// The list is picked as the one holding three entries, one per unregistered folder.
		JList<?> list = Harness.find(frame.getContentPane(), JList.class, l -> l.getModel().getSize() == 3);
		// Selecting indexes 0 to 2 registers all three folders in one press.
		list.setSelectionInterval(0, 2);
		Harness.click(Harness.button(frame, "Register Selected"));
	}

	@Test
	public void singleFavoriteMatchGivesTheUid() throws Exception {
		Harness.waitForStatus("BagSorter", "New version 1.4 available!");
	}

	@Test
	public void severalMatchesAreResolvedInTheMatchesFrame() throws Exception {
		Harness.waitForStatus("ChatStamp", "Suspended: Clarification Required");
		Harness.pressRowButton("ChatStamp", "Resolve");
		MatchesFrame frame = Harness.window(MatchesFrame.class, w -> true);
		JList<?> list = Harness.find(frame.getContentPane(), JList.class, l -> true);
		for (int i = 0; i < list.getModel().getSize(); i++) {
			// Each entry ends with its UID in parentheses; the entry for 1003 is the one selected.
			if (list.getModel().getElementAt(i).toString().endsWith("(1003)")) list.setSelectedIndex(i);
		}
		Harness.click(Harness.button(frame, "OK"));
		Harness.waitForStatus("ChatStamp", "New version 3.0 available!");
	}

	@Test
	public void noMatchAsksForANumberAndCancelRemovesTheFolder() throws Exception {
		Harness.waitForStatus("OldFrames", "Suspended: More Information Required");
		Harness.pressRowButton("OldFrames", "Resolve");
		// "abc" is not a number, so an error message comes first and then the ID prompt opens
		// again; cancelling that prompt drops the folder.
		Harness.answer("abc", "OK");
		Harness.answer(null, "OK"); // the message that it is not a number
		// Waits for the input prompt to be back before cancelling it.
		Harness.window(JDialog.class, w -> Harness.find((Container) w, JOptionPane.class, o -> o.getWantsInput()) != null);
		Harness.answer(null, "Cancel");
		Harness.waitForStatus("OldFrames", "Cancelled - User removed from updater");
		// Removing the folder from the updater deletes its data file.
		assertFalse(new File(Harness.game, "Interface/Addons/OldFrames/" + Main.DATA_FILE).exists());
	}
}
