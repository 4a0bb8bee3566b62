/*
 * Fetches one picture with a single HTTP GET on a worker thread and always posts exactly one
 * message to the viewer's handler, whatever the outcome.
 */
package app.ftp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

import com.meltanor.xfilea.ImageShowActivity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the image viewer's picture from its URL over HTTP, off the UI thread. The viewer's handler
 * (MessageHandler type 3) gets what 1 with the decoded bitmap (null when the data is not an image)
 * or what -1 when the picture could not be fetched; loading is cleared before either is posted.
 */
public final class ImageLoadTask implements Runnable {
    public final ImageShowActivity activity;
    public final String imageUrl;

    public ImageLoadTask(ImageShowActivity activity, String imageUrl) {
        this.activity = activity;
        this.imageUrl = imageUrl;
    }

    @Override
    public final void run() {
        Bitmap bitmap = null;
        boolean fetched = false;
        HttpURLConnection connection = null;
        try {
            // Any IOException, including a malformed URL, leaves fetched false, so the viewer gets
            // -1.
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            // The same timeouts as the speed test's HTTP read.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(22000);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.connect();
            // Only status 200 is read; any other status also ends in -1 with no bitmap.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream input = new BufferedInputStream(connection.getInputStream())) {
                    bitmap = BitmapFactory.decodeStream(input);
                }
                // fetched is set even when decodeStream returned null, which is how data that is
                // not an image reaches the viewer as what 1.
                fetched = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Written on this worker thread before posting, so loading is already false when the
        // handler runs.
        activity.loading = false;
        Message message = activity.handler.obtainMessage(fetched ? 1 : -1);
        message.obj = bitmap;
        activity.handler.sendMessage(message);
    }
}
