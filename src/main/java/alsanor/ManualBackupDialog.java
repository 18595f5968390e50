/*
 * Scans the addon folder and the account saved-variables folder under Main.wowPath, sorts the
 * files it finds into categories and shows totals, then on request writes the selected categories
 * into a ZIP archive that it records with Main.backupManager. The dialog is its own Runnable: the
 * constructor starts a daemon thread whose first pass through run does the scan, sets ready and
 * unlocks the controls. Each Backup click starts another thread on the same object, which sees
 * ready already set and takes the backup branch instead. Scan results sit in volatile fields
 * shared by these threads and by the checkbox handlers, which recount them through UpdateControls,
 * while SetStatus drives the progress bar and a four-line status history.
 */
package alsanor;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Dialog housing to manage the manual backup creation process
 */
public class ManualBackupDialog extends javax.swing.JDialog implements Runnable {

    /** Dual responsibilities. First, prime and run the scan, then lock the dialog on completion to wait for user response */
    private Thread thisThread = null;
    // The following are expected to be thread-safe by virtue of being created by the given thread and only exported to another thread if that thread is interruptable
    /** Files of registered addons */
    private volatile Vector<File> addonFiles = new Vector();
    /** Registered addon folder count */
    private volatile int addonDirectories = 0;
    /** Unregistered files in main folders */
    private volatile Vector<File> unregAddons = new Vector();
    /** Unregistered folders */
    private volatile int unregDirectories = 0;
    /** Files in SavedVariables */
    private volatile Vector<File> svFiles = new Vector();
    /** SavedVariable folder count */
    private volatile int svDirectories = 0;
    /** The files that will be added to the backup (updater config.) */
    private volatile Vector<File> configFiles = new Vector();
    /** The files that will be added to the backup (ZIP archives) */
    private volatile Vector<File> residentZips = new Vector();
    /** The total size of all scanned files */
    private volatile long bytes = 0;
    /** Set to true once folder scan is complete */
    private volatile boolean ready = false;

    /**
     * Rolling history of the last four status messages shown in taStatus; SetStatus shifts them up
     * by one per message, so they start empty and the first few messages appear below blank lines.
     */
    private volatile String line1 = "";
    private volatile String line2 = "";
    private volatile String line3 = "";
    private volatile String line4 = "";

    /**
     * Roots of the two scans, fixed in the constructor before the scan thread starts because run
     * and the classification helpers read them from that thread.
     */
    private File addonsDir;
    private File svDir;

    /** 
     * Creates new form ManualBackupDialog 
     * @param parent containing frame
     * @param modal true for inter-operation suspension
     */
    public ManualBackupDialog(java.awt.Frame parent, boolean modal) {
        // initComponents must finish before the thread below is started, since the scan writes
        // into the status field and progress bar straight away.
        super(parent, modal);
        initComponents();
        // The addon root is also the boundary that isRegisteredFile and isUnregisteredAddonFile
        // stop climbing at, so changing it changes how every file is classified.
        addonsDir = new File(Main.wowPath,"Interface/Addons");
        svDir = new File(Main.wowPath,"WTF/Account");
        // Key thing to notice below is that the constructor process starts the scan
        thisThread = new Thread(this, "MBD-"+ java.util.Calendar.getInstance().getTimeInMillis() );
        FileReporterHandler.verbose("T++ "+ Thread.currentThread().getName() +" creates thread "+ thisThread.getName());
        // As a daemon the scan thread does not keep the JVM alive if the application exits while
        // it is still walking the folders.
        thisThread.setDaemon(true);
        thisThread.start();
    }

