/*
 * Wraps a zip archive file, either for writing entries into it or for reading its entries one at a
 * time and copying each one to disk. Reading goes OpenForReading, then next in a loop with
 * entryName, entryIsDirectory, entryMatches or write on the current entry, then Close. Writing
 * goes OpenForWriting, then add, then Close. Each open call first closes whatever was already
 * open. The constructors accept the RAR type, but opening, adding and reading entries for it throw
 * UnsupportedOperationException.
 */
package alsanor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class AddonExtractor {
	private File					file			= null;
	/**
	 * Fixed at construction to TYPE_ZIP or TYPE_RAR.
	 */
	private int						filetype;
	public static final int			TYPE_ZIP		= 1;
	public static final int			TYPE_RAR		= 2;
	private FileOutputStream		fos				= null;
	private OutputStream			out				= null;
	private Enumeration<? extends ZipEntry>	listing	= null;
	private InputStream				in				= null;
	private ZipFile					infile			= null;
	/**
	 * Current entry, set by next; the entry methods refuse to work before the first call to next.
	 */
	private ZipEntry				nextEntry		= null;
	
	/**
	 * The type comes from the last four characters, so 'pack.ZIP' gives .ZIP, which matches
	 * ignoring case. A name shorter than four characters makes getExtension throw.
	 */
	public AddonExtractor(File f) {
		file = f;
        String ext = getExtension();
		FileReporterHandler.verbose("Z!! " + Thread.currentThread().getName() + " Identified archive type: " + ext);
        if (ext.compareToIgnoreCase(".zip") == 0)
        	filetype = TYPE_ZIP;
        else if (ext.compareToIgnoreCase(".rar") == 0)
        	filetype = TYPE_RAR;
        else
        	throw new UnsupportedOperationException("Unknown archive format");
	}
	
	public AddonExtractor(File f, int type) {
		if (type != TYPE_ZIP && type != TYPE_RAR)
			throw new UnsupportedOperationException("Unknown archive format");
		file = f;
		filetype = type;
	}
	
	/**
	 * Overwrites the file; the archive is complete only after Close writes the zip directory.
	 */
	public void OpenForWriting() throws IOException {
		this.Close();
		if (filetype == TYPE_ZIP) {
			FileOutputStream fos = new FileOutputStream(file);
			out = new ZipOutputStream(fos);
		}
		else if (filetype == TYPE_RAR) {
			throw new UnsupportedOperationException("Writing of RAR files is NYI");
		}
	}
	
	public void OpenForReading() throws IOException {
		this.Close();
		if (filetype == TYPE_ZIP) {
			infile = new ZipFile(file);
			listing = infile.entries();
		}
		else {
			throw new UnsupportedOperationException("Reading of archives of type " + filetype + " is NYI");
		}
	}
	
	/**
	 * Closing the ZipOutputStream finishes the archive and also closes the file stream under it.
	 */
	public void Close() throws IOException {
		if (out != null)
			out.close();
		if (in != null)
			in.close();
		if (fos != null)
			fos.close();
		if (infile != null)
			infile.close();
		out = null;
		in	= null;
		fos = null;
		infile = null;
	}
	
	/**
	 * path is the entry name inside the archive. For a directory, only the named entry is written,
	 * with no data.
	 */
	public void add(File f, String path) throws IOException {
		if (out == null)
			throw new IOException("Archive is not ready for writing");
		if (filetype == TYPE_ZIP) {
			ZipOutputStream zip = (ZipOutputStream)out;
			ZipEntry ze = new ZipEntry(path);
			zip.putNextEntry(ze);
			// copy the file if it's an actual file
			if (f.isFile()) {
				FileInputStream in = new FileInputStream(f);
				// copy the data across
				int b;
				while ((b = in.read()) != -1) {
					zip.write(b);
				}
				in.close();
			}
			zip.closeEntry();
		} 
		else {
			throw new UnsupportedOperationException("Adding to archive type " + filetype + " is not yet implemented");
		}
	}
	
	public boolean next() {
		// Returns false when nothing is open for reading, which includes any RAR archive.
		if (infile == null)
			return false;
		if (filetype == TYPE_ZIP) {
			if (listing.hasMoreElements()) {
				nextEntry = listing.nextElement();
				return true;
			}
			else {
				return false;
			}
		}
		else {
			throw new UnsupportedOperationException("Checking element status of archive type " + filetype + " is NYI");
		}
	}
	
	public boolean entryIsDirectory() throws IOException {
		if (filetype == TYPE_ZIP) {
			if (nextEntry == null)
				throw new IOException("No entry");
			return nextEntry.isDirectory();
		}
		else {
			throw new UnsupportedOperationException("Getting entries for archive type " + filetype + " is NYI");
		}
	}
	
	public String entryName() throws IOException {
		if (filetype == TYPE_ZIP) {
			if (nextEntry == null)
				throw new IOException("No entry");
			return nextEntry.getName();
		}
		else {
			throw new UnsupportedOperationException("Getting entries for archive type " + filetype + " is NYI");
		}
	}
	
	public boolean entryMatches(String pattern, boolean caseInsensitive) throws IOException {
		Pattern p = Pattern.compile(pattern, Pattern.CANON_EQ | (caseInsensitive ? Pattern.CASE_INSENSITIVE : 0));
		// find accepts a match anywhere in the name, so the pattern \.toc$ matches Foo/Foo.toc.
		return p.matcher(entryName()).find();
	}
	
	public int size() throws IOException {
		if (filetype == TYPE_ZIP) {
			if (infile == null)
				throw new IOException("Input stream is closed");
			// Counts entries, not bytes.
			return infile.size();
		}
		else {
			throw new UnsupportedOperationException("Getting size of a type " + filetype + " archive is NYI");
		}
	}
	
	public void write(File f) throws IOException {
		if (filetype == TYPE_ZIP) {
			if (infile == null || nextEntry == null)
				throw new IOException("No entry");
			// Creates or overwrites f; its parent folder must already exist, or FileOutputStream
			// throws.
			BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(f));
			in = infile.getInputStream(nextEntry);
			int b;
			while ((b = in.read()) != -1)
				os.write(b);
			os.flush();
			os.close();
			in.close();
		}
		else {
			throw new UnsupportedOperationException("Reading entries from type " + filetype + " archives is NYI");
		}
	}
	
	public String getExtension(){
		return file.getName().substring(file.getName().length() - 4);
	}
}
