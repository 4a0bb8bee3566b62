/*
 * Handles the OK click of a text-input dialog, with mode choosing which command the trimmed text
 * becomes. Each branch checks the length, and name branches also call FtpActivity.isValidFileName;
 * failing input shows a toast and sends nothing. Valid input goes to activity.sendCommand, or for
 * RNAM, MKD and RMD to sendProtectedCommand when session.extendedSession is set.
 */
package app.ftp;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.meltanor.xfilea.FtpActivity;

public final class InputDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final FtpActivity activity;
    public final EditText input;

    public InputDialogListener(FtpActivity activity, EditText input, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int linkNumber;
        switch (mode) {
            case 0:
                String parameter = input.getText().toString().trim();
                // Accepts 3 to 15 characters after trimming; "ab" and a 16-character string are
                // both rejected.
                if (parameter.isEmpty() || parameter.length() < 3 || parameter.length() >= 16) {
                    Toast.makeText(activity.getApplicationContext(), "Length error", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    activity.sendCommand("DUMP", parameter, FtpActivity.Evt_SessionExtended);
                    return;
                }
            case 1:
                String linkNumberText = input.getText().toString().trim();
                // Allows 1 to 15 characters; text that does not parse as an int fails with only a
                // stack trace and no toast.
                if (linkNumberText.isEmpty() || linkNumberText.length() >= 16) {
                    Toast.makeText(activity.getApplicationContext(), "Length error", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    linkNumber = Integer.parseInt(linkNumberText);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return;
                }
                // The number is sent back as its decimal string, so "007" is sent as "7".
                activity.sendCommand("XGET", String.valueOf(linkNumber), FtpActivity.Evt_SessionExtended);
                return;
            case 2:
                String path = input.getText().toString().trim();
                // Needs at least two characters, so a single "/" is rejected.
                if (path.length() <= 1) {
                    Toast.makeText(activity.getApplicationContext(), "Length error", Toast.LENGTH_LONG).show();
                    return;
                }
                FtpActivity.changeDirectory(activity, path);
                return;
            case 3:
                String newName = input.getText().toString().trim();
                // getBytes uses the platform charset, so the limit of 200 counts encoded bytes
                // rather than characters; each multi-byte character uses several.
                if (newName.isEmpty() || newName.getBytes().length >= 201 || !FtpActivity.isValidFileName(newName)) {
                    Toast.makeText(activity.getApplicationContext(), "Length error or bad name", Toast.LENGTH_LONG).show();
                    return;
                }
                // The old name comes from items at selectedPosition, which must be a valid index;
                // an unchanged name only shows a toast.
                if (newName.compareTo(activity.items.get(activity.selectedPosition).name) != 0) {
                    if (activity.session.extendedSession) {
                        // The argument joins old and new name with "|", for example "a.txt|b.txt".
                        activity.sendProtectedCommand("RNAM", activity.items.get(activity.selectedPosition).name + "|" + newName, 3, 80002);
                        return;
                    } else {
                        activity.sendCommand("RNAM", activity.items.get(activity.selectedPosition).name + "|" + newName, 80002);
                        return;
                    }
                } else {

                    Toast.makeText(activity.getApplicationContext(), "No change found!", Toast.LENGTH_LONG).show();
                    return;
                }
            case 4:
                String dirName = input.getText().toString().trim();
                // Directory names may use up to 229 encoded bytes, against 200 for a rename.
                if (dirName.isEmpty() || dirName.getBytes().length >= 230 || !FtpActivity.isValidFileName(dirName)) {
                    Toast.makeText(activity.getApplicationContext(), "Length error or bad name", Toast.LENGTH_LONG).show();
                    return;
                }

                if (activity.session.extendedSession) {
                    activity.sendProtectedCommand("MKD", dirName, 3, 80002);
                    return;
                } else {
                    activity.sendCommand("MKD", dirName, 80002);
                    return;
                }
            case 5:
                String confirmText = input.getText().toString().trim();
                int confirmCode = -1;
                // Proceeds only when 1 to 7 characters parse to confirmNumber. Every other
                // outcome ends at the "Verify failed" toast.
                if (!confirmText.isEmpty() && confirmText.length() < 8) {
                    try {
                        confirmCode = Integer.parseInt(confirmText);
                    } catch (NumberFormatException e2) {
                        e2.printStackTrace();
                    }
                    // The directory removed is activity.pendingRemoveDir; the typed number only
                    // confirms it.
                    if (confirmCode == activity.confirmNumber) {
                        if (activity.session.extendedSession) {
                            activity.sendProtectedCommand("RMD", activity.pendingRemoveDir, 3, 80002);
                            return;
                        } else {
                            activity.sendCommand("RMD", activity.pendingRemoveDir, 80002);
                            return;
                        }
                    }
                }
                Toast.makeText(activity.getApplicationContext(), "Verify failed", Toast.LENGTH_LONG).show();
                return;
            default:
                String text = input.getText().toString().trim();
                // Any other mode sends up to 299 encoded bytes of text as ABBS.
                if (text.isEmpty() || text.getBytes().length >= 300) {
                    Toast.makeText(activity.getApplicationContext(), "Length error", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    activity.sendCommand("ABBS", text, FtpActivity.Evt_SessionExtended);
                    return;
                }
        }
    }



}
