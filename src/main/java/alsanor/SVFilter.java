package alsanor;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the SavedVariables files of one addon folder: <Folder>.lua and <Folder>.lua.bak
 */
public class SVFilter implements FileFilter {
	private String name;

	public SVFilter(String addonFolderName) {
		name = addonFolderName;
	}

	public boolean accept(File f) {
		// Names are compared ignoring case. For folder "Foo", "foo.LUA" and "Foo.lua.bak" pass,
		// but "Foo.lua.old" does not.
		return f.isFile() && (f.getName().equalsIgnoreCase(name + ".lua") || f.getName().equalsIgnoreCase(name + ".lua.bak"));
	}
}
