/*
 * Logs in to the test FTP server through MainActivity and FtpActivity, then checks the folder
 * listing, login failures, disconnect and state restore. serveRoot puts files under root before
 * settings and login build the browser, and the tests then read the browser's items, listView and
 * session directly. Error cases pass FtpActivity's result intent back to MainActivity, because the
 * user only sees that screen's dialog after the result arrives.
 */
package com.meltanor.xfilea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.ftp.FileEntry;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {
    /** The list shows entry 0, then each entry of the folder with its size and time (seconds). */
    private void assertListsFolder(FtpActivity ftp, File dir) {
        // The extra 1 counts entry 0, which the folder itself does not hold, so every later entry
        // must map to exactly one file in dir.
        assertEquals(dir.list().length + 1, ftp.items.size());
        // Entry 0 is skipped because it has no file behind it in dir.
        for (FileEntry entry : ftp.items.subList(1, ftp.items.size())) {
            File file = new File(dir, entry.name);
            assertTrue(entry.name, file.exists());
            assertEquals(entry.name, file.isDirectory(), entry.isDirectory);
            // A folder must be listed with size 0 whatever length the local file system reports
            // for it.
            assertEquals(entry.name, file.isDirectory() ? 0 : file.length(), entry.size);
            // The list keeps whole seconds, so the file's millisecond time is cut down before
            // comparing (1600000000000 ms becomes 1600000000).
            assertEquals(entry.name, file.lastModified() / 1000, entry.modified);
        }
        int row = indexOf(ftp, "notes.txt");
        View view = ftp.listView.getAdapter().getView(row, null, ftp.listView);
        // The name column puts the row's position in angle brackets before the name, so the
        // expected text depends on where notes.txt sorted.
        assertEquals("<" + row + "> notes.txt", ((TextView) view.findViewById(R.id.list_name)).getText().toString());
        // "hello" is 5 bytes, so the size shows as 5.0 Byte; two adjacent days are allowed because
        // the local time zone can move the fixed time to either side of midnight.
        assertTrue(((TextView) view.findViewById(R.id.list_other)).getText().toString().matches("\\[5.0 Byte] +2020-09-1[34] .*"));
    }

    private void serveRoot() throws Exception {
        serve("notes.txt", "hello");
        // Serving a nested path makes music a folder in the root listing.
        serve("music/a.mp3", "abc");
        // A fixed time keeps the date text in the row the same on every run.
        new File(root, "notes.txt").setLastModified(1600000000000L);
    }

    @Test
    public void plainLoginListsTheRoot() throws Exception {
        serveRoot();
        settings("user", "user123").commit();
        FtpActivity ftp = login().get();
        assertListsFolder(ftp, root);
        // A fresh login lands in the server's top folder.
        assertEquals("/", ftp.session.currentDir);
    }

    @Test
    public void tlsLoginListsTheRoot() throws Exception {
        serveRoot();
        settings("admin", "admin123").putBoolean("TLS_Login", true).commit();
        FtpActivity ftp = login().get();
        // The TLS setting must make the session use its TLS client, not only list the files.
        assertTrue(ftp.session.tlsClient.isConnected());
        assertListsFolder(ftp, root);
    }

    @Test
    public void wrongResponseCodeFailsTheDataConnectionCheck() {
        // Both plain and TLS logins must run the same check and fail the same way.
        for (boolean tls : new boolean[] {false, true}) {
            settings("admin", "admin123").putBoolean("TLS_Login", tls).putBoolean("Fix_CheckResponse", true)
                    .putString("Server_ResponseCode", "12349999").commit();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.loginButton.performClick();
            Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
            FtpActivity ftp = Robolectric.buildActivity(FtpActivity.class, started).setup().get();
            // The browser closes itself from its worker, so the test waits rather than checking at
            // once.
            waitFor("the screen to close", ftp::isFinishing);
            assertEquals("java.io.IOException: Error: data connection check failed",
                    shadowOf(ftp).getResultIntent().getStringExtra("Last_Error"));
        }
    }

    @Test
    public void wrongPasswordShowsItsErrorOnTheMainScreen() {
        settings("user", "wrong").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.loginButton.performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        FtpActivity ftp = Robolectric.buildActivity(FtpActivity.class, started).setup().get();
        waitFor("the screen to close", ftp::isFinishing);
        // Handing the result back is what makes MainActivity show the login error dialog.
        shadowOf(main).receiveResult(started, shadowOf(ftp).getResultCode(), shadowOf(ftp).getResultIntent());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Login", shadowOf(dialog).getTitle().toString());
        // The server's 530 reply must reach the dialog text, so the user sees why the login
        // failed.
        assertTrue(shadowOf(dialog).getMessage().toString(), shadowOf(dialog).getMessage().toString().contains("530"));
    }

    @Test
    public void loginWithoutPasswordIsRefusedWithoutConnecting() {
        settings("user", "user123").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.loginButton.performClick();
        // The password is emptied after MainActivity built the intent, so only FtpActivity's own
        // parameter check can refuse it.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent.putExtra("Server_Password", "");
        FtpActivity ftp = Robolectric.buildActivity(FtpActivity.class, started).setup().get();
        // No wait is needed here: the refusal happens during setup, and busy staying false shows
        // that no connection work was started.
        assertTrue(ftp.isFinishing());
        assertFalse(ftp.busy);
        assertEquals("Bad parameter found", shadowOf(ftp).getResultIntent().getStringExtra("Last_Error"));
    }

    @Test
    public void rowWithNoSizeOrTimeKeepsNoTextOfTheRowBefore() throws Exception {
        serveRoot();
        // With sizes turned off, the info column holds only padding and the time.
        settings("user", "user123").putBoolean("Line_size", false).commit();
        FtpActivity ftp = login().get();
        View row = ftp.listView.getAdapter().getView(indexOf(ftp, "notes.txt"), null, ftp.listView);
        TextView info = row.findViewById(R.id.list_other);
        assertTrue(info.getText().toString().matches(" +2020-09-1[34] .*"));
        // Entry 0 has no time: the recycled row shows nothing.
        ftp.listView.getAdapter().getView(0, row, ftp.listView);
        assertEquals("", info.getText().toString());
    }

    @Test
    public void disconnectFromTheMenuReturns() throws Exception {
        settings("user", "user123").commit();
        FtpActivity ftp = login().get();
        pickContextItem(ftp, 0, R.string.Menu_disconnect);
        waitFor("the screen to close", ftp::isFinishing);
        // -1 is RESULT_OK, so disconnecting is reported as a normal return with an empty error.
        assertEquals(-1, shadowOf(ftp).getResultCode());
        assertEquals("", shadowOf(ftp).getResultIntent().getStringExtra("Last_Error"));
        assertTrue(!ftp.session.plainClient.isConnected());
    }

    @Test
    public void lastFolderIsRestoredAfterTheScreenIsRecreated() throws Exception {
        serveRoot();
        settings("user", "user123").commit();
        ActivityController<FtpActivity> first = login();
        FtpActivity ftp = first.get();
        ftp.listView.performItemClick(null, indexOf(ftp, "music"), 0);
        // Opening a folder runs in the background, so the test waits until busy is false and the
        // session's directory has changed.
        waitFor("the folder", () -> !ftp.busy && "/music".equals(ftp.session.currentDir));
        Bundle state = new Bundle();
        // The saved Bundle is what a recreated screen receives, so the rebuild below sees the
        // folder that was open.
        first.saveInstanceState(state).pause().stop().destroy();
        // The same intent is used again, so the new screen logs in with the same settings before
        // it offers the saved folder.
        FtpActivity again = Robolectric.buildActivity(FtpActivity.class, ftp.getIntent()).setup(state).get();
        waitFor("the prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "/music".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the last folder", () -> !again.busy && "/music".equals(again.session.currentDir));
        // Item 1 is the first real entry, after entry 0.
        assertEquals("a.mp3", again.items.get(1).name);
    }

    /**
     * Returns the first position whose name matches exactly; a missing name fails the test with
     * that name as the message.
     */
    static int indexOf(FtpActivity ftp, String name) {
        for (int i = 0; i < ftp.items.size(); i++) {
            if (ftp.items.get(i).name.equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name);
    }
}
