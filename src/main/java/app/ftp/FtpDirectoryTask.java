/*
 * Worker thread that refreshes or searches the activity's file list and reports back through
 * activity.uiHandler, with mode choosing one of three behaviours. Modes 0 and 1 talk to the server
 * and replace activity.items with a sorted listing. The other modes only scan the activity.items
 * already in memory. Each path sends exactly one message holding an OperationResult and then
 * clears activity.busy.
 */
package app.ftp;

import android.os.Message;

import com.meltanor.xfilea.FtpActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Mode 0 lists the given directory, mode 1 changes into it with CWD and lists it,
 * any other mode looks up the index of the first entry whose path contains the given text.
 */
public final class FtpDirectoryTask extends Thread {
    /**
     * Only 0 and 1 are matched; every other value runs the search branch.
     */
    public final int mode;
    public final FtpActivity activity;
    /**
     * Holds the directory to list in mode 0, the CWD argument in mode 1, and the search text in
     * the other modes.
     */
    public final String path;

    public FtpDirectoryTask(FtpActivity activity, String path, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.path = path;
    }

    @Override
    public final void run() {
        Message ListDirTask;
        switch (mode) {
            case 0:

                OperationResult operationResult_list1 = new OperationResult();
                ArrayList listedFiles1 = null;
                // A failed connection posts 80004 but falls through to the shared tail, so it is
                // reported with success true and level 1.
                if (!activity.session.ensureConnected().success) {
                    activity.session.disconnectQuietly();
                    ListDirTask = activity.uiHandler.obtainMessage(80004);
                } else {
                    try {
                        listedFiles1 = activity.session.listDirectory(path);
                    } catch (IOException e3) {
                        activity.session.disconnectQuietly();
                        e3.printStackTrace();
                        ListDirTask = activity.uiHandler.obtainMessage(80003);
                        operationResult_list1.success = false;
                        operationResult_list1.message = e3.toString();
                        operationResult_list1.level = -601;
                        ListDirTask.obj = operationResult_list1;
                        activity.uiHandler.sendMessage(ListDirTask);
                        activity.busy = false;
                        return;
                    }
                    // items is refilled in place with clear and addAll, so the same list object is
                    // kept. Lists of more than two entries are sorted, and a sort failure leaves
                    // them unsorted.
                    activity.items.clear();
                    activity.items.addAll(listedFiles1);
                    if (activity.items.size() > 2) {
                        try {
                            Collections.sort(activity.items);
                        } catch (UnsupportedOperationException | ClassCastException | IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                    ListDirTask = activity.uiHandler.obtainMessage(80010);
                }
                operationResult_list1.success = true;
                operationResult_list1.level = 1;
                ListDirTask.obj = operationResult_list1;
                activity.uiHandler.sendMessage(ListDirTask);
                activity.busy = false;
                return;
            case 1:

                ArrayList listedFiles2 = null;
                OperationResult operationResult2;
                // Follows the same CWD, parse, list and sort steps as ChangeDirTask, except that
                // the 80010 result carries no name or count.
                OperationResult result_cwd = new OperationResult();
                result_cwd.success = false;
                result_cwd.level = -1;
                if (activity.session.ensureConnected().success
                        && (operationResult2 = activity.session.sendSimpleCommand("CWD", path)).success) {
                    if (operationResult2.code >= 200 && operationResult2.code < 300) {
                        String mappedPath2 = FtpActivity.parseQuotedPath(activity, operationResult2.message);
                        // No path could be read from the 2xx reply text, so the session is dropped
                        // and the reply is posted under 80004.
                        if (mappedPath2 == null) {
                            activity.session.disconnectQuietly();
                            result_cwd.success = true;
                            result_cwd.code = operationResult2.code;
                            result_cwd.message = operationResult2.message;
                            ListDirTask = activity.uiHandler.obtainMessage(80004);
                        } else {
                            activity.session.currentDir = mappedPath2;
                            try {
                                listedFiles2 = activity.session.listDirectory(null);
                            } catch (IOException e) {
                                e.printStackTrace();
                                activity.session.disconnectQuietly();
                                ListDirTask = activity.uiHandler.obtainMessage(80004);
                                result_cwd.message = e.toString();
                                result_cwd.level = -601;
                                ListDirTask.obj = result_cwd;
                                activity.uiHandler.sendMessage(ListDirTask);
                                activity.busy = false;
                                return;
                            }
                            activity.items.clear();
                            activity.items.addAll(listedFiles2);
                            if (activity.items.size() > 2) {
                                try {
                                    Collections.sort(activity.items);
                                } catch (UnsupportedOperationException | ClassCastException | IllegalArgumentException e2) {
                                    e2.printStackTrace();
                                }
                            }
                            ListDirTask = activity.uiHandler.obtainMessage(80010);
                            result_cwd.success = true;
                            result_cwd.level = 1;
                        }
                    } else {
                        // A reply outside 200 to 299 is posted under 80016 with its code and text,
                        // without closing the session.
                        result_cwd.success = true;
                        result_cwd.code = operationResult2.code;
                        result_cwd.message = operationResult2.message;
                        ListDirTask = activity.uiHandler.obtainMessage(80016);
                    }
                } else {
                    // A connection failure, or a CWD send that does not succeed, posts 80004 with
                    // success false and level -666.
                    activity.session.disconnectQuietly();
                    ListDirTask = activity.uiHandler.obtainMessage(80004);
                    result_cwd.level = -666;
                }
                ListDirTask.obj = result_cwd;
                activity.uiHandler.sendMessage(ListDirTask);
                activity.busy = false;
                return;
            default:

                OperationResult operationResult_MSG_MAP_FILE1 = new OperationResult();
                // -1 remains the result when no entry matches. The first match wins, and index 0
                // is searched like any other index.
                operationResult_MSG_MAP_FILE1.code = -1;
                for (int i = 0; i < activity.items.size(); i++) {
                    // This is a plain substring test on uri. For example, with uris "/a/x.txt" and
                    // "/b/x.txt" and path "x.txt", the result is 0.
                    if (activity.items.get(i).uri.contains(path)) {
                        operationResult_MSG_MAP_FILE1.code = i;
                        break;
                    }
                }
                ListDirTask = activity.uiHandler.obtainMessage(80035);
                operationResult_MSG_MAP_FILE1.success = true;
                operationResult_MSG_MAP_FILE1.level = 1;
                // The search text goes back in extra, alongside the found index in code.
                operationResult_MSG_MAP_FILE1.extra = path;
                operationResult_MSG_MAP_FILE1.count = 260;
                ListDirTask.obj = operationResult_MSG_MAP_FILE1;
                activity.uiHandler.sendMessage(ListDirTask);
                activity.busy = false;
                return;
        }
    }
}
