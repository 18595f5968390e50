/*
 * Starts the program on the sample game and checks the main window. MapCoords must be up to date
 * and QuestTracker must offer an update. The three unregistered folders must be listed in the
 * updater frame.
 */
package alsanor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JList;

import org.junit.Test;

public class StartTest {
	@Test
	public void startListsRegisteredAddonsAsRowsAndTheOtherFoldersInTheUpdaterFrame() throws Exception {
		Harness.start();
		Harness.waitForStatus("MapCoords", "Addon is up-to-date");
		Harness.waitForStatus("QuestTracker", "New version 2.1 available!");
		// Two registered addons with three cells per row (name, button, status) give six
		// components.
		assertEquals(6, Main.f.getComponentPane().getComponentCount());
		// The name cell's colour follows the row's state, and the status cell shows SUSPENDED
		// while the update waits for confirmation.
		assertEquals(AddonUpdateProcess.COMPLETE, Harness.cell("MapCoords", 0).getBackground());
		assertEquals(AddonUpdateProcess.SUSPENDED, Harness.cell("QuestTracker", 2).getBackground());
		JList<?> list = Harness.find(Main.addonListFrame.getContentPane(), JList.class, l -> true);
		File addons = new File(Harness.game, "Interface/Addons");
		List<File> expected = Arrays.asList(new File(addons, "BagSorter"), new File(addons, "ChatStamp"), new File(addons, "OldFrames"));
		assertEquals(3, list.getModel().getSize());
		// The order is not fixed, so each entry is only checked for membership.
		for (int i = 0; i < 3; i++) {
			assertEquals(true, expected.contains(list.getModel().getElementAt(i)));
		}
	}
}
