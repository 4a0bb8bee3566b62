package com.meltanor.xfilea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class TransferTest extends AppTestBase {
    private FtpActivity ftp;

    private int row(String name) {
        for (int i = 0; i < ftp.items.size(); i++) {
            if (ftp.items.get(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private String status() {
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("the transfer", () -> !ftp.busy);
        return ftp.rightInfoText.getText().toString();
    }

    private static void assertSame(File expected, File actual) throws Exception {
        assertArrayEquals(actual.getPath(), Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
        assertEquals(expected.lastModified() / 1000, actual.lastModified() / 1000);
    }

    @Test
    public void downloadOneThenAllKeepsBytesAndTimesAndSkipsCopies() throws Exception {
        File a = serve("a.txt", "alpha");
        a.setLastModified(1700000000000L);
        File b = new File(root, "b r\u00fcck.bin");
        byte[] bytes = new byte[300000];
        new Random(7).nextBytes(bytes);
        Files.write(b.toPath(), bytes);
        b.setLastModified(1600000000000L);
        serve("sub/c.txt", "not fetched");
        settings("user", "user123").commit();
        grantStorageAccess();
        ftp = login().get();
        File dir = new File(ftp.session.getDownloadDir());

        pickContextItem(ftp, row("a.txt"), R.string.Menu_singledownload);
        assertEquals("Download done:Done:1 Skipped:0 Failed:0 T:(1) : Success", status());
        assertSame(a, new File(dir, "a.txt"));

        pickContextItem(ftp, 0, R.string.Menu_multidownload);
        assertEquals("Download done:Done:1 Skipped:0 Failed:0 T:(1) : Success", status());
        assertEquals("Skipped:1  Failed:0", ShadowToast.getTextOfLatestToast());
        assertSame(b, new File(dir, b.getName()));
        assertFalse(new File(dir, "sub").exists());

        pickContextItem(ftp, 0, R.string.Menu_multidownload);
        assertEquals("Download done: Skipped:2 Failed:0 T:(0) : Done", status());
        // A local copy with another time is fetched again.
        new File(dir, "a.txt").setLastModified(1700000009000L);
        pickContextItem(ftp, 0, R.string.Menu_multidownload);
        assertEquals("Download done:Done:1 Skipped:0 Failed:0 T:(1) : Success", status());
        assertSame(a, new File(dir, "a.txt"));
    }

    @Test
    public void downloadRefusesNamesLeavingTheFolderAndCountsMissingFiles() throws Exception {
        serve("a.txt", "alpha");
        serve("b.txt", "bravo");
        File gone = serve("gone.txt", "gone");
        settings("user", "user123").commit();
        grantStorageAccess();
        ftp = login().get();
        File dir = new File(ftp.session.getDownloadDir());
        // A listing name that climbs out (as a hostile server could send) and a file gone since listing.
        ftp.items.get(row("b.txt")).name = "../b.txt";
        assertTrue(gone.delete());

        pickContextItem(ftp, 0, R.string.Menu_multidownload);
        assertEquals("Download done:Done:1 Skipped:0 Failed:1 T:(2) : Success", status());
        assertEquals("Skipped:0  Failed:1", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(dir, "a.txt").isFile());
        assertFalse(new File(dir.getParentFile(), "b.txt").exists());
        assertFalse(new File(dir, "gone.txt").exists());
    }

    @Test
    public void downloadBrokenOffByBackKeepsTheLocalCopy() throws Exception {
        // Sparse, so it takes no room on the server's side and is still streaming when Back is pressed.
        try (RandomAccessFile big = new RandomAccessFile(new File(root, "big.bin"), "rw")) {
            big.setLength(1L << 30);
        }
        grantStorageAccess();
        for (boolean tls : new boolean[] {false, true}) {
            settings("admin", "admin123").putBoolean("TLS_Login", tls).commit();
            ftp = login().get();
            File dir = new File(ftp.session.getDownloadDir());
            File local = new File(dir, "big.bin");
            File part = new File(dir, "big.bin.part");
            dir.mkdirs();
            Files.write(local.toPath(), "old copy".getBytes(StandardCharsets.UTF_8));

            pickContextItem(ftp, row("big.bin"), R.string.Menu_singledownload);
            waitFor("the download to write", () -> part.exists() || local.length() != 8);
            ftp.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(status().contains("Done:0"));
            assertEquals(8, local.length());
            assertEquals("old copy", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
            assertFalse(part.exists());
        }
    }

    @Test
    public void pickedFilesUploadIntoTheCurrentFolder() throws Exception {
        Media.FILES.clear();
        Robolectric.setupContentProvider(Media.class, "media");
        new File(root, "inbox").mkdir();
        File one = localFile("one.txt", "first picked", 1650000000);
        File two = localFile("two.bin", "\u0000\u0001\u00ff", 1650000100);
        Media.add(Uri.parse("content://media/external/file"), two);
        settings("user", "user123").putBoolean("Backup_mode", true).commit();
        grantStorageAccess();
        ftp = login().get();
        ftp.changeDir("inbox");
        waitFor("inbox opened", () -> !ftp.busy && "/inbox".equals(ftp.session.currentDir));

        pickContextItem(ftp, 0, R.string.Menu_jointupload);
        Intent picker = shadowOf(ftp).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // A file, a document of a content provider, and a file that is gone.
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri("", Uri.fromFile(one)));
        picked.getClipData().addItem(new ClipData.Item(Uri.parse("content://media/external/file/1")));
        picked.getClipData().addItem(new ClipData.Item(Uri.fromFile(new File(one.getParent(), "gone.txt"))));
        shadowOf(ftp).receiveResult(picker, Activity.RESULT_OK, picked);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the upload", () -> !ftp.busy && row("two.bin") > 0);
        assertEquals("Upload done:Done:2 Skipped:1 Failed:0 T:(3) : Success", ftp.rightInfoText.getText().toString());
        assertSame(one, new File(root, "inbox/one.txt"));
        assertSame(two, new File(root, "inbox/two.bin"));
    }

    /** The phone's MediaStore as BackupTask and the clients read it: rows for real files, keyed by their content URI. */
    public static class Media extends ContentProvider {
        static final Map<String, File> FILES = new TreeMap<>();

        static void add(Uri table, File file) {
            FILES.put(table + "/" + (FILES.size() + 1), file);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            FILES.forEach((key, file) -> {
                if ((key + "/").startsWith(uri + "/")) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = projection[i].equals("_id") ? key.substring(key.lastIndexOf('/') + 1)
                                : projection[i].equals("_display_name") ? file.getName()
                                : projection[i].equals("_size") ? file.length() : file.lastModified() / 1000;
                    }
                    cursor.addRow(row);
                }
            });
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(FILES.get(uri.toString()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private File localFile(String name, String text, long seconds) throws Exception {
        File file = new File(temp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        file.setLastModified(seconds * 1000);
        return file;
    }

    private String backup() {
        pickContextItem(ftp, 0, R.string.Menu_phonebackup);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return status();
    }

    @Test
    public void phoneBackupUploadsPicturesAndVideosOnce() throws Exception {
        Media.FILES.clear();
        Robolectric.setupContentProvider(Media.class, "media");
        File pic = localFile("IMG_1.jpg", "jpeg bytes", 1690000000);
        File clip = localFile("VID_1.mp4", "mp4 bytes", 1690000500);
        Media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pic);
        Media.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip);
        settings("user", "user123").putBoolean("Backup_mode", true).putString("Dir_Backup", "phone").commit();
        grantStorageAccess();
        ftp = login().get();

        assertEquals("Backup done:Done:2 Skipped:0 Failed:0 C:(2)  : Done", backup());
        assertSame(pic, new File(root, "phone/picture/IMG_1.jpg"));
        assertSame(clip, new File(root, "phone/video/VID_1.mp4"));

        File pic2 = localFile("IMG_2.jpg", "more jpeg", 1690001000);
        Media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pic2);
        assertEquals("Backup done:Done:1 Skipped:2 Failed:0 Count:(3) : Done", backup());
        assertSame(pic2, new File(root, "phone/picture/IMG_2.jpg"));
    }
}
