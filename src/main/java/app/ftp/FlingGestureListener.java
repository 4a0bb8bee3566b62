package app.ftp;

import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.meltanor.xfilea.FtpActivity;
import com.meltanor.xfilea.R;

/**
 * Turns horizontal flings on the file list into navigation, only while activity.execType is 1000.
 * Flings no wider than FtpActivity.touchThresholdLow are ignored.
 */
public final class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final FtpActivity activity;

    public FlingGestureListener(final FtpActivity entry) {
        super();
        activity = entry;
    }

    @Override
    public final boolean onDown(final MotionEvent entry) {
        return false;
    }

    @Override
    public final boolean onFling(final MotionEvent entry, final MotionEvent run, final float count, final float pos) {
        if (activity.execType != 1000) {
            return false;
        } else if (run.getX() < entry.getX() - FtpActivity.touchThresholdLow) {
            if(activity.loopMode == 1|| activity.loopMode == 2){
                activity.loopMode = 0;
                activity.rightInfoText.setText(activity.getResources().getString(R.string.txt_cancelloopplay));
                activity.uiHandler.removeMessages(82001);

            }else {
                activity.loopMode = 0;
            }
            if (activity.session.currentDir.length() > 1) {
                activity.changeDir("..");
            }
            return true;
        } else if (run.getX() - entry.getX() > FtpActivity.touchThresholdLow) {
            if(activity.loopMode == 1|| activity.loopMode == 2){
                activity.loopMode = 0;
                activity.rightInfoText.setText(activity.getResources().getString(R.string.txt_cancelloopplay));
                activity.uiHandler.removeMessages(82001);
                return true;
            }else {
                activity.loopMode = 0;
            }
            if(activity.rightInfoText.getText().length()>0) {
                activity.rightInfoText.setText("");
            }
            // On a list of 48 or more entries, a fling wider than touchThresholdHigh jumps to the last
            // entry when the first visible row is in the first half, otherwise to the top.
            // Narrower flings on such lists post 82005. Shorter lists just consume the fling.
            if (run.getX() - entry.getX() > FtpActivity.touchThresholdHigh && activity.items.size() >= 48) {
                if (activity.listView.getFirstVisiblePosition() <= activity.items.size() / 2) {
                    activity.listView.setSelection(activity.items.size() - 1);
                } else {
                    activity.listView.setSelection(0);
                }
                return true;
            } else {
                final OperationResult msg;
                if (activity.items.size() >= 48) {
                    Message res = activity.uiHandler.obtainMessage(82005);
                    msg = new OperationResult();

                    msg.success = true;
                    msg.level = 1;
                    msg.message = "";
                    res.obj = msg;
                    activity.uiHandler.sendMessage(res);
                }

                return true;
            }
        } else {
            return false;
        }
    }
}
