package app.ftp;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.meltanor.xfilea.FtpActivity;

/**
 * Checks the text typed into an input dialog and sends one command. mode picks the check and the
 * command, and any unlisted mode uses the default branch.
 */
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
        Context applicationContext;
        Context applicationContext2;
        int i2;
        switch (mode) {
            case 0:
                String trim = ((EditText) input).getText().toString().trim();
                // Accepts 3 to 15 characters after trimming. Anything else only shows a toast.
                if (trim.isEmpty() || trim.length() < 3 || trim.length() >= 16) {
                    Toast.makeText(activity.getApplicationContext(), "Length error", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    activity.sendCommand("DUMP", trim, 80015);
                    return;
                }
            case 1:
                String trim2 = ((EditText) input).getText().toString().trim();
                // Accepts 1 to 15 characters that parse as an int. Non-numeric input is logged and
                // dropped with no toast.
                if (trim2.isEmpty() || trim2.length() >= 16) {
                    Toast.makeText(activity.getApplicationContext(), "Length error", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    i2 = Integer.parseInt(trim2.trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return;
                }
                // The parsed value is sent, not the raw text, so "007" goes out as "7".
                activity.sendCommand("XGET", String.valueOf(i2), 80015);
                return;
            case 2:
                String trim3 = ((EditText) input).getText().toString().trim();
                // Needs at least 2 characters after trimming.
                if (trim3.length() <= 1) {
                    applicationContext2 = activity.getApplicationContext();
                    Toast.makeText(applicationContext2, "Length error", Toast.LENGTH_LONG).show();
                    return;
                }
                FtpActivity.changeDirectory(activity, trim3);
                return;
            case 3:
                String trim4 = ((EditText) input).getText().toString().trim();
                // The limit counts bytes in the default charset, not characters. Multi-byte names
                // therefore reach 201 bytes with fewer characters.
                if (trim4.isEmpty() || trim4.getBytes().length >= 201 || !FtpActivity.isValidFileName(trim4)) {
                    applicationContext = activity.getApplicationContext();
                    Toast.makeText(applicationContext, "Length error or bad name", Toast.LENGTH_LONG).show();
                    return;
                }
                // A new name equal to the current one is refused. The argument is sent as
                // "old|new".
                if (trim4.compareTo(activity.items.get(activity.selectedPosition).name) != 0) {
                    if (activity.session.extendedSession) {
                        activity.sendProtectedCommand("RNAM", activity.items.get(activity.selectedPosition).name + "|" + trim4, 3, 80002);
                        return;
                    } else {
                        activity.sendCommand("RNAM", activity.items.get(activity.selectedPosition).name + "|" + trim4, 80002);
                        return;
                    }
                } else {
                    applicationContext2 = activity.getApplicationContext();

                    Toast.makeText(applicationContext2, "No change found!", Toast.LENGTH_LONG).show();
                    return;
                }
            case 4:
                String trim5 = ((EditText) input).getText().toString().trim();
                // Same rule as rename, but with a 229-byte maximum.
                if (trim5.isEmpty() || trim5.getBytes().length >= 230 || !FtpActivity.isValidFileName(trim5)) {
                    Toast.makeText(activity.getApplicationContext(), "Length error or bad name", Toast.LENGTH_LONG).show();
                    return;
                }

                if (activity.session.extendedSession) {
                    activity.sendProtectedCommand("MKD", trim5, 3, 80002);
                    return;
                } else {
                    activity.sendCommand("MKD", trim5, 80002);
                    return;
                }
            case 5:
                String trim6 = ((EditText) input).getText().toString().trim();
                int i3 = -1;
                // Proceeds only when 1 to 7 characters parse to pendingConfirmCode. Every other
                // outcome ends at the "Verify failed" toast.
                if (!trim6.isEmpty() && trim6.length() < 8) {
                    try {
                        i3 = Integer.parseInt(trim6.trim());
                    } catch (NumberFormatException e2) {
                        e2.printStackTrace();
                    }
                    if (i3 == activity.confirmNumber) {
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
                String trim7 = ((EditText) input).getText().toString().trim().trim();
                // Allows 1 to 299 bytes.
                if (trim7.isEmpty() || trim7.getBytes().length >= 300) {
                    Toast.makeText(activity.getApplicationContext(), "Length error", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    activity.sendCommand("ABBS", trim7, 80015);
                    return;
                }
        }
    }



}
