/*
 * File-management tests in backup mode as the admin user, each followed by a check on the served
 * folder on disk. Menu actions go through pickContextItem, answer fills in and confirms the
 * dialog, and waitListed waits until the listing shows the result. The second test checks the
 * refusals that happen before any command is sent and then removes a folder with the correct
 * confirmation number.
 */
package com.meltanor.xfilea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** File management in backup mode, as the admin user. */
@RunWith(RobolectricTestRunner.class)
public class FileManageTest extends AppTestBase {
    private FtpActivity ftp;

    private FtpActivity backupLogin(boolean protect) {
        // The same editor also turns on backup mode with backup directory "backup" and sets
        // command protection as the test asks.
        settings("admin", "admin123").putBoolean("Backup_mode", true).putString("Dir_Backup", "backup")
                .putBoolean("Cmd_Protect", protect).commit();
        return ftp = login().get();
    }

    private int row(String name) {
        return rowOf(ftp, name);
    }

    /** Types the text into the latest input dialog and presses OK. */
    private static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A condition that always holds just idles the looper once, so the click posted by the
        // dialog starts its task.
        waitFor("the dialog's click", () -> true);
    }

    private void waitListed(String name, boolean listed) {
        // row > 0 rather than >= 0, because row 0 is the "/" entry and a missing name gives -1.
        waitFor(name + " listed " + listed, () -> !ftp.busy && (row(name) > 0) == listed);
    }

    @Test
    public void makeDeleteRenameCopyAndPaste() throws Exception {
        serve("old.txt", "old");
        serve("gone.txt", "bye");
        backupLogin(false);

        // Make-directory is offered on row 0, the "/" entry, and creates the folder in the current
        // directory.
        pickContextItem(ftp, 0, R.string.Menu_makedir);
        answer("fresh");
        waitListed("fresh", true);
        assertTrue(new File(root, "fresh").isDirectory());

        pickContextItem(ftp, row("old.txt"), R.string.Menu_rename);
        answer("new.txt");
        waitListed("new.txt", true);
        assertFalse(new File(root, "old.txt").exists());

        pickContextItem(ftp, row("gone.txt"), R.string.Menu_deletefile);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitListed("gone.txt", false);
        assertFalse(new File(root, "gone.txt").exists());

        // Copy marks new.txt, the tap opens /fresh, and paste from row 0 writes the copy there;
        // its contents ("old") show it came from the renamed file.
        pickContextItem(ftp, row("new.txt"), R.string.Menu_remotecopy);
        ftp.listView.performItemClick(null, row("fresh"), 0);
        waitFor("fresh opened", () -> !ftp.busy && "/fresh".equals(ftp.session.currentDir));
        pickContextItem(ftp, 0, R.string.Menu_remotepaste);
        waitListed("new.txt", true);
        assertEquals("old", new String(java.nio.file.Files.readAllBytes(new File(root, "fresh/new.txt").toPath())));
    }

    @Test
    public void refusalsAndRemoveDirWithTheNumber() throws Exception {
        serve("docs/a.txt", "abc");
        backupLogin(true);
        pickContextItem(ftp, row("docs"), R.string.Menu_removedir);
        // One more than the shown confirmNumber is rejected with "Verify failed", so the folder
        // stays.
        answer(String.valueOf(ftp.confirmNumber + 1));
        assertEquals("Verify failed", ShadowToast.getTextOfLatestToast());
        pickContextItem(ftp, row("docs"), R.string.Menu_rename);
        // A name containing '/' is refused with a toast and no command.
        answer("a/b");
        assertEquals("Length error or bad name", ShadowToast.getTextOfLatestToast());
        pickContextItem(ftp, row("docs"), R.string.Menu_rename);
        answer("docs");
        // Renaming to the same name counts as no change, and busy stays false because no task was
        // started.
        assertEquals("No change found!", ShadowToast.getTextOfLatestToast());
        assertFalse(ftp.busy);
        pickContextItem(ftp, 0, R.string.Menu_makedir);
        answer("docs");
        // Here the command does reach the server, which refuses an existing name with 550; the
        // toast repeats that reply.
        waitFor("the refusal", () -> !ftp.busy && "Command failed: 550 docs: already exists".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(root, "docs/a.txt").exists());
        pickContextItem(ftp, row("docs"), R.string.Menu_removedir);
        // The exact confirmNumber lets the folder go, including the file inside it.
        answer(String.valueOf(ftp.confirmNumber));
        waitListed("docs", false);
        assertFalse(new File(root, "docs").exists());
    }
}
