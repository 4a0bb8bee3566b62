/*
 * Runs on its own thread: once the session is connected it sends CWD with the stored path. On a
 * 2xx reply it reads the new directory from the reply text, stores it in session.currentDir, then
 * lists and sorts activity.items. Every outcome posts exactly one OperationResult to
 * activity.uiHandler and then clears activity.busy.
 */
package app.ftp;

import android.os.Message;

import com.meltanor.xfilea.FtpActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * ChangeDirTask: changes the remote directory with CWD and lists the new directory,
 * passing the given name back with the result.
 */
public final class ChangeDirTask extends Thread {
    public final FtpActivity activity;
    public final String path;
    public final String name;

    public ChangeDirTask(FtpActivity activity, String path, String name) {
        this.activity = activity;
        this.path = path;
        this.name = name;
    }

    @Override
    public final void run() {
        // Starts as a failure with level -1. Only the branches below that need it change success,
        // code or level, so the connection-failure branch leaves success false.
        OperationResult operationResult_cd1 = new OperationResult();
        operationResult_cd1.success = false;
        operationResult_cd1.level = -1;
        Message msg;

        OperationResult r;
        // The && keeps CWD from being sent when the connection check fails, and r is read only
        // after it has been assigned.
        if (activity.session.ensureConnected().success
                && (r = activity.session.sendSimpleCommand("CWD", path)).success) {
            if (r.code >= 200 && r.code < 300) {
                // CWD ok, issue LS
                String newDir = FtpActivity.parseQuotedPath(activity, r.message);
                // If no path can be read from the 2xx reply text, the connection is dropped and
                // the reply's code and text are posted under 80004 with success true.
                if (newDir == null) {
                    activity.session.disconnectQuietly();
                    operationResult_cd1.success = true;
                    operationResult_cd1.code = r.code;
                    operationResult_cd1.message = r.message;
                    msg = activity.uiHandler.obtainMessage(80004);
                } else {
                    activity.session.currentDir = newDir;
                    ArrayList files;
                    try {
                        // The listing is taken with a null path right after currentDir is set. An
                        // IOException ends the task early, so busy is cleared there as well.
                        files = activity.session.listDirectory(null);
                    } catch (IOException e) {
                        e.printStackTrace();
                        activity.session.disconnectQuietly();
                        msg = activity.uiHandler.obtainMessage(80004);
                        operationResult_cd1.message = e.toString();
                        operationResult_cd1.level = -601;
                        msg.obj = operationResult_cd1;
                        activity.uiHandler.sendMessage(msg);
                        activity.busy = false;
                        return;
                    }
                    activity.items.clear();
                    activity.items.addAll(files);
                    // Lists of two or fewer entries keep their listing order. A sort failure is
                    // only printed, and the list stays unsorted.
                    if (activity.items.size() > 2) {
                        try {
                            Collections.sort(activity.items);
                        } catch (UnsupportedOperationException | ClassCastException | IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                    msg = activity.uiHandler.obtainMessage(80010);
                    operationResult_cd1.success = true;
                    operationResult_cd1.level = 1;
                    operationResult_cd1.extra = name;
                    operationResult_cd1.count = 888;
                }
            } else {
                // A non-2xx reply to CWD, e.g. 550, is passed on under 80016 with its code and
                // text, and the session stays connected.
                operationResult_cd1.success = true;
                operationResult_cd1.code = r.code;
                operationResult_cd1.message = r.message;
                msg = activity.uiHandler.obtainMessage(80016);
            }
        } else {
            activity.session.disconnectQuietly();
            msg = activity.uiHandler.obtainMessage(80004);
            operationResult_cd1.level = -666;
        }
        msg.obj = operationResult_cd1;
        activity.uiHandler.sendMessage(msg);
        activity.busy = false;
    }
}
