/*
 * Runs the dialog menu choice selected by the actionId fixed at construction. Action 0 disconnects
 * and may start a backup, and 10 starts another BackupTask unless session.useHttps is set. The
 * POWR and SHUT actions go through FtpActivity's download or upload task starter, and the others
 * send T256, TECC, LMPF or DELE commands. Any id without a case does nothing.
 */
package app.ftp;

import android.content.DialogInterface;

import com.meltanor.xfilea.FtpActivity;

public final class MenuActionListener implements DialogInterface.OnClickListener {
    public final int actionId;
    public final FtpActivity activity;

    public MenuActionListener(FtpActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        FtpActivity ftpActivity;
        FtpActivity ftpActivity2;
        switch (actionId) {
            case 0:
                // Disconnects first; a BackupTask starts only when backupMode is on and backupDir
                // is non-empty, otherwise the click ends here.
                activity.session.disconnectQuietly();

                FtpActivity ftpActivity3 = activity;
                if (ftpActivity3.backupMode && ftpActivity3.backupDir != null && !ftpActivity3.backupDir.isEmpty()) {
                    // Marks the activity busy and clears any pending cancel before the task
                    // starts, so handlers that check busy, such as ActivityResultHandler, hold
                    // back while it runs.
                    activity.showProgress(true);
                    activity.loopMode = 0;
                    activity.busy = true;
                    activity.cancelRequested = false;
                    // Message codes 80029 and 80028 with 0 differ from action 10, which passes
                    // 80016, 80015 and 1.
                    new BackupTask(activity, 80029, 80028, 0).start();
                    return;
                }
                return;
            case 2:
                ftpActivity = activity;
                // Cases 2 to 8 differ only in command and argument. session.extendedSession routes
                // them through startDownloadTask, otherwise through startUploadTask.
                if (ftpActivity.session.extendedSession) {
                    FtpActivity.startDownloadTask(ftpActivity, "POWR", "0");
                    return;
                } else {
                    FtpActivity.startUploadTask(ftpActivity, "POWR", "0");
                    return;
                }
            case 4:
                ftpActivity = activity;
                if (ftpActivity.session.extendedSession) {
                    FtpActivity.startDownloadTask(ftpActivity, "POWR", "1");
                    return;
                } else {
                    FtpActivity.startUploadTask(ftpActivity, "POWR", "1");
                    return;
                }
            case 6:
                ftpActivity = activity;
                if (ftpActivity.session.extendedSession) {
                    FtpActivity.startDownloadTask(ftpActivity, "SHUT", null);
                    return;
                } else {
                    FtpActivity.startUploadTask(ftpActivity, "SHUT", null);
                    return;
                }
            case 8:
                ftpActivity = activity;
                if (ftpActivity.session.extendedSession) {
                    FtpActivity.startDownloadTask(ftpActivity, "SHUT", "1");
                    return;
                } else {
                    FtpActivity.startUploadTask(ftpActivity, "SHUT", "1");
                    return;
                }
            case 10:
                // Skipped entirely when session.useHttps is set.
                if (!activity.session.useHttps) {
                    activity.showProgress(true);
                    activity.loopMode = 0;
                    activity.busy = true;
                    activity.cancelRequested = false;
                    new BackupTask(activity, 80016, 80015, 1).start();
                    return;
                }
                return;
            case 12:
                ftpActivity = activity;
                // Sends the fixed argument "1234567890" with the event code Evt_SessionExtended.
                ftpActivity.sendCommand("T256", "1234567890", FtpActivity.Evt_SessionExtended);
                return;
            case 14:
                ftpActivity = activity;
                ftpActivity.sendCommand("TECC", null, FtpActivity.Evt_SessionExtended);
                return;
            case 16:
                ftpActivity = activity;
                if (ftpActivity.session.extendedSession) {
                    // The name comes from items at selectedPosition, so that index must lie within
                    // items.
                    ftpActivity.sendProtectedCommand("LMPF", ftpActivity.items.get(ftpActivity.selectedPosition).name, 4, 80034);
                    return;
                } else {
                    ftpActivity.sendCommand("LMPF", ftpActivity.items.get(ftpActivity.selectedPosition).name, 80034);
                    return;
                }
            case 18:
                ftpActivity2 = activity;
                if (ftpActivity2.session.extendedSession) {
                    // Deletes the entry at selectedPosition by name, so that index must also lie
                    // within items.
                    ftpActivity2.sendProtectedCommand("DELE", ftpActivity2.items.get(ftpActivity2.selectedPosition).name, 3, 80002);
                    return;
                } else {
                    ftpActivity2.sendCommand("DELE", ftpActivity2.items.get(ftpActivity2.selectedPosition).name, 80002);
                    return;
                }
            default:
        }
    }

}
