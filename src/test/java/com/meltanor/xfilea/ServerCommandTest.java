/*
 * Drives a logged-in admin session through the file list's context menu and checks what each
 * server command reports back. `adminLogin` writes the account settings and opens the list into
 * `ftp`, which `row` and `command` then read, so every test logs in before using them. `command`
 * picks an item, optionally answers its input dialog and waits for a newer dialog, whose message
 * must also be the latest toast. Some tests send commands in sequence, such as adding to a list
 * and then jumping to it, and later steps depend on state the earlier replies created on the test
 * server.
 */
package com.meltanor.xfilea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.MessageDigest;

/** The server's own commands from the file list's menu, access request, About and Donate. */
@RunWith(RobolectricTestRunner.class)
public class ServerCommandTest extends AppTestBase {
    /**
     * Set by `adminLogin`; `row` and `command` read it, so they are only valid after a login.
     */
    private FtpActivity ftp;

    /**
     * `backup` turns on backup mode with the "backup" folder, and `protect` sets `Cmd_Protect`;
     * calling it again replaces `ftp` with a fresh session.
     */
    private void adminLogin(boolean backup, boolean protect) {
        // Committed before `login()` so the new session reads these values.
        settings("admin", "admin123").putBoolean("Backup_mode", backup).putString("Dir_Backup", "backup")
                .putBoolean("Cmd_Protect", protect).commit();
        ftp = login().get();
    }

    private int row(String name) {
        return rowOf(ftp, name);
    }

