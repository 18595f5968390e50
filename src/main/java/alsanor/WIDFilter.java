package alsanor;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the addon data file (Main.DATA_FILE), and directories too when asked to.
 */
public class WIDFilter implements FileFilter {
	private boolean acceptDirectories;

	public WIDFilter(boolean acceptDirectories) {
		this.acceptDirectories = acceptDirectories;
	}

	public boolean accept(File f) {
		// Directories are decided by the flag alone, whatever their name. Files must match
		// Main.DATA_FILE, ignoring case.
		if (f.isDirectory()) return acceptDirectories;
		return f.getName().equalsIgnoreCase(Main.DATA_FILE);
	}
}
