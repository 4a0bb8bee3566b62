/*
 * Turns a press on one of the image viewer's buttons into a result for the screen that opened the
 * viewer. The mode fixed at construction becomes a direction of 0, -1 or 1, which goes into the
 * result intent before the viewer closes itself.
 */
package listeners;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.meltanor.xfilea.ImageShowActivity;

/**
 * The image viewer's buttons: mode 0 closes, 1 asks for the previous picture of the folder and 2
 * for the next one. The choice goes back to FtpActivity as "Return_result" (0, -1 or 1) with
 * RESULT_OK, which ActivityResultHandler mode 1 reads, and the viewer finishes.
 */
public final class ImageShowClickListener implements View.OnClickListener {
    public final ImageShowActivity activity;
    public final int mode;

    public ImageShowClickListener(ImageShowActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        int direction;
        // Every mode other than 1 or 2, including 0 and any unexpected value, gives direction 0.
        switch (mode) {
            case 1:
                direction = -1;
                break;
            case 2:
                direction = 1;
                break;
            default:
                direction = 0;
                break;
        }
        Intent intent = new Intent();
        intent.putExtra("Return_result", direction);
        // The result is set before finish, so it is already in place when the viewer closes and is
        // handed back to the caller.
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
