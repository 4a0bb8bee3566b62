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

    public FlingGestureListener(final FtpActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final boolean onDown(final MotionEvent e) {
        return false;
    }

    @Override
    public final boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        if (activity.execType != FtpActivity.ACTION_FTPLOGIN) {
            return false;
        } else if (e2.getX() < e1.getX() - FtpActivity.touchThresholdLow) {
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
        } else if (e2.getX() - e1.getX() > FtpActivity.touchThresholdLow) {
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
            if (e2.getX() - e1.getX() > FtpActivity.touchThresholdHigh && activity.items.size() >= 48) {
                if (activity.listView.getFirstVisiblePosition() <= activity.items.size() / 2) {
                    activity.listView.setSelection(activity.items.size() - 1);
                } else {
                    activity.listView.setSelection(0);
                }
                return true;
            } else {
                final OperationResult result;
                if (activity.items.size() >= 48) {
                    Message message = activity.uiHandler.obtainMessage(82005);
                    result = new OperationResult();

                    result.success = true;
                    result.level = 1;
                    result.message = "";
                    message.obj = result;
                    activity.uiHandler.sendMessage(message);
                }

                return true;
            }
        } else {
            return false;
        }
    }
}
