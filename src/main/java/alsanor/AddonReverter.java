/*
 * Reverts the addon and account files in the game folder to the contents of a backup zip on a
 * background thread, reporting through a status field, a progress bar and a done button. run walks
 * the zip once to list the restorable files and backs up their current copies into a new zip in
 * the Backups folder. It then appends that zip to the shared backup listing, deletes the listed
 * files and walks the zip again to write the entries back. The done button stays disabled from the
 * start of run until it finishes or fails.
 */
package alsanor;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class AddonReverter implements Runnable {
    File zip;
    BackupEntry entry;
    /**
     * When true, entries under the account folders are backed up and restored as well as those
     * under the addon folders.
     */
    boolean processSV;
    JTextField status;
    JProgressBar progress;
    JButton done;
    Addon addon;
    
    public AddonReverter(BackupEntry backup, boolean processSavedVars, JTextField status,
            JProgressBar progress, JButton doneButton) {
        super();
        this.processSV = processSavedVars;
        this.zip = backup.location;
        this.entry = backup;
        this.status = status;
        this.progress = progress;
        this.done = doneButton;
    }
    
    /**
     * Walks up the canonical parents of f, starting from its directory, and reports whether the
     * canonical base is among them; a null base means the current directory. Canonical forms
     * resolve ".." first, so with base /games the entry /games/../etc/x becomes /etc/x and fails.
     * A file equal to base fails too, because the walk starts at its parent.
     */
    private static boolean isInside(File base, File f) throws IOException {
        File root = (base == null ? new File("") : base).getCanonicalFile();
        File current = f.getCanonicalFile().getParentFile();
        while (current != null) {
            if (current.equals(root)) return true;
            current = current.getParentFile();
        }
        return false;
    }
    
    /** Both passes restore only files under the addon folders, or the account folders when SavedVariables are restored. */
    private boolean isRestored(File f, File addonsDir, File svDir) {
        return (processSV && AddonUpdateProcess.isChild(f, svDir)) || AddonUpdateProcess.isChild(f, addonsDir);
    }
    
    /**
     * An argument of -1 leaves that part of the bar unchanged, end 0 makes the bar indeterminate,
     * and val -2 adds one to the current value. So (null, -1, -1, -2) only advances the bar, and
     * (text, 0, 1, 1) shows a full bar.
     */
    private void SetStatus(String text, int start, int end, int val) {
        if (text != null) status.setText(text);
        if (start > -1)progress.setMinimum(start);
        
        if (end == 0)
            progress.setIndeterminate(true);
        else if (end > -1) {
            progress.setIndeterminate(false);
            progress.setMaximum(end);
        }
        
        if (val == -2) // -2 is a signal to increment the bar
            progress.setValue(progress.getValue() + 1);
        else if (val > -1) // don't bother with negative values
            progress.setValue(val);
    }
    
    public void run() {
        try {
            done.setEnabled(false);
            // These folders sit under the game folder, while zip entries are resolved under its
            // parent, so only entry names that begin with the game folder's own name can pass
            // isRestored.
            File addonsDir = new File(Main.wowPath, "Interface/Addons");
            File svDir = new File(Main.wowPath, "WTF/Account");
            SetStatus("Preparing for backup before reversion...", 0, 0, 0);
            Vector<File> files = new Vector<File>();
            AddonExtractor zipExtractor = new AddonExtractor(zip);
            zipExtractor.OpenForReading();
            // This first pass only collects files that both the backup and the reversion will
            // touch: non-directory entries that stay inside the game's parent folder and fall
            // under the addon folders, or the account folders when SavedVariables are restored.
            while (zipExtractor.next()) {
                String path = zipExtractor.entryName();
                if (!zipExtractor.entryIsDirectory()) {
                    File f = new File(Main.wowPath.getParentFile(), path);
                    if (!isInside(Main.wowPath.getParentFile(), f)) continue;
                    if (isRestored(f, addonsDir, svDir))
                        files.add(f);
                }
            }
            zipExtractor.Close();
            // Current copies are saved before anything is deleted, and the new zip is recorded in
            // the listing, so the state being replaced can itself be reverted later.
            SetStatus("Backing up before reversion...", 0, files.size(), 0);
            String backupFileName = "backup-rev-" + Main.filetime() + ".zip";
            File backupFile = new File(Main.wowPath, "Backups/" + backupFileName);
            backupFile.createNewFile();
            AddonExtractor backup = new AddonExtractor(backupFile);
            backup.OpenForWriting();
            for (int i = 0; i < files.size(); i++) {
                File thisFile = files.get(i);
                if (AddonUpdateProcess.isChild(thisFile, addonsDir) || AddonUpdateProcess.isChild(thisFile, svDir)) {
                    // Entries are stored by their path relative to the game folder, with '/'
                    // separators.
                    backup.add(thisFile, AddonUpdateProcess.getRelativePath(thisFile, Main.wowPath, '/'));
                    SetStatus(null, -1, -1, -2);
                }
            }
            backup.Close();
            // Appending keeps earlier listing entries; this call blocks while another thread holds
            // the manager open, and Close releases it for the next caller.
            Main.backupManager.OpenForAppending();
            SimpleDateFormat fmt = new SimpleDateFormat("d MMM yyyy h:mm a");
            // The listing text names when the restored backup was made, not when this reversion
            // ran.
            String dt = fmt.format(new Date(entry.timestamp));
            Main.backupManager.AddBackup(backupFile, addon, "Restored backup from " + dt);
            Main.backupManager.Close();
            SetStatus("Cleaning install location...", 0, files.size(), 0);
            for (int i = 0; i < files.size(); i++) {
                // Files already missing are skipped, and only parents inside the addon folders are
                // passed to CleanDirectory, never account folders.
                if (files.get(i).exists()) files.get(i).delete();
                if (AddonUpdateProcess.isChild(files.get(i).getParentFile(), addonsDir))
                    AddonUpdateProcess.CleanDirectory(files.get(i).getParentFile(), true);
                SetStatus(null, -1, -1, -2);
            }
            zipExtractor.OpenForReading();
            SetStatus("Restoring backup files...", 0, files.size(), 0);
            while (zipExtractor.next()) {
                File installLocation = new File(Main.wowPath.getParentFile(), zipExtractor.entryName());
                // Only what the first pass let through is restored: entries inside the game's parent
                // folder that isRestored accepts. Directory entries become directories.
                if (isInside(Main.wowPath.getParentFile(), installLocation) && isRestored(installLocation, addonsDir, svDir)) {
                    // Parent folders are made before the entry itself, so files nested in folders
                    // absent from disk can still be created.
                    installLocation.getParentFile().mkdirs();
                    if (zipExtractor.entryIsDirectory()) {
                        installLocation.mkdirs();
                    } else {
                        installLocation.createNewFile();
                        zipExtractor.write(installLocation); // A file that is not restored ends the restore in an error
                    }
                }
                SetStatus(null, -1, -1, -2);
            }
            zipExtractor.Close();
            SetStatus("Restore Complete", 0, 1, 1);
            done.setEnabled(true);
        } catch (Throwable e) {
            SetStatus("Error - Internal Error Occurred", 0, 1, 0);
            done.setEnabled(true);
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
    }
    
}