    /**
     * Field initializers run after super() and before the constructor body, so both filters
     * already exist when the scan thread starts and calls processList.
     */
    private WIDFilter widfilter = new WIDFilter(false);
    private NonZipFilter nzfilter = new NonZipFilter();

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        cbSV = new javax.swing.JCheckBox();
        cbUnregistered = new javax.swing.JCheckBox();
        cbConfig = new javax.swing.JCheckBox();
        cbZips = new javax.swing.JCheckBox();
        cbVerify = new javax.swing.JCheckBox();
        btnBackup = new javax.swing.JButton();
        btnExit = new javax.swing.JButton();
        fieldStatus = new javax.swing.JTextField();
        progress = new javax.swing.JProgressBar();
        jLabel1 = new javax.swing.JLabel();
        fieldFolders = new javax.swing.JTextField();
        fieldFiles = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        fieldUncompressed = new javax.swing.JTextField();
        jScrollPane1 = new javax.swing.JScrollPane();
        taStatus = new javax.swing.JTextArea();

        // Closing the window with the title-bar button does nothing; the Exit button is the only
        // path that interrupts the scan and disposes the dialog.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Backup Manager");
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("Options"));

        // Every option starts selected but disabled; SetBackupEnabled(true) unlocks them once the
        // scan has finished, so no selection can change while the lists are still filling.
        cbSV.setSelected(true);
        cbSV.setText("Backup Saved Variables");
        cbSV.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        cbSV.setEnabled(false);
        cbSV.setMargin(new java.awt.Insets(0, 0, 0, 0));
        cbSV.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbSVActionPerformed(evt);
            }
        });

        cbUnregistered.setSelected(true);
        cbUnregistered.setText("Backup Unregistered Addons");
        cbUnregistered.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        cbUnregistered.setEnabled(false);
        cbUnregistered.setMargin(new java.awt.Insets(0, 0, 0, 0));
        cbUnregistered.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbUnregisteredActionPerformed(evt);
            }
        });

        cbConfig.setSelected(true);
        cbConfig.setText("Backup Updater Configurations");
        cbConfig.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        cbConfig.setEnabled(false);
        cbConfig.setMargin(new java.awt.Insets(0, 0, 0, 0));
        cbConfig.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbConfigActionPerformed(evt);
            }
        });

        cbZips.setSelected(true);
        cbZips.setText("Backup Resident ZIP Archives");
        cbZips.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        cbZips.setEnabled(false);
        cbZips.setMargin(new java.awt.Insets(0, 0, 0, 0));
        cbZips.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbZipsActionPerformed(evt);
            }
        });

        cbVerify.setSelected(true);
        cbVerify.setText("Verify Backup After Writing");
        cbVerify.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        cbVerify.setEnabled(false);
        cbVerify.setMargin(new java.awt.Insets(0, 0, 0, 0));
        cbVerify.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbVerifyActionPerformed(evt);
            }
        });

        btnBackup.setText("Backup");
        // Backup stays disabled until the scan thread has set ready, because run picks its branch
        // from that flag and a click made too early would start a second scan instead of a backup.
        btnBackup.setEnabled(false);
        btnBackup.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnBackupActionPerformed(evt);
            }
        });

        btnExit.setText("Exit");
        btnExit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnExitActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                    .add(cbSV)
                    .add(cbUnregistered)
                    .add(cbConfig)
                    .add(cbZips)
                    .add(cbVerify)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel1Layout.createSequentialGroup()
                        .add(btnBackup, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(btnExit, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 78, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(cbSV)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(cbUnregistered)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(cbConfig)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(cbZips)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(cbVerify)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 7, Short.MAX_VALUE)
                .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(btnExit)
                    .add(btnBackup))
                .addContainerGap())
        );

        fieldStatus.setEditable(false);
        fieldStatus.setText("Preparing for backup...");

        jLabel1.setText("Folders to backup:");

        fieldFolders.setEditable(false);
        fieldFolders.setText("Scanning...");

        fieldFiles.setEditable(false);
        fieldFiles.setText("Scanning...");

        jLabel2.setText("Files to backup:");

        jLabel3.setText("Uncompressed Size:");

        fieldUncompressed.setEditable(false);
        fieldUncompressed.setText("Scanning...");

        taStatus.setColumns(20);
        taStatus.setEditable(false);
        // A fixed-width font keeps the four stacked status lines in taStatus aligned with each
        // other.
        taStatus.setFont(new java.awt.Font("Courier", 0, 12));
        taStatus.setRows(3);
        jScrollPane1.setViewportView(taStatus);

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(fieldStatus, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 405, Short.MAX_VALUE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(progress, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 133, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(layout.createSequentialGroup()
                        .add(jPanel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(14, 14, 14)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(layout.createSequentialGroup()
                                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                                    .add(jLabel3)
                                    .add(jLabel2)
                                    .add(jLabel1))
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 37, Short.MAX_VALUE)
                                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                                    .add(org.jdesktop.layout.GroupLayout.TRAILING, fieldFiles)
                                    .add(org.jdesktop.layout.GroupLayout.TRAILING, fieldFolders, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 137, Short.MAX_VALUE)
                                    .add(org.jdesktop.layout.GroupLayout.TRAILING, fieldUncompressed, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 194, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                            .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 327, Short.MAX_VALUE))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(progress, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(layout.createSequentialGroup()
                                .add(14, 14, 14)
                                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                                    .add(jLabel1)
                                    .add(fieldFolders, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                                    .add(jLabel2)
                                    .add(fieldFiles, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                                    .add(jLabel3)
                                    .add(fieldUncompressed, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 92, Short.MAX_VALUE))
                            .add(jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(fieldStatus, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );

        // pack sizes the dialog to the preferred sizes set by the two GroupLayouts above, so it
        // must come after both layouts are built.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btnBackupActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnBackupActionPerformed
        // Reuses this object as the Runnable; because ready is already true, run on this new
        // thread takes the backup branch rather than scanning again.
        Thread t = new Thread(this, "MBD-"+ java.util.Calendar.getInstance().getTimeInMillis() );
        FileReporterHandler.verbose("T++ "+ Thread.currentThread().getName() +" creates thread "+ t.getName());
        t.start();
    }//GEN-LAST:event_btnBackupActionPerformed

    private void btnExitActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnExitActionPerformed
        // The scan tests its thread's interrupt flag only after each top-level processList call
        // returns, so a folder walk already in progress runs to the end of that pass before the
        // thread stops.
        thisThread.interrupt();
        dispose();
    }//GEN-LAST:event_btnExitActionPerformed

    private void cbVerifyActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cbVerifyActionPerformed
        // Every checkbox handler just recounts the totals so the displayed figures follow the
        // current selection.
        UpdateControls();
    }//GEN-LAST:event_cbVerifyActionPerformed

    private void cbZipsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cbZipsActionPerformed
        UpdateControls();
    }//GEN-LAST:event_cbZipsActionPerformed

    private void cbConfigActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cbConfigActionPerformed
        UpdateControls();
    }//GEN-LAST:event_cbConfigActionPerformed

    private void cbUnregisteredActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cbUnregisteredActionPerformed
        UpdateControls();
    }//GEN-LAST:event_cbUnregisteredActionPerformed

    private void cbSVActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cbSVActionPerformed
        UpdateControls();
    }//GEN-LAST:event_cbSVActionPerformed

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Standalone entry point that shows the dialog modally over a throwaway frame; building it
        // on the event thread also starts the scan thread from there.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                new ManualBackupDialog(new javax.swing.JFrame(), true).setVisible(true);
            }
        });
    }

    /**
     * Negative arguments act as "leave unchanged" flags: a null status keeps the text, min below
     * zero keeps the minimum, max of -2 switches the bar to indeterminate, and progVal of -2 steps
     * the value up by one. For example, SetStatus(null,-1,-2,-1) only turns on indeterminate mode.
     */
    public void SetStatus(String status, int min, int max, int progVal) {
        if (status != null) {
            // TextArea implementation
            line1 = line2;
            line2 = line3;
            line3 = line4;
            line4 = status;
            // After the messages A, B, C, D, E the area shows B, C, D, E, and the oldest line is
            // dropped.
            taStatus.setText(line1 +"\n"+ line2 +"\n"+ line3 +"\n"+ line4);
            // Mirror to text-field
            fieldStatus.setText(status);
        }
        if (min >= 0)
            progress.setMinimum(min);
        // Setting a real maximum also leaves indeterminate mode, so a caller switches the bar back
        // to counted progress just by passing a maximum of zero or more.
        if (max >= 0) {
            progress.setIndeterminate(false);
            progress.setMaximum(max);
        } else if (max == -2) {
            // Cascade to indeterminate mode if no max value supplied and symbol set to -2
            progress.setIndeterminate(true);
        }
        // With progVal -2, each call that writes one file in RunBackup adds one to the value: for
        // three files it reads 1, 2 and 3 as each file starts, reaching the maximum of 3 on the
        // last one.
        if (progVal >= 0)
            progress.setValue(progVal);
        else if (progVal == -2) {
            // Immediately following previous value if progVal set to -2.
            progress.setValue(progress.getValue() +1);
        }
    }

    /**
     * The same method serves both threads, and the ready flag alone decides which branch runs, so
     * ready must only become true after the scan has fully completed.
     */
    public void run() {
        // DUAL-ROLE FUNCTION HERE
        // If thread function has not run, lock dialog to indeterminate mode while running the backup scan
        // Once scan has completed, fill in stats and unlock the backup button for a second run call to RunBackup()
        if (!ready) {
            // Scan Mode
            SetStatus(null,-1,-2,-1);
            // The addon tree is scanned before the saved-variables tree; the category of each file
            // comes from where it sits, not from the order of the scans.
            processList(addonsDir.listFiles());
            // An interrupt here ends the thread before the controls are unlocked, so a dialog
            // closed mid-scan never enables Backup.
            if (Thread.currentThread().isInterrupted()) {
                FileReporterHandler.verbose("T## "+ Thread.currentThread().getName() +" received interrupt. Terminating execution.");
                return;
            }
            processList(svDir.listFiles());
            if (Thread.currentThread().isInterrupted()) {
                FileReporterHandler.verbose("T## "+ Thread.currentThread().getName() +" received interrupt. Terminating execution.");
                return;
            }
            // The totals are filled in before the bar leaves indeterminate mode and before the
            // controls unlock, so the user never sees a counted state with empty figures.
            UpdateControls();
            progress.setIndeterminate(false);
            ready = true; // before the button is enabled, so a quick click runs the backup
            SetBackupEnabled(true);
        } else {
            // Ready flag is true. Begin backup
            SetBackupEnabled(false);
            // Both failure cases are only logged and not rethrown, so control always reaches the
            // line below that unlocks the controls again.
            try {
                RunBackup();
            } catch (IOException ex) {
                FileReporterHandler.err("Error writing manual backup");
                FileReporterHandler.dump(ex);
            } catch (InterruptedException ex) {
                FileReporterHandler.out(">> Caught IRQ-4, Terminating Backup");
            }
            SetBackupEnabled(true);
        }
    }

    /**
     * Walks a listing depth-first and sorts each entry into exactly one category by the first test
     * that matches: registered, then unregistered addon, then saved variables.
     */
    private void processList(File[] list) {
        if (list == null) return; // a missing or unreadable folder has nothing to scan
        for (int i=0; i<list.length; i++) {
            // A folder is counted toward one folder total before its contents are visited; a
            // folder that matches no test is still descended into.
            if (list[i].isDirectory()) {
                // Folder set controls
                fieldStatus.setText("Scanning folder '"+ list[i].getName() +"'");
                // Entries that match no category are skipped but still add to bytes, since the
                // size line below sits outside the category tests.
                repaint();
                // Because isRegisteredFile also lists the folder itself, a folder whose own
                // listing holds a file accepted by widfilter counts as a registered addon folder.
                if (isRegisteredFile(list[i]))
                    addonDirectories++;
                else if (isUnregisteredAddonFile(list[i]))
                    unregDirectories++;
                else if (isSVFile(list[i]))
                    svDirectories++;

                // Recursive processing *after* count
                processList(list[i].listFiles());
            } else {
            // Normal File
                if (isRegisteredFile(list[i])) {
                    // Is registered file (under registered addon directories)
                    if (!nzfilter.accept(list[i]))
                        residentZips.add(list[i]);
                    else if (widfilter.accept(list[i]))
                        configFiles.add(list[i]);
                    else
                        addonFiles.add(list[i]);
                } else if (isUnregisteredAddonFile(list[i])) {
                    // Files rejected by nzfilter go to residentZips whether or not their addon is
                    // registered; only registered addons can also contribute config files.
                    if (!nzfilter.accept(list[i]))
                        residentZips.add(list[i]);
                    else
                        unregAddons.add(list[i]);
                } else if (isSVFile(list[i])) {
                    svFiles.add(list[i]);
                }
                // bytes only ever grows during the scan, so the size shown in UpdateControls
                // covers every scanned file whatever checkboxes are selected.
                bytes += list[i].length();
            }
        }
    }

    /**
     * Climbs from the entry through its parents for as long as AddonUpdateProcess.isChild places
     * it under addonsDir, listing each folder on the way. For Addons/Foo/lib/x.lua, the file
     * itself is skipped, then lib and Foo are listed, and a file accepted by widfilter in either
     * makes the result true.
     */
    private boolean isRegisteredFile(File file) {
        // A file is registered if *any* of its parents (assuming nested arrangement is used) contain an identifier
        // Only folders below the addons directory are checked
        while (AddonUpdateProcess.isChild(file, addonsDir)) {
            if (file.isDirectory()) {
                File[] thisList = file.listFiles();
                // A null listing, as happens for a folder that cannot be read, counts as having no
                // marker file rather than stopping the climb.
                for (int j=0; thisList != null && j<thisList.length; j++)
                    if (widfilter.accept(thisList[j]))
                        return true;
            }
            // The climb stops once the parent is no longer under addonsDir, which keeps the search
            // from listing folders above the addon root.
            file = file.getParentFile();
        }
        return false;
    }

    /**
     * Uses the same upward search as isRegisteredFile but tests the opposite outcome: a marker
     * found on the way gives false, and reaching addonsDir without one gives true. Entries outside
     * the addon root give false, which lets saved-variables files fall through to isSVFile.
     */
    private boolean isUnregisteredAddonFile(File file) {
        // Inverse of registered file
        // File is unregistered if *no* parent directory contains an identifier file and addon-root was reached
        if (AddonUpdateProcess.isChild(file, addonsDir)) {
            // Ascend up tree like in registered and check each folder until the addon root is hit
            while (!addonsDir.equals(file)) {
                // Non-folders are skipped, so a file's own name never decides the result; only the
                // folders above it do.
                if (file.isDirectory()) {
                    File[] thisList = file.listFiles();
                    for (int j=0; thisList != null && j<thisList.length; j++) {
                        if (widfilter.accept(thisList[j]))
                            return false;
                    }
                }
                // The loop relies on equals(addonsDir) to stop, so the climbing path and addonsDir
                // must use the same form for equals to match.
                file = file.getParentFile();
            }
            // If addon root was reached, indicate true
            return true;
        }
        // Return false if file is not under addon-hierarchy
        return false;
    }

    private boolean isSVFile(File file) {
        // Builds the same path as svDir on every call; any path under WTF/Account that is not
        // claimed by the two addon tests lands here.
        return AddonUpdateProcess.isChild(file, new File(Main.wowPath,"WTF/Account"));
    }

    private void UpdateControls() {
        // Registered addon files and folders are always counted because RunBackup always includes
        // addonFiles; each checkbox only adds its own category on top.
        int filesCount = addonFiles.size();
        int dirsCount = addonDirectories;
        if (cbSV.isSelected()) {
            filesCount += svFiles.size();
            dirsCount += svDirectories;
        }
        if (cbUnregistered.isSelected()) {
            filesCount += unregAddons.size();
            dirsCount += unregDirectories;
        }
        // Config files and resident ZIPs add only to the file count, since they have no folder
        // total of their own.
        if (cbConfig.isSelected()) {
            filesCount += configFiles.size();
        }
        if (cbZips.isSelected()) {
            filesCount += residentZips.size();
        }

        fieldFiles.setText( String.valueOf(filesCount) );
        fieldFolders.setText( String.valueOf(dirsCount) );
        // Integer division rounds down to whole megabytes: 5,500,000 bytes gives 5371 KB and then
        // 5 MB, and anything under 1 MB shows as 0 MB.
        fieldUncompressed.setText(  String.valueOf(bytes / 1024 / 1024) +" MB"  );
        fieldStatus.setText("Ready");
    }

    /**
     * Backup and all five options are always switched together, so the user can never change a
     * selection while the Backup button is unavailable, or the reverse.
     */
    private void SetBackupEnabled(boolean isEnabled) {
        btnBackup.setEnabled(isEnabled);
        cbConfig.setEnabled(isEnabled);
        cbSV.setEnabled(isEnabled);
        cbUnregistered.setEnabled(isEnabled);
        cbVerify.setEnabled(isEnabled);
        cbZips.setEnabled(isEnabled);
    }


    private void RunBackup() throws IOException, InterruptedException {
        // Sets the minimum to 0 and resets the value to 0, with the bar indeterminate until the
        // first file sets a real maximum.
        SetStatus("Finalizing list...", 0, -2, 0);
        Vector<File> backupList = new Vector<File>();
        // addonFiles goes in first and unconditionally; each selected category is then appended in
        // turn, and the archive is written in that list order.
        backupList.addAll(addonFiles);
        if (cbUnregistered.isSelected())
            backupList.addAll(unregAddons);
        if (cbSV.isSelected())
            backupList.addAll(svFiles);
        if (cbZips.isSelected())
            backupList.addAll(residentZips);
        if (cbConfig.isSelected())
            backupList.addAll(configFiles);

        File backupsDir = new File(Main.wowPath,"Backups/");
        // The archive name includes Main.filetime() so that separate manual backups get separate
        // files in the Backups folder under Main.wowPath.
        File zipfile = new File(backupsDir,"backup-manual-"+Main.filetime()+".zip");
        zipfile.createNewFile();
        AddonExtractor zip = new AddonExtractor(zipfile);
        // The archive has to be open for writing before the loop below adds any entries to it.
        zip.OpenForWriting();

        for (int i=0; i<backupList.size(); i++) {
            // The interrupt flag is checked before each file, so a stop takes effect between
            // entries and run catches the resulting InterruptedException.
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedException("Interrupted during backup");
            SetStatus("Writing file "+ backupList.get(i).getName() +"...", 0, backupList.size(), -2);
            // Each entry is stored under its path relative to Main.wowPath with '/' separators, so
            // the archive mirrors the game folder layout starting from that root.
            zip.add(
                backupList.get(i),
                AddonUpdateProcess.getRelativePath(backupList.get(i), Main.wowPath, '/')
            );
        }

        // Closing the archive can take a while, so the bar goes back to indeterminate mode without
        // changing its range or value.
        SetStatus("Finalizing archive...", -1, -2, -1);
        // The archive is closed before it is recorded, so the backup manager only ever sees a
        // finished file; its own open, add, close sequence must run in that order.
        zip.Close();
        Main.backupManager.OpenForAppending();
        Main.backupManager.AddBackup(zipfile, null, "Manual Complete Backup");
        Main.backupManager.Close();

        // Minimum 0, maximum 1 and value 1 fill the bar completely to show that the backup has
        // finished.
        SetStatus("Backup Complete!", 0, 1, 1);
    }

    // Variables declaration
    private JButton btnBackup;
    private JButton btnExit;
    private JCheckBox cbConfig;
    private JCheckBox cbSV;
    private JCheckBox cbUnregistered;
    private JCheckBox cbVerify;
    private JCheckBox cbZips;
    private JTextField fieldFiles;
    private JTextField fieldFolders;
    private JTextField fieldStatus;
    private JTextField fieldUncompressed;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JProgressBar progress;
    private JTextArea taStatus;
    // End of variables declaration

}
