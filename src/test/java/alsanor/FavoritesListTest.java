/*
 * Checks that FavoritesList fills itself from the favorites the patcher server gives for
 * Main.Username. It matches entries by name or by author regardless of case. It stays empty for
 * the default user and for a user the server holds nothing for.
 */
package alsanor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

public class FavoritesListTest {
	@Test
	public void favoritesMatchByNameOrAuthorIgnoringCase() throws Exception {
		Harness.startServer();
		// Each test uses a fresh temporary file, and the last assertion shows that the fetched
		// list is written to it.
		Main.FAVS_FILE = File.createTempFile("favorites", ".wic").getPath();
		Main.Username = "demo";
		Main.Password = "5eb65d433a752f20d1da4eb86c784c8a";
		FavoritesList favorites = new FavoritesList();
		assertEquals(4, favorites.size());
		Vector<FavoritesEntry> byName = favorites.match("chatstamp", "Nobody");
		assertEquals(1, byName.size());
		assertEquals(1003, byName.get(0).uid);
		assertEquals("3.0", byName.get(0).version);
		// The name matches nothing, so both results come through the upper-case author alone.
		Vector<FavoritesEntry> byAuthor = favorites.match("Unknown", "ALDREN");
		assertEquals(2, byAuthor.size());
		assertEquals(0, favorites.match("OldFrames", "Nobody").size());
		assertEquals(true, Files.readString(new File(Main.FAVS_FILE).toPath()).contains("<UID>1004</UID>"));
	}

	@Test
	public void favoritesAreEmptyForTheDefaultUserAndWhenTheServerHasNone() throws Exception {
		Harness.startServer();
		Main.FAVS_FILE = File.createTempFile("favorites", ".wic").getPath();
		Main.Username = Main.UN_DEFAULT;
		assertEquals(0, new FavoritesList().size());
		Main.Username = "stranger";
		assertEquals(0, new FavoritesList().size());
	}
}
