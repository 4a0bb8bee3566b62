/*
 * On a playback error while started is true, reports RESULT_CANCELED, clears started, stops the
 * player and on API 26 and above resets and releases it, then finishes the activity. Returning
 * true marks the error handled, so MediaPlayer does not follow it with a completion callback.
 */
package app.ftp;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Build;

import com.meltanor.xfilea.VideoPlayActivity;

public final class VideoErrorListener implements MediaPlayer.OnErrorListener {
    public final VideoPlayActivity activity;

    public VideoErrorListener(VideoPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        if (activity.started) {
            activity.setResult(Activity.RESULT_CANCELED);
            // Clearing started makes later error callbacks do nothing but return true.
            activity.started = false;
            if (mp != null) {
                try {
                    mp.stop();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
                if (Build.VERSION.SDK_INT >= 26) {
                    mp.reset();
                    mp.release();
                }
            }
            activity.finish();
        }
        return true;
    }

}
