/*
 * Drives MainActivity alone through Robolectric, using the "XFILE" shared preferences as the saved
 * state shared across screen starts. start builds a fresh screen each time, so a second start
 * shows what the first one saved. Tests that are not about the licence store License_num 2 first
 * so the licence dialog stays away. Login checks read the toast text and whether any activity was
 * started for a result.
 */
package com.meltanor.xfilea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** The main screen and its login checks: licence, saved settings, hidden mode, backup options, local IP. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static SharedPreferences prefs() {
        // This is the preferences file the screen reads and writes, so tests can set it up before
        // start and inspect it afterwards.
        return RuntimeEnvironment.getApplication().getSharedPreferences("XFILE", 0);
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog exists or the latest one was closed, so tests can assert
        // that no dialog is showing.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /** The active network gets only this transport. */
    private static void network(int transport) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each call replaces the active network's capabilities with one holding just the given
        // transport.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Dialog button handlers post work to the main looper, so it is idled before the test
        // checks the effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void licenceThenNoWifiWarning() {
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        MainActivity denied = start();
        String licence = denied.getString(R.string.txt_license);
        assertEquals(licence, dialogMessage());
        // Refusing the licence closes the screen and saves nothing, so License_num stays 0.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(denied.isFinishing());
        assertEquals(0, prefs().getInt("License_num", 0));

        MainActivity accepted = start();
        assertEquals(licence, dialogMessage());
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(accepted.isFinishing());
        // Accepting stores 2, and later starts then skip the licence dialog.
        assertEquals(2, prefs().getInt("License_num", 0));

        // The licence dialog is cleared so that the next dialog seen belongs only to the new
        // start.
        ShadowAlertDialog.reset();
        start();
        // On a cellular network the screen warns that there is no Wi-Fi.
        assertEquals(accepted.getString(R.string.txt_nowifi), dialogMessage());
        ShadowAlertDialog.reset();
        network(NetworkCapabilities.TRANSPORT_WIFI);
        start();
        assertNull(dialogMessage());
        network(NetworkCapabilities.TRANSPORT_ETHERNET);
        start();
        // Both Wi-Fi and Ethernet count as a local network and show no warning.
        assertNull(dialogMessage());
    }

    @Test
    public void savedSettingsComeBackAndHideModesHideInputs() {
        prefs().edit().putInt("License_num", 2).commit();
        MainActivity main = start();
        main.serverAddressInput.setText("127.0.0.1");
        main.serverPortInput.setText("2121");
        main.usernameInput.setText("bob");
        main.passwordInput.setText("pw1");
        main.tlsCheckBox.setChecked(true);
        main.saveButton.performClick();
        // The toast confirms the save, and the next start must read the values back from
        // preferences.
        assertEquals(main.getString(R.string.txt_saveparadone), ShadowToast.getTextOfLatestToast());

        main = start();
        assertEquals("127.0.0.1", main.serverAddressInput.getText().toString());
        assertEquals("2121", main.serverPortInput.getText().toString());
        assertEquals("bob", main.usernameInput.getText().toString());
        assertEquals("pw1", main.passwordInput.getText().toString());
        assertTrue(main.tlsCheckBox.isChecked());
        assertEquals(View.VISIBLE, main.passwordInput.getVisibility());

        main.usernameInput.setText("carol");
        // Clicking hidden mode saves at once: the username typed just before is kept without
        // pressing save.
        main.hiddenCheckBox.performClick();
        assertEquals(View.GONE, main.passwordInput.getVisibility());
        assertEquals(View.VISIBLE, main.hiddenCheckBox.getVisibility());
        main = start();
        assertTrue(main.hiddenCheckBox.isChecked());
        assertEquals("carol", main.usernameInput.getText().toString());
        // After a restart in hidden mode the server fields stay hidden, but login and the hidden
        // check box stay visible so the mode can be used and turned off.
        assertEquals(View.GONE, main.serverAddressInput.getVisibility());
        assertEquals(View.VISIBLE, main.loginButton.getVisibility());
    }

    @Test
    public void backupCheckboxEnablesItsOptions() {
        prefs().edit().putInt("License_num", 2).commit();
        MainActivity main = start();
        // The backup options stay disabled until backup mode is checked, and turn off again when
        // it is unchecked.
        assertFalse(main.backupDirInput.isEnabled());
        main.backupModeCheckBox.performClick();
        assertTrue(main.cameraOnlyCheckBox.isEnabled());
        assertTrue(main.includeVideoCheckBox.isEnabled());
        assertTrue(main.backupDirInput.isEnabled());
        main.backupModeCheckBox.performClick();
        assertFalse(main.cameraOnlyCheckBox.isEnabled());
    }

    @Test
    public void localIpFillsTheAddress() {
        // The button copies the saved Local_IP into the server address field.
        prefs().edit().putInt("License_num", 2).putString("Local_IP", "127.0.0.5").commit();
        MainActivity main = start();
        main.localIpButton.performClick();
        assertEquals("127.0.0.5", main.serverAddressInput.getText().toString());
    }

    @Test
    public void loginRefusesBadParametersAndNoNetwork() {
        prefs().edit().putInt("License_num", 2).commit();
        MainActivity main = start();
        String bad = main.getString(R.string.Error_BadFtpPara);
        main.serverAddressInput.setText("127.0.0.1");
        // An empty password must be refused before any network check.
        main.passwordInput.setText("");
        main.loginButton.performClick();
        assertEquals(bad, ShadowToast.getTextOfLatestToast());
        main.passwordInput.setText("pw");
        // Port 0 is out of range and gives the same bad-parameter toast.
        main.serverPortInput.setText("0");
        ShadowToast.reset();
        main.loginButton.performClick();
        assertEquals(bad, ShadowToast.getTextOfLatestToast());
        // Neither refusal started the browser.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // The highest port is a valid one, and the file browser keeps it.
        main.usernameInput.setText("user");
        main.serverPortInput.setText("65535");
        main.loginButton.performClick();
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(65535, login.getIntExtra("Server_Port", 0));
        // The port must pass through the intent extra into the browser's session unchanged.
        assertEquals(65535, Robolectric.buildActivity(FtpActivity.class, login).setup().get().session.port);

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without active network info the login stops with its own toast, even though the
        // parameters are valid.
        shadowOf(cm).setActiveNetworkInfo(null);
        main.serverPortInput.setText("21");
        main.loginButton.performClick();
        assertEquals(main.getString(R.string.txt_nonetworkfound), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
