package alsanor;

/**
 * One addon of the user's favorites on the addon site.
 */
public class FavoritesEntry {
	public int		uid;
	public String	name;
	public String	author;
	public String	version;

	/**
	 * The values come straight from the UID, UIName, UIAuthorName and UIVersion elements of one
	 * Favorite.
	 */
	public FavoritesEntry(int uid, String name, String author, String version) {
		this.uid = uid;
		this.name = name;
		this.author = author;
		this.version = version;
	}
}
