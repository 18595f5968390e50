package alsanor;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts everything but ZIP archives.
 */
public class NonZipFilter implements FileFilter {
	public boolean accept(File f) {
		// Directories pass even when named *.zip. The extension check ignores case, so "A.ZIP" is
		// rejected.
		return !(f.isFile() && f.getName().toLowerCase().endsWith(".zip"));
	}
}
