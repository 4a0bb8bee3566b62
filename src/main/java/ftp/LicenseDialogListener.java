/*
 * One instance serves each button, told apart by the action given at construction rather than by
 * onClick's which argument. Any action other than 1, not only 0, finishes the screen.
 */
package ftp;

import android.content.DialogInterface;

import com.meltanor.xfilea.MainActivity;

/**
 * The licence dialog's buttons. Accept (action 1) records the acceptance as License_num 2 and
 * saves it, so the dialog no longer shows on later starts; Deny (action 0) closes the app.
 */
public final class LicenseDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int action;

    public LicenseDialogListener(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (action == 1) {
            activity.licenseNum = 2;
            MainActivity.saveSettings(activity);
        } else {
            activity.finish();
        }
    }
}
