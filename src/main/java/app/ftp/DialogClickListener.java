/*
 * Handles buttons of dialogs shown for the FTP screen, with actionId choosing the action. Action 0
 * reads a path typed into an EditText and asks FtpActivity to change to it, refusing paths of one
 * character or less. Any other actionId posts the held list of entries to the activity's UI
 * handler as message 82000, unless the activity reports that it is busy.
 */
package app.ftp;

import android.content.DialogInterface;
import android.os.Message;
import android.widget.EditText;
import android.widget.Toast;

import app.messages.MessageHandler;

import com.meltanor.xfilea.FtpActivity;
import com.meltanor.xfilea.R;

import java.util.List;

/**
 * FtpActivity 對話框的點擊監聽器，以 actionId 區分不同按鈕行為。
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int actionId;
    public final Object owner;
    public final Object value;

    public DialogClickListener(Object owner, int actionId, Object value) {
        this.actionId = actionId;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The types of owner and value depend on actionId. For 0 they must be a MessageHandler and
        // an EditText; otherwise an ActivityResultHandler and a List. Any other pairing throws
        // ClassCastException.
        switch (actionId) {
            case 0: // 切換到輸入的目錄
                String targetPath = ((EditText) value).getText().toString().trim();
                // After trimming, a path of length 0 or 1, such as "" or "/", is refused with a
                // toast. "/a" is accepted.
                if (targetPath.length() <= 1) {
                    FtpActivity act = (FtpActivity) ((MessageHandler) owner).target;
                    Toast.makeText(act.getApplicationContext(),
                            "Length error", Toast.LENGTH_LONG).show();
                } else {
                    FtpActivity.changeDirectory((FtpActivity) ((MessageHandler) owner).target, targetPath);
                }
                break;
            default: // 送出含項目清單的操作訊息，忙碌時提示
                ActivityResultHandler holder = (ActivityResultHandler) owner;
                // While the activity is busy the list is dropped, not queued. The user sees the
                // busy toast and must try again.
                if (holder.activity.busy) {
                    Toast.makeText(holder.activity.activity, holder.activity.getResources().getString(R.string.txt_ftpbusyforupload), Toast.LENGTH_LONG).show();
                } else {
                    // The message carries an OperationResult with success true, level 1 and the
                    // list in entries, which the handler of 82000 reads.
                    OperationResult result = new OperationResult();
                    result.entries = (List) value;
                    result.success = true;
                    result.level = 1;
                    Message msg = holder.activity.uiHandler.obtainMessage(82000);
                    msg.obj = result;
                    holder.activity.uiHandler.sendMessage(msg);
                }
                break;
        }
    }
}
