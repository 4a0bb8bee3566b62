package app.ftp;

import android.os.Message;

import com.meltanor.xfilea.FtpActivity;
import com.meltanor.xfilea.GApplication;

import java.util.Collections;

/**
 * mode=0: checks the connection, releases the last mapped link kept in GApplication.sessionTag
 * with RMAP and posts the given message code with the server's reply; a failed connection or
 * RMAP posts 80004.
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
     * Mode 0 sends at most one RMAP. Other modes use only the cached list and send nothing to
     * the server.
     */
    @Override
    public final void run() {
        switch (mode) {
            case 0:

                OperationResult operationResult_VIEW_SORT1 = new OperationResult();
                Message VIEW_SORT1;
                OperationResult released = null;
                boolean connected = activity.session.ensureConnected().success;
                if (connected) {
                    // As in MapPathTask: the tag is cleared before RMAP is sent, and only a tag of
                    // 17 to 159 characters is released.
                    String previousTag = GApplication.sessionTag;
                    GApplication.sessionTag = "";
                    if (previousTag != null && previousTag.length() > 16 && previousTag.length() < 160) {
                        released = activity.session.sendSimpleCommand("RMAP", previousTag.trim());
                        connected = released.success;
                    }
                }
                if (!connected) {
                    activity.session.disconnectQuietly();
                    VIEW_SORT1 = activity.uiHandler.obtainMessage(80004);
                    operationResult_VIEW_SORT1.success = true;
                    operationResult_VIEW_SORT1.level = 1;
                    VIEW_SORT1.obj = operationResult_VIEW_SORT1;
                    activity.uiHandler.sendMessage(VIEW_SORT1);
                    activity.busy = false;
                    return;
                }
                // The caller's code becomes the message code. The result carries the RMAP reply's
                // code and text, or code 200 and empty texts when no link was kept.
                VIEW_SORT1 = activity.uiHandler.obtainMessage(code);
                operationResult_VIEW_SORT1.success = true;
                operationResult_VIEW_SORT1.level = 1;
                operationResult_VIEW_SORT1.message = released == null ? "" : released.message;
                operationResult_VIEW_SORT1.detail = "";
                operationResult_VIEW_SORT1.code = released == null ? 200 : released.code;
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
