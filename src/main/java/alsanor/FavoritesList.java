/*
 * Fetches the user's favorites XML and saves the raw reply to Main.FAVS_FILE. It then fills itself
 * with one FavoritesEntry per Favorite element, read with regular expressions rather than an XML
 * parser. Any network, file or parse failure logs an error and leaves the list empty.
 */
package alsanor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The user's favorites, fetched from the patcher server and kept in Main.FAVS_FILE. The list is
 * empty for the default user or when the server cannot be reached.
 */
public class FavoritesList extends Vector<FavoritesEntry> {
	/**
	 * DOTALL and the lazy group let one match span lines yet stop at the first closing tag, so
	 * each Favorite is read on its own.
	 */
	private static final Pattern	FAVORITE	= Pattern.compile("<Favorite>(.+?)</Favorite>", Pattern.DOTALL);

	public FavoritesList() {
		if (Main.Username == null || Main.Username.equals(Main.UN_DEFAULT)) return;
		String surl = Main.WOWI_URL + String.format(Main.FAVS_FORMAT, Main.Username, Main.Password);
		try {
			FileReporterHandler.verbose("I++ " + Thread.currentThread().getName() + " fetches favorites from " + surl);
			InputStream in = new URL(surl).openStream();
			byte[] xml = in.readAllBytes();
			in.close();
			// The reply is saved before parsing, so the file is written even when a favorite later
			// fails to parse.
			Files.write(new File(Main.FAVS_FILE).toPath(), xml);
			Matcher m = FAVORITE.matcher(new String(xml, "UTF-8"));
			while (m.find()) {
				String e = m.group(1);
				add(new FavoritesEntry(Integer.parseInt(Element(e, "UID")), Element(e, "UIName"), Element(e, "UIAuthorName"), Element(e, "UIVersion")));
			}
		} catch (IOException e) {
			FileReporterHandler.err("Unable to retrieve favorites: " + e);
			clear();
		} catch (IllegalArgumentException e) {
			FileReporterHandler.err("Unable to read favorites: " + e.getMessage());
			clear();
		}
	}

	private static String Element(String xml, String element) {
		Matcher m = Pattern.compile("<" + element + ">(.*?)</" + element + ">").matcher(xml);
		if (!m.find()) throw new IllegalArgumentException("Favorite missing <" + element + "> element");
		return m.group(1);
	}

	/**
	 * @return the favorites whose name or author equals the given one, ignoring case
	 */
	public Vector<FavoritesEntry> match(String name, String author) {
		Vector<FavoritesEntry> matches = new Vector<FavoritesEntry>();
		for (int i = 0; i < size(); i++) {
			FavoritesEntry e = get(i);
			if (e.name.equalsIgnoreCase(name) || e.author.equalsIgnoreCase(author)) matches.add(e);
		}
		return matches;
	}
}
