package app.ftp;

import android.os.Message;

import com.meltanor.xfilea.FtpActivity;

import java.util.Collections;

/**
 * mode=0: checks the connection and, when connected, posts the given message code
 * with code=200 and empty texts; otherwise posts 80004.
 *
 * mode=1 and up: sets the sort mode (0~6), re-sorts the file list and posts 80005
 * with code=260 and count=260. No command is sent to the server.
 */
public final class SortModeTask extends Thread {
    public final int mode;
    public final FtpActivity activity;

    public final int code;

    public SortModeTask(FtpActivity activity, int code, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.code = code;
    }

    /**
     * Mode 0 only calls ensureConnected. Other modes use only the cached list and send nothing to
     * the server.
     */
    @Override
    public final void run() {
        switch (mode) {
            case 0:

                OperationResult operationResult_VIEW_SORT1 = new OperationResult();
                Message VIEW_SORT1;
                if (!activity.session.ensureConnected().success) {
                    activity.session.disconnectQuietly();
                    VIEW_SORT1 = activity.uiHandler.obtainMessage(80004);
                    operationResult_VIEW_SORT1.success = true;
                    operationResult_VIEW_SORT1.level = 1;
                    VIEW_SORT1.obj = operationResult_VIEW_SORT1;
                    activity.uiHandler.sendMessage(VIEW_SORT1);
                    activity.busy = false;
                    return;
                }
                // The caller's code becomes the message code. The result is a fixed reply of code
                // 200, count 0 and empty texts.
                VIEW_SORT1 = activity.uiHandler.obtainMessage(code);
                operationResult_VIEW_SORT1.success = true;
                operationResult_VIEW_SORT1.level = 1;
                operationResult_VIEW_SORT1.message = "";
                operationResult_VIEW_SORT1.detail = "";
                operationResult_VIEW_SORT1.code = 200;
                operationResult_VIEW_SORT1.count = 0;
                VIEW_SORT1.obj = operationResult_VIEW_SORT1;
                activity.uiHandler.sendMessage(VIEW_SORT1);
                activity.busy = false;
                return;
            default:

                OperationResult operationResult_VIEW_COLLAPSED1;
                Message VIEW_COLLAPSED1;
                operationResult_VIEW_COLLAPSED1 = new OperationResult();
                int sortMode = code;
                // Values outside 0 to 6 are ignored. The previous sort mode is kept, the list is
                // still re-sorted, and 80005 is posted.
                if (sortMode >= 0 && sortMode <= 6) {
                    // sortMode is a static field of FileEntry, so the value persists after this
                    // task ends.
                    FileEntry.sortType = sortMode;
                }
                // Two or fewer entries are left untouched. A failing comparison is printed, and
                // 80005 is still posted.
                if (activity.items.size() > 2) {
                    try {
                        Collections.sort(activity.items);
                    } catch (UnsupportedOperationException | ClassCastException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
                VIEW_COLLAPSED1 = activity.uiHandler.obtainMessage(80005);
                operationResult_VIEW_COLLAPSED1.success = true;
                operationResult_VIEW_COLLAPSED1.level = 1;
                operationResult_VIEW_COLLAPSED1.code = 260;
                operationResult_VIEW_COLLAPSED1.count = 260;
                VIEW_COLLAPSED1.obj = operationResult_VIEW_COLLAPSED1;
                activity.uiHandler.sendMessage(VIEW_COLLAPSED1);
                activity.busy = false;
                return;
        }
    }
}