    /** Picks the item, answers its dialog (typed text, or "" to only press OK) and returns the reply dialog's text. */
    private String command(int row, int title, String typed) {
        pickContextItem(ftp, row, title);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // With null the command runs straight from the menu and only its reply is awaited; an
        // empty string presses OK on the input dialog without typing.
        if (typed != null) {
            if (!typed.isEmpty()) {
                ((EditText) shadowOf(before).getView()).setText(typed);
            }
            before.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Waiting for a dialog other than `before` keeps a stale reply from a previous command
        // from being read as this one's.
        waitFor(ftp.getString(title), () -> !ftp.busy && ShadowAlertDialog.getLatestAlertDialog() != before);
        String reply = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The same text must also reach a toast, so both ways of showing the reply are checked at
        // once.
        assertEquals(reply, ShadowToast.getTextOfLatestToast());
        return reply;
    }

    /**
     * The reply is the failure message, so a mismatch prints the whole server text.
     */
    private static void assertHas(String reply, String part) {
        assertTrue(reply, reply.contains(part));
    }

    @Test
    public void menuCommandsShowTheServersReply() throws Exception {
        serve("notes.txt", "hello");
        adminLogin(true, false);
        // Each reply is matched by a fragment only, so extra lines the server adds do not break
        // the test.
        assertHas(command(0, R.string.Menu_serverinfo, null), "You are admin (admin) in /");
        assertHas(command(0, R.string.Menu_resendmail, null), "Mail request 1 recorded for admin");
        // Sending comes before `getmessage` and `snap`, which then find exactly this one stored
        // message.
        assertHas(command(0, R.string.Menu_sendmessage, "hi all"), "Message 1 saved");
        assertHas(command(0, R.string.Menu_getmessage, null), "admin: hi all");
        assertHas(command(0, R.string.Menu_snap, null), "1 messages");
        assertHas(command(0, R.string.Menu_ftpstatus, null), "logins 1");
        assertHas(command(0, R.string.Menu_httpstatus, null), "HTTP status:");
        assertHas(command(0, R.string.Menu_baduserrecord, null), "Bad user records");
        assertHas(command(0, R.string.Menu_ftpvistor, null), "FTP visitors");
        assertHas(command(0, R.string.Menu_httpvistor, null), "HTTP visitors");
        assertHas(command(0, R.string.Menu_ftpconnect, null), "FTP connections");
        assertHas(command(0, R.string.Menu_usermap, null), "admin admin");
        assertHas(command(0, R.string.Menu_downloadrecord, null), "Download records");
        assertHas(command(0, R.string.Menu_uploadrecord, null), "Upload records");
        // "9 0" is typed as the dump command's arguments; its reply includes the FTP visitor
        // section.
        assertHas(command(0, R.string.Menu_dump, "9 0"), "FTP visitors");
        assertHas(command(0, R.string.Menu_hashtest, ""), "SHA-256(1234567890)=c775e7b757ede630cd0aa1113bd102661ab38829ca52a6422ab782862f268646");
        assertHas(command(0, R.string.Menu_crctest, ""), "CRC32 of 64 MiB = ");
        assertHas(command(0, R.string.Menu_serverbackup, null), "Server state backed up");
        assertHas(command(0, R.string.Menu_serveripv6, null), ":");
        assertHas(command(0, R.string.Menu_clearlog, null), "Log cleared, ");
        // The expected digest is computed locally from the same "hello" bytes served as notes.txt,
        // so the full-file hash reply must match it followed by the file name.
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest("hello".getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        assertHas(command(row("notes.txt"), R.string.Menu_remotefilesha256full, null), hex + " notes.txt");
    }

    @Test
    public void shutdownAndRestartReturnToTheMainScreen() {
        // Protect off sends shutdown and protect on sends restart, so both the menu item and the
        // request logged by the server change together.
        for (boolean protect : new boolean[] {false, true}) {
            adminLogin(false, protect);
            pickContextItem(ftp, 0, protect ? R.string.Menu_serverrestart : R.string.Menu_servershutdown);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The activity must finish with `RESULT_OK` and `Exec_Result` 1, and the server's
            // newest power request must name the admin and the action.
            waitFor("the return", () -> ftp.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(ftp).getResultCode());
            assertEquals(1, shadowOf(ftp).getResultIntent().getIntExtra("Exec_Result", 0));
            String last = server.powerRequests.get(server.powerRequests.size() - 1);
            assertTrue(last, last.endsWith(protect ? "admin restart" : "admin shutdown"));
        }
    }

    @Test
    public void olderServerOffersProxyListAndShareList() throws Exception {
        serve("notes.txt", "hello");
        // Set before login so the session sees the older server version, and the proxy and share
        // list items are used against it.
        server.version = 362;
        adminLogin(false, false);
        // Sharing notes.txt first creates the one link that the proxy list counts and `proxyget`
        // "1" returns.
        pickContextItem(ftp, row("notes.txt"), R.string.Menu_fileshare);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the share", () -> !ftp.busy && "notes.txt".equals(ftp.rightInfoText.getText().toString()));
        assertHas(command(0, R.string.Menu_proxylist, null), "1 links");
        String link = command(0, R.string.Menu_proxyget, "1");
        // The link must be "200 s" plus 12 lowercase hex digits and the file's path, for example
        // "200 s0123456789ab/notes.txt".
        assertTrue(link, link.matches("200 s[0-9a-f]{12}/notes\\.txt"));
        assertHas(command(0, R.string.Menu_httpsharelist, null), "/notes.txt");
    }

    @Test
    public void hotAndTopListsJumpToTheStoredFile() throws Exception {
        serve("music/a.mp3", "abc");
        serve("music/b.mp3", "abcd");
        adminLogin(false, false);
        ftp.changeDir("music");
        waitFor("music", () -> !ftp.busy && "/music".equals(ftp.session.currentDir));
        // b.mp3 goes on the hot list and a.mp3 on the top list, so each later jump can be told
        // apart by the file it selects.
        assertHas(command(row("b.mp3"), R.string.Menu_addhot, null), "Added /music/b.mp3 to the hot list, 1 entries");
        assertHas(command(row("a.mp3"), R.string.Menu_addtop, null), "Added /music/a.mp3 to the top list, 1 entries");
        ftp.changeDir("/");
        waitFor("root", () -> !ftp.busy && "/".equals(ftp.session.currentDir));
        // Picked from the root, `gethot` must change into /music and toast the selected row as
        // "row : b.mp3"; `row` is evaluated inside the wait, after the new listing.
        pickContextItem(ftp, row("music"), R.string.Menu_gethot);
        waitFor("the hot jump", () -> !ftp.busy && "/music".equals(ftp.session.currentDir)
                && (row("b.mp3") + " : b.mp3").equals(ShadowToast.getTextOfLatestToast()));
        pickContextItem(ftp, row("b.mp3"), R.string.Menu_gettop);
        waitFor("the top jump", () -> !ftp.busy && (row("a.mp3") + " : a.mp3").equals(ShadowToast.getTextOfLatestToast()));
        // After removal the hot list is empty, so the next `gethot` only reports that and stays
        // put.
        assertHas(command(0, R.string.Menu_removehot, null), "Removed /music/b.mp3 from the hot list, 0 left");
        pickContextItem(ftp, 0, R.string.Menu_gethot);
        waitFor("the empty list", () -> !ftp.busy && ShadowToast.getTextOfLatestToast().endsWith("The hot list is empty"));
    }

    @Test
    public void loadStatusReturnsToTheSavedFolderAndFile() throws Exception {
        serve("docs/deep/x.txt", "x");
        serve("docs/deep/y.txt", "y");
        adminLogin(false, false);
        ftp.changeDir("docs/deep");
        waitFor("deep", () -> !ftp.busy && "/docs/deep".equals(ftp.session.currentDir));
        // The saved status records both the folder and the selected file, which `loadstatus` later
        // restores from the root.
        assertHas(command(row("y.txt"), R.string.Menu_savestatus, null), "Status saved: /docs/deep/y.txt");
        ftp.changeDir("/");
        waitFor("root", () -> !ftp.busy && "/".equals(ftp.session.currentDir));
        pickContextItem(ftp, 0, R.string.Menu_loadstatus);
        waitFor("the saved place", () -> !ftp.busy && "/docs/deep".equals(ftp.session.currentDir)
                && (row("y.txt") + " : y.txt").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void accessRequestAboutAndDonate() throws Exception {
        adminLogin(false, false);
        pickContextItem(ftp, 0, R.string.Menu_accessrequest);
        // The first request asks for storage permission with request code 8200; after
        // `grantStorageAccess` the same item only reports that permissions are OK.
        assertEquals(8200, shadowOf(ftp).getLastRequestedPermission().requestCode);
        grantStorageAccess();
        pickContextItem(ftp, 0, R.string.Menu_accessrequest);
        assertEquals(ftp.getString(R.string.txt_permissionsok), ftp.rightInfoText.getText().toString());
        pickContextItem(ftp, 0, R.string.Menu_aboutxfile);
        Intent about = shadowOf(ftp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        assertEquals(ftp.getString(R.string.txt_website), about.getDataString());
        pickContextItem(ftp, 0, R.string.Menu_donatexfile);
        assertEquals(Intent.ACTION_VIEW, shadowOf(ftp).getNextStartedActivity().getAction());
    }
}
