/*
 * Starts the program against a relay of the patcher server that spoils BagSorter's hash, with data
 * files set up so each test follows one path. QuestTracker is updated, and its files and saved
 * variables are backed up. BagSorter is rejected for its hash, and OldFrames ends in error for an
 * ID the server lacks. MapCoords is cancelled at confirmation and then resolved by ID.
 */
package alsanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipFile;

import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class UpdateTest {
	/** Passes the program's requests on to the stand-in server, but BagSorter's patcher data gives another hash */
	private static String wrongHashServer() throws IOException {
		// Port 0 lets the system choose a free port, which is read back for the returned URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// Harness.url ends with a slash, so the path's leading slash is dropped.
			try (InputStream in = new URL(Harness.url + path.substring(1)).openStream()) {
				// ISO-8859-1 maps each byte to one char and back, so body.length() equals the
				// number of bytes sent and the bytes pass through unchanged.
				String body = new String(in.readAllBytes(), "ISO-8859-1");
				// Only BagSorter's patcher data gets another 32-character UIMD5, which the served
				// ZIP's hash does not equal.
				if (path.equals("/patcher/info-1002.xml")) body = body.replaceAll("<UIMD5>\\w+</UIMD5>", "<UIMD5>" + "0".repeat(32) + "</UIMD5>");
				ex.getResponseHeaders().add("Content-Type", "text/xml");
				ex.sendResponseHeaders(200, body.length());
				ex.getResponseBody().write(body.getBytes("ISO-8859-1"));
			} catch (FileNotFoundException e) {
				ex.sendResponseHeaders(404, -1);
			}
			ex.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@BeforeClass
	public static void start() throws Exception {
		Harness.prepare();
		// Set after prepare, which points alsanor.url at the direct server, and before run, so the
		// program reads the relay; Harness.url still names the direct server for the relay itself.
		System.setProperty("alsanor.url", wrongHashServer());
		File addons = new File(Harness.game, "Interface/Addons");
		// Data file lines, as read back below: UID, name, author, stored MD5, version, then a last
		// line "none"; UID 1002 sends BagSorter's check through the spoiled patcher data.
		Files.writeString(new File(addons, "BagSorter/" + Main.DATA_FILE).toPath(), "1002\nBagSorter\nMiri\n0\n1.3\nnone");
		// An account that has no SavedVariables folder
		new File(Harness.game, "WTF/Account/OTHER").mkdirs();
		// An ID that the server does not know, and an addon whose stored hash is out of date
		Files.writeString(new File(addons, "OldFrames/" + Main.DATA_FILE).toPath(), "9999\nOldFrames\nNobody\n0\n1.0\nnone");
		Files.writeString(new File(addons, "MapCoords/" + Main.DATA_FILE).toPath(), "1004\nMapCoords\nTobin\n0\n1.1\nnone");
		Harness.run();
	}

	@Test
	public void outdatedAddonIsBackedUpAndInstalled() throws Exception {
		File addon = new File(Harness.game, "Interface/Addons/QuestTracker");
		Harness.pressRowButton("QuestTracker", "Confirm");
		DownloadConfirmationFrame confirm = Harness.window(DownloadConfirmationFrame.class, w -> true);
		// The confirmation shows both the installed version 2.0 and the offered 2.1.
		assertTrue(Harness.find(confirm.getContentPane(), JTextField.class, f -> f.getText().equals("2.0")) != null);
		assertTrue(Harness.find(confirm.getContentPane(), JTextField.class, f -> f.getText().equals("2.1")) != null);
		Harness.click(Harness.button(confirm, "Install"));
		Harness.waitForStatus("QuestTracker", "Update complete. Current version: 2.1");

		assertEquals(Files.readString(new File(Harness.ROOT, "stubs/site/1001/QuestTracker/QuestTracker.lua").toPath()),
				Files.readString(new File(addon, "QuestTracker.lua").toPath()));
		String xml;
		// The patcher data is fetched straight from Harness.url, so its UIMD5 is the true hash
		// that the data file must now hold.
		try (InputStream in = new URL(Harness.url + "patcher/info-1001.xml").openStream()) {
			xml = new String(in.readAllBytes());
		}
		List<String> wid = Files.readAllLines(new File(addon, Main.DATA_FILE).toPath());
		assertEquals("1001", wid.get(0));
		assertTrue(xml.contains("<UIMD5>" + wid.get(3) + "</UIMD5>"));
		assertEquals("2.1", wid.get(4));

		// Backups are named backup-<uid>-….zip, and exactly one was made for 1001.
		File[] backups = new File(Harness.game, "Backups").listFiles((d, n) -> n.startsWith("backup-1001-") && n.endsWith(".zip"));
		assertEquals(1, backups.length);
		try (ZipFile zip = new ZipFile(backups[0])) {
			// Entry names start with the game folder's own name, here game/.
			assertEquals(Files.readString(new File(Harness.ROOT, "stubs/game/Interface/Addons/QuestTracker/QuestTracker.lua").toPath()),
					new String(zip.getInputStream(zip.getEntry("game/Interface/Addons/QuestTracker/QuestTracker.lua")).readAllBytes()));
			// The addon's saved variables are backed up from both account and realm character
			// folders, with .bak files included, but another addon's saved variables are not.
			assertTrue(zip.getEntry("game/WTF/Account/DEMO/SavedVariables/QuestTracker.lua") != null);
			assertTrue(zip.getEntry("game/WTF/Account/DEMO/SavedVariables/QuestTracker.lua.bak") != null);
			assertTrue(zip.getEntry("game/WTF/Account/DEMO/Realm/Hero/SavedVariables/QuestTracker.lua") != null);
			assertTrue(zip.getEntry("game/WTF/Account/DEMO/SavedVariables/MapCoords.lua") == null);
		}
		String listing = Files.readString(new File(Harness.game, Main.REL_BACKUPLIST).toPath());
		// Each listing entry holds, on successive lines, the backup path, the UID, the addon name
		// and a description.
		assertTrue(listing, listing.contains(backups[0].getAbsolutePath() + "\n1001\nQuestTracker\nInstalled version 2.1"));
	}

	@Test
	public void downloadThatDoesNotMatchItsHashIsNotOffered() throws Exception {
		// The relayed MD5 cannot match the download, so the row ends in error before any
		// confirmation is offered.
		Harness.waitForStatus("BagSorter", "Error - Bad content retrieved");
	}

	@Test
	public void unknownIdEndsItsRowInError() throws Exception {
		Harness.waitForStatus("OldFrames", "Error - ");
		// The name cell takes the ERROR colour.
		assertEquals(AddonUpdateProcess.ERROR, Harness.cell("OldFrames", 0).getBackground());
	}

	@Test
	public void cancelledConfirmationAsksForTheIdAndTriesAgain() throws Exception {
		Harness.pressRowButton("MapCoords", "Confirm");
		// Cancelling the confirmation suspends the row for more information instead of ending it.
		Harness.click(Harness.button(Harness.window(DownloadConfirmationFrame.class, w -> true), "Cancel"));
		Harness.waitForStatus("MapCoords", "Suspended: More Information Required");
		Harness.pressRowButton("MapCoords", "Resolve");
		// Giving 1004 leads to a fresh confirmation, and confirming it installs 1.2.
		Harness.answer("1004", "OK");
		Harness.confirmInstall("MapCoords");
		Harness.waitForStatus("MapCoords", "Update complete. Current version: 1.2");
	}
}
