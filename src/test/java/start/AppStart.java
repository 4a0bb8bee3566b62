/*
 * Drives the app under Robolectric against a file server started in this JVM, and prints each
 * screen instead of asserting anything. The server's FTP port goes into MainActivity's login form.
 * The Intent that the login click asked to start is taken from the shadow and used to build
 * FtpActivity by hand. The main looper is idled between steps so that queued UI work runs first.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.meltanor.xfilea.FtpActivity;
import com.meltanor.xfilea.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import app.ftp.FileEntry;
import stubserver.StubFileServer;

/**
 * The README's start: the app as its host runs it. The stand-in file server serves a folder on
 * 127.0.0.1 (-Dstart.root, else a new folder with two sample files); MainActivity opens with
 * the licence dialog; Accept, then Login as the stand-in's user, and the file browser's list is
 * printed. Not a test of its own: surefire runs it only when named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        File root = new File(System.getProperty("start.root", ""));
        if (!root.isDirectory()) {
            // When start.root does not name an existing folder, a fresh temporary folder is served
            // instead, holding one text file and one empty subfolder.
            root = Files.createTempDirectory("served").toFile();
            Files.writeString(new File(root, "readme.txt").toPath(), "served by the stand-in\n");
            new File(root, "photos").mkdir();
        }
        // Port 0 takes any free port, so the real port is read back for the printout and the form;
        // the try block closes the server however the run ends.
        try (StubFileServer server = StubFileServer.start(root, 0)) {
            System.out.println("Stand-in server: ftp 127.0.0.1:" + server.getFtpPort() + ", http "
                    + server.getHttpPort() + ", folder " + root);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("== Main screen ==");
            print(main.getWindow().getDecorView(), "");
            // getLatestDialog gives the most recently shown dialog; if none was shown it gives
            // null, and the next lines throw.
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ShadowAlertDialog shown = shadowOf(dialog);
            System.out.println("== Dialog: " + shown.getTitle() + " ==\n" + shown.getMessage());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work that the click queued on the main looper, so the dialog is handled
            // before the form is touched.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("[Accept pressed]");
            main.serverAddressInput.setText("127.0.0.1");
            main.serverPortInput.setText(String.valueOf(server.getFtpPort()));
            main.usernameInput.setText("user");
            main.passwordInput.setText("user123");
            main.loginButton.performClick();
            System.out.println("[Login pressed as user on 127.0.0.1:" + server.getFtpPort() + "]");
            // Robolectric records started activities instead of launching them; this takes the
            // next recorded one, and if the click started none it is null and .intent throws.
            Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
            FtpActivity ftp = Robolectric.buildActivity(FtpActivity.class, started).setup().get();
            long end = System.currentTimeMillis() + 20000;
            // Polls for up to 20 seconds until FtpActivity is no longer busy and has items; each
            // pass idles the looper so that results posted by background work reach the activity,
            // and a timeout just prints whatever is there.
            while ((ftp.busy || ftp.items.isEmpty()) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.println("== File browser: " + ftp.leftInfoText.getText() + "  " + ftp.rightInfoText.getText() + " ==");
            for (FileEntry entry : ftp.items) {
                System.out.println((entry.isDirectory ? "[dir]  " : "       ") + entry.name
                        + (entry.isDirectory ? "" : "  " + entry.size + " bytes"));
            }
        }
    }

    /**
     * Walks the view tree depth first; a view that is not VISIBLE hides its whole subtree, and
     * indent is passed on unchanged, so the output stays flat.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // CheckBox and EditText both extend TextView, so they are tested first; a plain TextView
        // with empty text prints nothing.
        if (view instanceof CheckBox) {
            System.out.println(indent + "[" + (((CheckBox) view).isChecked() ? "x" : " ") + "] " + ((CheckBox) view).getText());
        } else if (view instanceof EditText) {
            System.out.println(indent + "<" + ((EditText) view).getText() + ">");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
