/*
 * Browsing tests on a server tree large enough to scroll. tap and fling act on the list the way a
 * user does, and waitList then waits until no task is busy and the list is enabled again. assertAt
 * checks the session's current directory, the first real entry and the path label together.
 */
package com.meltanor.xfilea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends AppTestBase {
    private FtpActivity ftp;

    /** Root: folders "a" and "old", top.txt; /a: 50 folders d00..d49 and a.txt; /a/dNN: c.txt. */
    @Before
    public void logIn() throws Exception {
        serve("top.txt", "t");
        for (int i = 0; i < 50; i++) {
            serve(String.format(Locale.ROOT, "a/d%02d/c.txt", i), "c");
        }
        serve("a/a.txt", "a");
        new File(root, "old").mkdir();
        settings("user", "user123").commit();
        ftp = login().get();
    }

    private void tap(String name) {
        ftp.listView.performItemClick(null, LoginTest.indexOf(ftp, name), 0);
        waitList();
    }

    private void waitList() {
        // The list counts as ready only when no task is busy and it is enabled again after the
        // reload.
        waitFor("the listing", () -> !ftp.busy && ftp.listView.isEnabled());
    }

    private String names() {
        StringBuilder list = new StringBuilder();
        for (app.ftp.FileEntry entry : ftp.items) {
            list.append(list.length() == 0 ? "[" : ", ").append(entry.name);
        }
        return list.append("]").toString();
    }

    private void assertAt(String dir, String firstName) {
        assertEquals(dir, ftp.session.currentDir);
        // Row 0 is the "/" entry, as names() shows ("[/, a, new.txt, top.txt]"), so index 1 holds
        // the first real entry.
        assertEquals(firstName, ftp.items.get(1).name);
        assertEquals(dir, ftp.leftInfoText.getText().toString());
    }

    /** Fling across the list, as a finger does, through the list's touch listener. */
    private void fling(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // DOWN at fromX, MOVE halfway and UP at toX, 10 ms apart: from 300 to 10 this is a fast
        // leftward swipe, which leads back to the parent folder.
        ftp.onTouch(ftp.listView, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        ftp.onTouch(ftp.listView, MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        ftp.onTouch(ftp.listView, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void tapOpensAFolderAndFlingBackAndUpGoToTheParent() {
        tap("a");
        assertAt("/a", "d00");
        tap("d30");
        assertAt("/a/d30", "c.txt");
        fling(300, 10);
        waitList();
        assertAt("/a", "d00");
        // Coming back from d30 puts its row at the top: "/" is row 0 and d00 is row 1, so d30 is
        // row 31.
        assertEquals(31, ftp.listView.getFirstVisiblePosition());
        tap("d01");
        // The back key, like the fling, goes up to the parent when not at the root.
        ftp.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitList();
        assertAt("/a", "d00");
        pickContextItem(ftp, 0, R.string.Menu_cdup);
        waitList();
        assertAt("/", "a");
    }

    @Test
    public void rootRefreshAFolderGoneAndBackAtTheRoot() throws Exception {
        tap("a");
        tap("d05");
        pickContextItem(ftp, 1, R.string.Menu_root);
        waitList();
        assertAt("/", "a");
        // The folder is removed after the root was listed, so tapping it gets a 550 reply, shown
        // in a toast, and the directory stays "/".
        new File(root, "old").delete();
        tap("old");
        assertEquals("/", ftp.session.currentDir);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("550"));
        serve("new.txt", "n");
        pickContextItem(ftp, 1, R.string.Menu_refreshlist);
        waitList();
        assertEquals("[/, a, new.txt, top.txt]", names());
        // At the root, back closes the screen and the plain client ends up disconnected.
        ftp.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor("the screen to close", ftp::isFinishing);
        assertTrue(!ftp.session.plainClient.isConnected());
    }

    @Test
    public void headAndTailJumpOnALongList() {
        tap("a");
        pickContextItem(ftp, 0, R.string.Menu_gototail);
        waitList();
        // Going to the tail makes the last row of the 52-row listing visible; going to the head
        // then shows row 0 first.
        assertEquals(ftp.items.size() - 1, ftp.listView.getLastVisiblePosition());
        pickContextItem(ftp, 0, R.string.Menu_gotohead);
        waitList();
        assertEquals(0, ftp.listView.getFirstVisiblePosition());
    }
}
