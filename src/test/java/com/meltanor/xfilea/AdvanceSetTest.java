/*
 * Robolectric tests that reach the advanced settings screen the way a user does and then check
 * what the main screen and the saved preferences hold afterwards. openAdvanced seeds the
 * preferences, long-presses Login, keeps the started intent and builds the advanced screen from
 * it. returnToMain then hands that screen's result code and intent back to the main screen
 * together with the same intent. The main screen therefore receives the result as the answer to
 * its own request, so the two helpers must be called in that order.
 */
package com.meltanor.xfilea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Process;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/** The advanced settings screen: opened by a long press on Login, Apply, config file; full-hide mode. */
@RunWith(RobolectricTestRunner.class)
public class AdvanceSetTest {
    /**
     * Both fields are set by openAdvanced and read by returnToMain and the tests, so every test
     * opens the advanced screen through openAdvanced first.
     */
    private MainActivity main;
    private Intent advancedIntent;

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("XFILE", 0);
    }

    /** Main screen with the licence accepted; a long press on Login opens the advanced screen. */
    private AdvanceSetActivity openAdvanced(SharedPreferences.Editor settings) {
        // Committed before the main screen is built, so the licence value is already saved when
        // that screen starts.
        settings.putInt("License_num", 2).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.loginButton.performLongClick();
        // getNextStartedActivityForResult takes the pending request off the queue; the kept intent
        // is what receiveResult needs later to match the answer.
        advancedIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AdvanceSetActivity.class.getName(), advancedIntent.getComponent().getClassName());
        return Robolectric.buildActivity(AdvanceSetActivity.class, advancedIntent).setup().get();
    }

    /** Hands what the advanced screen finished with to the main screen's launcher. */
    private void returnToMain(AdvanceSetActivity adv) {
        assertTrue(adv.isFinishing());
        ShadowActivity advShadow = shadowOf(adv);
        // Passing the original request intent lets the shadow deliver the result to the main
        // screen as the reply to that request.
        shadowOf(main).receiveResult(advancedIntent, advShadow.getResultCode(), advShadow.getResultIntent());
    }

    @Test
    public void applyBringsChangedValuesBack() {
        AdvanceSetActivity adv = openAdvanced(prefs().edit().putString("Local_IP", "127.0.0.7")
                .putString("Server_Mac", "00:11:22:33:44:55").putInt("Tcp_Timeout", 40));
        assertEquals("127.0.0.7", adv.localIpEdit.getText().toString());
        assertEquals("00:11:22:33:44:55", adv.macAddrEdit.getText().toString());
        assertEquals("40", adv.tcpTimeoutEdit.getText().toString());
        // The mail fields stay disabled until the mail DNS box is ticked, as the next click and
        // assertions show.
        assertFalse(adv.pop3ServerEdit.isEnabled());

        adv.mailDnsCheck.performClick();
        assertTrue(adv.pop3ServerEdit.isEnabled());
        assertTrue(adv.mailUserEdit.isEnabled());
        adv.pop3ServerEdit.setText("127.0.0.1");
        adv.mailUserEdit.setText("box");
        adv.mailPassEdit.setText("secret");
        adv.mailSubjectEdit.setText("XF");
        // Left empty on purpose: after Apply the saved port is 995.
        adv.mailPortEdit.setText("");
        adv.broadcastIpEdit.setText("127.0.0.255");
        // A timeout of 5 is not kept as typed; the main screen and the saved value both end up at
        // 32.
        adv.tcpTimeoutEdit.setText("5");
        adv.fullHideCheck.setChecked(true);
        adv.saveButton.performClick();
        returnToMain(adv);

        assertEquals("127.0.0.255", main.broadcastIp);
        assertEquals(32, main.tcpTimeout);
        // With full hide on, the main screen hides both the hidden-mode checkbox and the password
        // field.
        assertEquals(View.GONE, main.hiddenCheckBox.getVisibility()); // full-hide mode
        assertEquals(View.GONE, main.passwordInput.getVisibility());
        SharedPreferences saved = prefs();
        assertTrue(saved.getBoolean("Enable_MailDns", false));
        assertEquals("127.0.0.1", saved.getString("Mail_ServerAddr", ""));
        assertEquals("box", saved.getString("Mail_Username", ""));
        assertEquals(995, saved.getInt("Mail_ServerPort", 0)); // an empty port takes the default
        assertEquals("127.0.0.255", saved.getString("Broadcast_IP", ""));
        assertEquals(32, saved.getInt("Tcp_Timeout", 0));
        assertTrue(saved.getBoolean("Full_HideMode", false));

        // Opened again, the screen shows Full hide ticked, and Apply without changes keeps it on.
        main.loginButton.performLongClick();
        advancedIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        adv = Robolectric.buildActivity(AdvanceSetActivity.class, advancedIntent).setup().get();
        assertTrue(adv.fullHideCheck.isChecked());
        adv.saveButton.performClick();
        returnToMain(adv);
        assertTrue(main.fullHideMode);
        assertTrue(prefs().getBoolean("Full_HideMode", false));
    }

    @Test
    public void configFileChangesTheSettings() throws Exception {
        AdvanceSetActivity adv = openAdvanced(prefs().edit().putString("Server_Address", "127.0.0.1"));
        Application app = RuntimeEnvironment.getApplication();
        // Without the notification permission the button only asks for it.
        adv.loadConfigButton.performClick();
        // Without notification permission the button only sends a permission request (code 8200);
        // the null on the next line shows that no file picker was started.
        assertEquals(8200, shadowOf(adv).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(adv).getNextStartedActivityForResult());

        // Granting these permissions, adding an external directory and allowing all-files access
        // lets the next press get past the checks and open the picker.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS",
                "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
                "android.permission.READ_MEDIA_AUDIO");
        ShadowEnvironment.addExternalDir("/tmp/ext");
        // The op constant is read through reflection and then used to allow all-files access for
        // this app's uid.
        int op = AppOpsManager.class.getField("OP_MANAGE_EXTERNAL_STORAGE").getInt(null);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(op, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);

        Uri noSection = Uri.parse("content://docs/plain.txt");
        Uri config = Uri.parse("content://docs/xf.ini");
        shadowOf(app.getContentResolver()).registerInputStream(noSection,
                new ByteArrayInputStream("Server_Addr=127.0.0.9\n".getBytes(StandardCharsets.UTF_8)));
        // The file mixes a comment line, the [XF_Config] header, plain key=value lines and one key
        // written with spaces around '='.
        shadowOf(app.getContentResolver()).registerInputStream(config, new ByteArrayInputStream(
                ("# saved\n[XF_Config]\nServer_Addr=127.0.0.3\nServer_port=2121\nServer_tls=1\n"
                        + "Mail_enable=1\nMail_port = 110\n").getBytes(StandardCharsets.UTF_8)));
        // A file without the section header is refused: a toast appears, the screen stays open and
        // the saved server address stays at its seeded value.
        pick(adv, noSection);
        assertFalse(adv.isFinishing());
        assertEquals("Failed to load config file", ShadowToast.getTextOfLatestToast());
        assertEquals("127.0.0.1", prefs().getString("Server_Address", ""));

        pick(adv, config);
        // A loaded config finishes the screen with Exec_Result 2.
        assertEquals(2, shadowOf(adv).getResultIntent().getIntExtra("Exec_Result", 0));
        returnToMain(adv);
        assertEquals("127.0.0.3", main.serverAddressInput.getText().toString());
        assertEquals("2121", main.serverPortInput.getText().toString());
        assertTrue(main.tlsCheckBox.isChecked());
        assertTrue(main.enableMailDns);
        // The file's "Mail_port = 110" line does not reach the main screen, which still reports
        // 995.
        assertEquals(995, main.mailServerPort);
    }

    /** The load button opens the picker; the picked file comes back to its launcher. */
    private static void pick(AdvanceSetActivity adv, Uri file) {
        adv.loadConfigButton.performClick();
        // Each press first opens a chooser; answering it with RESULT_OK (-1) and the file's Uri
        // stands in for the user's pick.
        ShadowActivity.IntentForResult chooser = shadowOf(adv).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(adv).receiveResult(chooser.intent, -1, new Intent().setData(file));
    }
}
