/*
 * When a video ends, reports RESULT_OK, stops the MediaPlayer, also resets and releases it on API
 * 26 and above, then finishes the VideoPlayActivity.
 */
package app.ftp;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Build;

import com.meltanor.xfilea.VideoPlayActivity;

public final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    public final VideoPlayActivity activity;

    public VideoCompletionListener(VideoPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        // Set before finish so the launching activity receives RESULT_OK.
        activity.setResult(Activity.RESULT_OK);
        if (mediaPlayer != null) {
            try {
                // stop can throw IllegalStateException in some player states; it is only logged so
                // that finish still runs.
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            if (Build.VERSION.SDK_INT >= 26) {
                mediaPlayer.reset();
                mediaPlayer.release();
            }
        }
        activity.finish();
    }

}
