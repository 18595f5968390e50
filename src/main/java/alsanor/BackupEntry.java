/*
 * Holds one record of the backup listing: when the backup was made, where its zip lies, the addon
 * uid and name, and the reason.
 */
package alsanor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BackupEntry
{
    public long timestamp;
    public File location;
    public int uid;
    public String name;
    public String reasoning;

    public BackupEntry(long timestamp, File location, int uid, String name, String reasoning) {
	super();
	this.timestamp = timestamp;
	this.location = location;
	this.uid = uid;
	this.name = name;
	this.reasoning = reasoning;
    }

    @Override
    public String toString() {
	Date time = new Date(timestamp);
	SimpleDateFormat fmt = new SimpleDateFormat("d MMM yyyy h:mm a");
	String retval = fmt.format(time);
	// A null name gives "time: reason", otherwise "time: name - reason".
	retval += ": " + (name == null ? reasoning : name + " - " + reasoning);
	return retval;
    }
}
