/*
 * Checks the list's sort items, its key search and its info and status dialogs against files whose
 * sizes and times the test sets. `served` creates each entry with a chosen size and modification
 * second, and `names` flattens the shown list into one string, so each order is compared as a
 * whole. `search` answers the key dialog that the menu item or a sideways fling opens and waits
 * for the session to go idle.
 */
package com.meltanor.xfilea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.ftp.FileEntry;

@RunWith(RobolectricTestRunner.class)
public class SortSearchTest extends AppTestBase {
    /**
     * Base modification second; entries use offsets from it so every time order is fixed.
     */
    private static final long T = 1700000000L;

    /** A served file of size bytes (a folder when path ends with "/") modified at that second. */
    private void served(String path, int size, long seconds) throws Exception {
        // A path ending in "/" names a folder that is only created; otherwise the file is filled
        // with `size` copies of "x".
        File file = path.endsWith("/") ? new File(root, path) : serve(path, "x".repeat(size));
        file.mkdirs();
        // Asserted so that a failed time change fails here rather than silently breaking the time
        // order.
        assertTrue(file.setLastModified(seconds * 1000L));
    }

    /**
     * The first name is always the "/" entry shown ahead of the real items.
     */
    private static String names(FtpActivity ftp) {
        List<String> names = new ArrayList<>();
        for (FileEntry entry : ftp.items) {
            names.add(entry.name);
        }
        return String.join(" ", names);
    }

    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // `String.valueOf` turns a missing message into "null" instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void eachSortItemOrdersTheListAsNamed() throws Exception {
        served("Beta/", 0, T + 50);
        served("alpha/", 0, T + 60);
        served("b.mp4", 30, T + 300);
        served("C.txt", 10, T + 100);
        served("a.pdf", 20, T + 200);
        served("D.jpg", 40, T);
        // Sort type 3 is what the first assertion checks: folders first, then files by rising
        // time, D.jpg (T), C.txt (T+100), a.pdf (T+200), b.mp4 (T+300), the same order the time
        // item gives.
        settings("user", "user123").putInt("Default_SortType", 3).commit();
        FtpActivity ftp = login().get();
        assertEquals("/ Beta alpha D.jpg C.txt a.pdf b.mp4", names(ftp));
        // `items[i]` pairs with `expected[i]`; for size, for example, the files run C.txt 10,
        // a.pdf 20, b.mp4 30, D.jpg 40 bytes, and folders stay ahead in every order.
        int[] items = {R.string.Menu_sortbyname2, R.string.Menu_sortbyname, R.string.Menu_sortbyname3,
                R.string.Menu_sortbysize, R.string.Menu_sortbytime, R.string.Menu_sortbytype};
        String[] expected = {
                "/ alpha Beta b.mp4 a.pdf D.jpg C.txt",
                "/ Beta alpha C.txt D.jpg a.pdf b.mp4",
                "/ alpha Beta a.pdf b.mp4 C.txt D.jpg",
                "/ alpha Beta C.txt a.pdf b.mp4 D.jpg",
                "/ Beta alpha D.jpg C.txt a.pdf b.mp4",
                "/ alpha Beta b.mp4 D.jpg a.pdf C.txt"};
        for (int i = 0; i < items.length; i++) {
            pickContextItem(ftp, 0, items[i]);
            waitFor("the sort", () -> !ftp.busy);
            assertEquals(ftp.getString(items[i]), expected[i], names(ftp));
        }
    }

    private void search(FtpActivity ftp, String key) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails early if the latest dialog is not the key input.
        assertEquals(ftp.getString(R.string.txt_inputkey), String.valueOf(shadowOf(dialog).getTitle()));
        ((EditText) ((FrameLayout) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(key);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the search", () -> !ftp.busy);
    }

    @Test
    public void localSearchFromTheMenuAndTheFlingSelectsTheFirstMatch() throws Exception {
        // Fifty files file10 to file59 sorted by name sit in rows 1 to 50, so fileN is at row N-9,
        // for example file30 at 21 and file59 at 50.
        for (int i = 10; i < 60; i++) {
            served("file" + i + ".txt", 1, T);
        }
        settings("user", "user123").commit();
        FtpActivity ftp = login().get();
        pickContextItem(ftp, 3, R.string.Menu_localsearch);
        search(ftp, "e3");
        // "e3" first matches file30; the key is then shown in the right info text.
        assertEquals("21 : file30.txt", ShadowToast.getTextOfLatestToast());
        assertEquals("e3", ftp.rightInfoText.getText().toString());
        pickContextItem(ftp, 3, R.string.Menu_localsearch);
        search(ftp, "nothing");
        assertEquals(ftp.getString(R.string.txt_localsearchfail), ShadowToast.getTextOfLatestToast());
        pickContextItem(ftp, 3, R.string.Menu_localsearch);
        search(ftp, "x");
        // A one-character key is turned away with "Length error" while two characters are
        // accepted.
        assertEquals("Length error", ShadowToast.getTextOfLatestToast());

        // A right fling past the lower threshold (not the head/tail one) asks for the key too.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        long now = SystemClock.uptimeMillis();
        // The touch goes down at x 20, so the horizontal travel equals the midpoint of the two
        // thresholds.
        float to = 20 + (FtpActivity.touchThresholdLow + FtpActivity.touchThresholdHigh) / 2;
        ftp.onTouch(ftp.listView, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 100, 0));
        ftp.onTouch(ftp.listView, MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 120, 100, 0));
        ftp.onTouch(ftp.listView, MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, to, 100, 0));
        // Runs the posted dialog work so the new key dialog exists before it is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
        search(ftp, "le59");
        assertEquals("50 : file59.txt", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoAndStatusDialogsShowTheRealValues() throws Exception {
        served("music/", 0, T);
        // 1536 bytes is shown as "1.50 KB" since 1536 / 1024 = 1.5, with the exact count in angle
        // brackets.
        served("clip.mp4", 1536, T + 7);
        settings("admin", "admin123").putInt("Tcp_Timeout", 40).putInt("Inner_Timeout", 60).commit();
        FtpActivity ftp = login().get();
        assertEquals("/ music clip.mp4", names(ftp));
        pickContextItem(ftp, 2, R.string.Menu_iteminfo);
        // Formatted with the same pattern and default time zone that the dialog uses, so the
        // expected time matches on any machine.
        String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date((T + 7) * 1000L));
        assertEquals("clip.mp4\r\nType : File\r\nSize : 1.50 KB  <<1536>>\r\nInner code:1\r\nModified : " + when,
                dialogText());
        pickContextItem(ftp, 1, R.string.Menu_iteminfo);
        // A folder's info has no Size line and shows inner code 0.
        assertEquals("music\r\nType : Folder\r\nInner code:0\r\nModified : "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(T * 1000L)), dialogText());

        pickContextItem(ftp, 0, R.string.Menu_release);
        String status = dialogText();
        for (String line : new String[] {"Account type:Admin", "Server version:4.5",
                "Http stream port:" + server.getHttpPort(), "Hash function:256", "Command pipe:Standard",
                "Tcp connect timeout :40", "Inner timeout:60",
                "Current working dir:/", "Code number:" + GApplication.protocolVersion}) {
            // Each line must be surrounded by newlines, so a value such as timeout 40 can only
            // match the whole line, not a prefix like 400.
            assertTrue(status, status.contains("\n" + line + "\n"));
        }
    }
}
