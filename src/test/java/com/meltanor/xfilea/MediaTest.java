/*
 * Tests what FtpActivity does with files through HTTP links mapped by the test server: playing
 * through the built-in or outside players, loop play, the image viewer, PDF and open-as, sharing
 * with a QR code, releasing links, and the speed test. browse logs in and drains the browser's
 * start-up activity starts, started polls for the next activity the browser launches, and fetch
 * reads a link or gives null once the server has released it. Most tests map a link, fetch it to
 * compare with the served bytes, then do something that should release it and fetch again.
 */
package com.meltanor.xfilea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

/** Playing, viewing, opening and sharing files through the stand-in's HTTP links; the speed test. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest extends AppTestBase {

    /**
     * Unlike LoginTest's version, a missing name fails with a message saying it is not listed.
     */
    private static int indexOf(FtpActivity ftp, String name) {
        for (int i = 0; i < ftp.items.size(); i++) {
            if (ftp.items.get(i).name.equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static void tap(FtpActivity ftp, String name) {
        int position = indexOf(ftp, name);
        // The same position goes in as both position and id, since the browser's click handling
        // gets both.
        ftp.listView.performItemClick(null, position, position);
    }

    private static void menu(FtpActivity ftp, String name, int titleId) {
        pickContextItem(ftp, indexOf(ftp, name), titleId);
    }

    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirm button's handler posts work, so the main looper is idled before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in and forgets the start of the browser itself. */
    private FtpActivity browse(String user, String password, int player) {
        settings(user, password).putInt("Default_Player", player).commit();
        FtpActivity ftp = login().get();
        // Activity starts queued during login are dropped, so started() sees only the ones caused
        // by the test's own actions.
        while (shadowOf(ftp).getNextStartedActivity() != null) {
            // drained
        }
        return ftp;
    }

    /** The next activity the browser started (for a result or not), once its task has posted it. */
    private static Intent started(FtpActivity ftp) {
        // A one-element array lets the lambda keep the intent it pulled, since each call to
        // getNextStartedActivity removes it from the queue.
        Intent[] found = new Intent[1];
        waitFor("a started activity", () -> (found[0] = shadowOf(ftp).getNextStartedActivity()) != null);
        return found[0];
    }

    /** The body the stand-in's HTTP port serves for a link, or null when it refuses it. */
    private static byte[] fetch(String link) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        try {
            // Any status other than 200 counts as a refused link, which is how the tests tell that
            // a mapping was released.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            // The connection is closed whether the read succeeded or threw.
            connection.disconnect();
        }
    }

    private byte[] serveBytes(String name, byte[] bytes) throws IOException {
        // serve creates the file with empty content, then the real bytes overwrite it, so binary
        // content such as PNG data is served unchanged.
        Files.write(serve(name, "").toPath(), bytes);
        return bytes;
    }

    @Test
    public void playStartsTheChosenPlayerOnTheServedLink() throws Exception {
        // A name of three '_' parts gets a signed link.
        byte[] clip = serveBytes("trip_clip_A.mp4", "a movie's bytes".getBytes());
        byte[] song = serveBytes("song.mp3", "a song's bytes".getBytes());
        FtpActivity ftp = browse("user", "user123", 5);
        // 5 without an outside player: the built-in VideoPlayActivity plays the link.
        tap(ftp, "trip_clip_A.mp4");
        Intent intent = started(ftp);
        assertEquals(VideoPlayActivity.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra("video_url");
        // The first '_' must come before the last '/', so the link's path holds an underscore
        // ahead of the file name.
        assertTrue(url, url.contains("_") && url.indexOf('_') < url.lastIndexOf('/'));
        assertArrayEquals(clip, fetch(url));
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        // The built-in player must hand the same link to its video view.
        assertEquals(url, shadowOf(player.videoView).getVideoPath());
        // VLC, mpv, the system's choice and an outside player get a VIEW intent of the file's kind.
        String[] packages = {"org.videolan.vlc", "is.xyz.mpv", null, "org.example.player"};
        int[] positions = {1, 2, 0, 5};
        for (int i = 0; i < positions.length; i++) {
            // Player and package are set straight on the browser, so the loop skips the settings
            // screen for each choice.
            ftp.defaultPlayer = positions[i];
            ftp.outsidePlayer = positions[i] == 5 ? packages[i] : "";
            menu(ftp, "song.mp3", R.string.Menu_play);
            intent = started(ftp);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("audio/*", intent.getType());
            assertEquals(packages[i], intent.getPackage());
            // Every choice must be served the same song bytes through its own newly mapped link.
            assertArrayEquals(song, fetch(intent.getDataString()));
        }
        // Each new mapping released the one before.
        assertNull(fetch(url));
    }

    @Test
    public void loopPlayMovesToTheNextVideo() throws Exception {
        serve("a.mp4", "first");
        // A non-video file between the two clips must be skipped when looking for the next video.
        serve("b.txt", "not a video");
        byte[] second = serveBytes("c.mp4", "second".getBytes());
        FtpActivity ftp = browse("user", "user123", 5);
        menu(ftp, "a.mp4", R.string.Menu_loopplay);
        Intent first = started(ftp);
        // The built-in player finishes the clip: RESULT_OK goes back to the browser.
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, first).setup().get();
        shadowOf(player.videoView).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
        // Moving the last action time back by 2 s makes the player seem to have run for more than
        // a second, so its return does not count as the quick failure checked at the end.
        ftp.lastActionTime -= 2000;
        shadowOf(ftp).receiveResult(first, shadowOf(player).getResultCode(), null);
        assertEquals(ftp.getString(R.string.txt_willplaynext), ftp.rightInfoText.getText().toString());
        // The next clip starts after a delay, so the main looper is run forward 8.8 s to reach it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8800));
        Intent next = started(ftp);
        assertArrayEquals(second, fetch(next.getStringExtra("video_url")));
        // No video after c.mp4: the loop ends.
        ftp.lastActionTime -= 2000;
        shadowOf(ftp).receiveResult(next, Activity.RESULT_OK, null);
        assertEquals(0, ftp.loopMode);
        // A player that comes back at once (within a second) stops the loop with an error.
        menu(ftp, "a.mp4", R.string.Menu_loopplay);
        // Without the time shift the result arrives within a second of the start, which the
        // browser treats as a broken player.
        shadowOf(ftp).receiveResult(started(ftp), Activity.RESULT_OK, null);
        assertEquals(ftp.getString(R.string.txt_errorloopplay), ftp.rightInfoText.getText().toString());
        assertEquals(0, ftp.loopMode);
    }

    private static byte[] png(int width, int color) {
        // Pictures differ by width (4 or 7) so the test can tell which one the viewer shows; the
        // height of 3 is enough for a pixel check at (1, 1).
        Bitmap bitmap = Bitmap.createBitmap(width, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Opens the viewer the browser asked for and waits for the served picture. */
    private static ImageShowActivity view(FtpActivity ftp) {
        Intent intent = started(ftp);
        ImageShowActivity viewer = Robolectric.buildActivity(ImageShowActivity.class, intent).setup().get();
        // The next button is enabled only after the picture is shown, so it serves as the sign
        // that the download finished.
        waitFor("the picture", () -> viewer.nextButton.isEnabled());
        return viewer;
    }

    private static Bitmap shown(ImageShowActivity viewer) {
        return ((BitmapDrawable) viewer.imageView.getDrawable()).getBitmap();
    }

    /** Presses a viewer button and hands its result back to the browser. */
    private static void press(FtpActivity ftp, ImageShowActivity viewer, int direction) {
        (direction < 0 ? viewer.prevButton : viewer.nextButton).performClick();
        // The viewer's own intent is passed as the request, so the browser acts on the direction
        // the viewer sent back.
        shadowOf(ftp).receiveResult(viewer.getIntent(), shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
    }

    @Test
    public void imageViewerShowsTheServedPictureAndStepsThroughTheFolder() throws Exception {
        serveBytes("a.png", png(4, Color.RED));
        serve("b.txt", "between");
        serveBytes("c.png", png(7, Color.BLUE));
        FtpActivity ftp = browse("user", "user123", 0);
        tap(ftp, "a.png");
        ImageShowActivity viewer = view(ftp);
        assertEquals(4, shown(viewer).getWidth());
        // Stepping forward from a.png goes past b.txt and shows c.png, which is 7 pixels wide and
        // blue.
        press(ftp, viewer, 1);
        viewer = view(ftp);
        assertEquals(7, shown(viewer).getWidth());
        assertEquals(Color.BLUE, shown(viewer).getPixel(1, 1));
        press(ftp, viewer, -1);
        assertEquals(4, shown(view(ftp)).getWidth());
        // A link released since (by the next mapping) closes the viewer.
        ImageShowActivity stale = Robolectric.buildActivity(ImageShowActivity.class, viewer.getIntent()).setup().get();
        waitFor("the viewer to close", stale::isFinishing);
        // A released link makes the viewer close itself with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(stale).getResultCode());
    }

    @Test
    public void pdfOpensAsPdfAndOpenAsOffersAChooser() throws Exception {
        byte[] pdf = serveBytes("paper.pdf", "%PDF-1.4 a paper".getBytes());
        byte[] text = serveBytes("notes.txt", "plain notes".getBytes());
        FtpActivity ftp = browse("user", "user123", 0);
        tap(ftp, "paper.pdf");
        Intent intent = started(ftp);
        // The file's kind sets the MIME type, so a PDF opens directly as application/pdf.
        assertEquals("application/pdf", intent.getType());
        assertArrayEquals(pdf, fetch(intent.getDataString()));
        // Nothing can open the link yet: the chooser is not offered.
        menu(ftp, "notes.txt", R.string.Menu_openas);
        // Without a handler the browser shows a dialog and starts nothing.
        waitFor("the failure dialog", () -> !ftp.busy && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertNull(shadowOf(ftp).getNextStartedActivity());
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        shadowOf(ftp.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter matches VIEW on http links, which the chooser's inner intent uses.
        filter.addDataScheme("http");
        shadowOf(ftp.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        menu(ftp, "notes.txt", R.string.Menu_openas);
        intent = started(ftp);
        assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertArrayEquals(text, fetch(inner.getDataString()));
        // A file gone from the server since the listing: its mapping fails with the server's reply.
        assertTrue(new File(root, "paper.pdf").delete());
        tap(ftp, "paper.pdf");
        // The server's 550 reply is shown in a toast, and no viewer is started.
        waitFor("the failure toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("550"));
        assertNull(shadowOf(ftp).getNextStartedActivity());
    }

    @Test
    public void shareCopiesTheLinkShowsItsQrAndRemovingReleasesIt() throws Exception {
        byte[] movie = serveBytes("movie.mp4", "shared movie".getBytes());
        FtpActivity ftp = browse("admin", "admin123", 0);
        menu(ftp, "movie.mp4", R.string.Menu_fileshare);
        // Sharing asks for confirmation first.
        ok();
        Intent qr = started(ftp);
        assertEquals("image/*", qr.getType());
        ClipboardManager clipboard = (ClipboardManager) ftp.getSystemService(Context.CLIPBOARD_SERVICE);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The saved picture is a QR code of the link.
        Bitmap saved = BitmapFactory.decodeStream(ftp.getContentResolver().openInputStream(qr.getData()));
        int[] pixels = new int[saved.getWidth() * saved.getHeight()];
        saved.getPixels(pixels, 0, saved.getWidth(), 0, 0, saved.getWidth(), saved.getHeight());
        // ZXing decodes the saved picture's pixels; the text must equal the link copied to the
        // clipboard.
        assertEquals(link, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(saved.getWidth(), saved.getHeight(), pixels)))).getText());
        assertArrayEquals(movie, fetch(link));
        menu(ftp, "movie.mp4", R.string.Menu_removeshare);
        waitFor("the share removed", () -> !ftp.busy);
        // Removing the share releases the link, so the server refuses it afterwards.
        assertNull(fetch(link));
        // Remove all (admin) releases a share made again.
        menu(ftp, "movie.mp4", R.string.Menu_fileshare);
        ok();
        started(ftp);
        link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertArrayEquals(movie, fetch(link));
        // Remove all is picked on entry 0 and is tested with the admin login.
        pickContextItem(ftp, 0, R.string.Menu_removeallshare);
        waitFor("all shares removed", () -> !ftp.busy);
        assertNull(fetch(link));
    }

    @Test
    public void releaseLastLinkStopsServingThePlayedFile() throws Exception {
        byte[] clip = serveBytes("clip.mp4", "a clip's bytes".getBytes());
        FtpActivity ftp = browse("user", "user123", 5);
        tap(ftp, "clip.mp4");
        String url = started(ftp).getStringExtra("video_url");
        assertArrayEquals(clip, fetch(url));
        pickContextItem(ftp, 0, R.string.Menu_freelasturl);
        // The server's 250 reply must name the released file's path.
        waitFor("the server's reply", () -> !ftp.busy
                && String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("250 Mapped link of /clip.mp4 released"));
        assertNull(fetch(url));
        // After the release, picking the same item again must fail inside pickContextItem.
        assertThrows(AssertionError.class, () -> pickContextItem(ftp, 0, R.string.Menu_freelasturl));
    }

    @Test
    public void speedTestReportsTheRateOfTheServedStream() throws Exception {
        // The server streams 3 << 20 = 3,145,728 bytes for the speed test.
        server.speedTestBytes = 3 << 20;
        FtpActivity ftp = browse("user", "user123", 0);
        pickContextItem(ftp, 0, R.string.Menu_speedtest);
        ok();
        waitFor("the speed", () -> !ftp.busy && ShadowToast.getTextOfLatestToast() != null);
        // The rate is shown after "http :" in KB/s or MB/s; commas are allowed because the decimal
        // sign depends on the locale.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("http :[0-9.,]+ [KM]B/s"));
    }
}
