/*
 * Dialog buttons that use the directory kept in the static FtpSession.lastDir. Action 0 discards
 * it and refreshes the FTP screen. Action 1 reads it, clears it, then changes to it. Any other
 * actionId does nothing.
 */
package app.ftp;

import android.content.DialogInterface;

import app.messages.MessageHandler;

import com.meltanor.xfilea.FtpActivity;

/**
 * FtpActivity 對話框按鈕監聽器，以 actionId 區分不同按鈕行為。
 */
public final class FtpDialogClickListener implements DialogInterface.OnClickListener {
    public final int actionId;
    public final Object owner;

    public FtpDialogClickListener(int actionId, Object owner) {
        this.actionId = actionId;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        FtpActivity activity;
        switch (actionId) {
            case 0: // 清除暫存值
                FtpSession.lastDir = "";
                activity = (FtpActivity) ((MessageHandler) owner).target;
                activity.refresh();
                break;
            case 1: // 取出並清除暫存值
                // The value is copied first because lastDir is cleared before changeDir runs.
                String goParentPath = FtpSession.lastDir;
                FtpSession.lastDir = "";
                activity = (FtpActivity) ((MessageHandler) owner).target;
                activity.changeDir(goParentPath);
                break;
        }
    }
}
