/*
 * Advanced-settings screen that fills its check boxes and text fields from the launching intent's
 * extras and sends button and check-box clicks to AdvanceSetActivityClickListener, told apart by a
 * mode number. Results from the two launchers go to AdvanceSetResultListener in the same way. The
 * static loadConfigFile reads the "[XF_Config]" section of a file or content URI into the "XFILE"
 * shared preferences. checkPermissions asks for one missing permission per call, and
 * updateMailFieldsEnabled keeps the mail inputs in step with the mail check box.
 */
package com.meltanor.xfilea;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;

import compat.PermissionHelper;

import contract.ResultContract;

import app.messages.BaseActivity;

import app.ftp.AdvanceSetActivityClickListener;
import app.ftp.AdvanceSetResultListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

public class AdvanceSetActivity extends BaseActivity {
    public Button saveButton;
    public Button loadConfigButton;
    public CheckBox fullHideCheck;
    public CheckBox tvModeCheck;
    public CheckBox noPortraitCheck;
    public CheckBox lineNumCheck;
    public CheckBox lineSizeCheck;
    public CheckBox lineTimeCheck;
    public CheckBox fixConnectCheck;
    public CheckBox mailDnsCheck;
    public CheckBox httpExtendPassCheck;
    public CheckBox jointRespCheck;
    public CheckBox cmdProtectCheck;
    public CheckBox specialDirCheck;
    public CheckBox keepScreenCheck;
    public CheckBox antiKillCheck;
    public CheckBox sysTlsOnlyCheck;
    public CheckBox httpsFirstCheck;
    public CheckBox mailSslCheck;
    public CheckBox jointCrcCheck;
    public CheckBox dataSslCheck;
    public CheckBox deleteOldMailCheck;
    public EditText mailUserEdit;
    public EditText mailPassEdit;
    public EditText mailSubjectEdit;
    public EditText mailSelfPassEdit;
    public EditText innerTimeoutEdit;
    public EditText tcpTimeoutEdit;
    public EditText reconnectTimeoutEdit;
    public EditText defaultSortTypeEdit;
    public EditText outsidePlayerEdit;
    public EditText maxMailEdit;
    public EditText localIpEdit;
    public EditText macAddrEdit;
    public EditText broadcastIpEdit;
    public EditText pop3ServerEdit;
    public EditText mailPortEdit;
    /**
     * Registered in onCreate with the result listener in mode 0.
     */
    public ActivityResultLauncher permissionLauncher;
    /**
     * Opens the all-files access settings screen for checkPermissions; its results go to the
     * result listener in mode 1.
     */
    public ActivityResultLauncher settingsLauncher;
    /**
     * Mode 0 is passed to the save button's click listener and to the first result listener, and
     * checkPermissions also uses it as index 0 into its one-element arrays.
     */
    public static final int defaultMode = 0;

    // Drops everything after the first '#' in the input.
    public static String trimAfterHash(String input) {
        // Worked example: "a.txt#frag" is trimmed and split into ["a.txt", "frag"], so "a.txt" is
        // returned. With no '#' the split has one part and the original, untrimmed input comes
        // back, and null or empty input is returned as is.
        if (input != null && !input.isEmpty()) {
            String[] parts = input.trim().split("#");
            if (parts.length > 1) {
                return parts[0].trim();
            }
        }
        return input;
    }

    /**
     * Yields 0 whenever Integer.parseInt throws NumberFormatException, which covers null, empty,
     * non-numeric and out-of-range text such as "3000000000". Callers therefore read a bad flag as
     * false and a bad port as 0.
     */
    public static int parseIntSafe(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }

    // Reads the [XF_Config] section of a config file into the "XFILE" preferences.
    public static boolean loadConfigFile(AdvanceSetActivity activity, URI uri) {
        String uriStr;
        BufferedReader reader;
        // The URI text is cut at its first '#' before use, and a null or empty result returns
        // false before any preference is touched.
        if (uri != null && (uriStr = trimAfterHash(uri.toString())) != null && !uriStr.isEmpty()) {
            File file = null;
            boolean isFileUri = false;
            try {
                // Only the "file:" and "File:" prefixes select direct file reading; any other
                // scheme, content: for example, goes through the ContentResolver below.
                if (uriStr.startsWith("file:")) {
                    isFileUri = true;
                } else if (uriStr.startsWith("File:")) {
                    isFileUri = true;
                }
                if (isFileUri) {
                    file = new File(URI.create(uriStr));
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                isFileUri = false;
            }
            // A file URI must name a readable regular file of at most 8000 bytes; content URIs
            // skip this check. file is only dereferenced when isFileUri is still true, which means
            // the File was built.
            if (!isFileUri || (file.isFile() && file.exists() && file.canRead() && file.length() <= 8000)) {
                // Mode 0 is Context.MODE_PRIVATE. Edits are collected here but applied only after
                // the section header has been seen, so a file without it changes nothing.
                SharedPreferences.Editor editor = activity.getSharedPreferences("XFILE", 0).edit();
                if (editor != null) {
                    InputStream is = null;
                    if (isFileUri) {
                        try {
                            reader = new BufferedReader(new FileReader(file));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            return false;
                        }
                    } else {
                        // Uses the context stored by GApplication.onCreate rather than the
                        // activity, so that must have run first.
                        ContentResolver contentResolver = GApplication.appContext.getContentResolver();
                        if (contentResolver == null) {
                            return false;
                        }
                        try {
                            // Derives the same trimmed text as uriStr again from the original URI.
                            String contentUri = trimAfterHash(uri.toString());
                            if (contentUri == null) {
                                return false;
                            }
                            is = contentResolver.openInputStream(Uri.parse(contentUri));
                            if (is == null) {
                                return false;
                            }
                            reader = new BufferedReader(new InputStreamReader(is));
                        } catch (FileNotFoundException e) {
                            // If opening fails, any stream already obtained is closed before
                            // returning false; when openInputStream itself throws, is is still
                            // null.
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException ioe) {
                                    ioe.printStackTrace();
                                }
                            }
                            e.printStackTrace();
                            return false;
                        }
                    }
                    if (reader != null) {
                        // lineCount is incremented before the check, so reading the 120th line
                        // ends the loop, and at most 119 lines are examined, header included.
                        int lineCount = 0;
                        boolean foundSection = false;
                        while (true) {
                            String line;
                            try {
                                line = reader.readLine();
                            } catch (IOException e) {
                                e.printStackTrace();
                                break;
                            }
                            if (line == null || ++lineCount >= 120) {
                                break;
                            }
                            // Lines before a trimmed "[XF_Config]" header are skipped; after it,
                            // every later line up to the limit is parsed as part of the section.
                            if (!foundSection) {
                                if (line.trim().equals("[XF_Config]")) {
                                    foundSection = true;
                                }
                            } else {
                                // The key needs at least two characters before '=', so "a=1" and
                                // "=1" are ignored. The key keeps its '=' and is trimmed, so "
                                // Mail_port = 995" gives "Mail_port =", which matches none of the
                                // names below.
                                int eqIndex = line.indexOf("=");
                                if (eqIndex > 1) {
                                    String key = line.substring(0, eqIndex + 1).trim();
                                    String value = line.substring(eqIndex + 1).trim();
                                    // Keys are matched exactly and case-sensitively, unknown keys
                                    // are ignored, and a repeated key overwrites the earlier value
                                    // in the editor. Flags go through parseIntSafe, so "1" or "-1"
                                    // sets true, while "yes" parses to 0 and sets false.
                                    if (key.indexOf("Mail_") == 0) {
                                        if (key.equals("Mail_autodel=")) {
                                            editor.putBoolean("Mail_DelOldMail", parseIntSafe(value) != 0);
                                        } else if (key.equals("Mail_enable=")) {
                                            editor.putBoolean("Enable_MailDns", parseIntSafe(value) != 0);
                                        } else if (key.equals("Mail_tls=")) {
                                            editor.putBoolean("Mail_TLS", parseIntSafe(value) != 0);
                                        } else if (key.equals("Mail_port=")) {
                                            editor.putInt("Mail_ServerPort", parseIntSafe(value));
                                        } else if (key.equals("Mail_server=")) {
                                            editor.putString("Mail_ServerAddr", value);
                                        } else if (key.equals("Mail_username=")) {
                                            editor.putString("Mail_Username", value);
                                        } else if (key.equals("Mail_password=")) {
                                            editor.putString("Mail_Password", value);
                                        } else if (key.equals("Mail_subject=")) {
                                            editor.putString("Mail_Subject", value);
                                        } else if (key.equals("Mail_encrypt=")) {
                                            editor.putString("Mail_SelfPass", value);
                                        }
                                    } else if (key.indexOf("Server_") == 0) {
                                        if (key.equals("Server_jointcrc=")) {
                                            editor.putBoolean("Joint_CRC", parseIntSafe(value) != 0);
                                        } else if (key.equals("Server_fixconn=")) {
                                            editor.putBoolean("Fix_Mode", parseIntSafe(value) != 0);
                                        } else if (key.equals("Server_fixcheck=")) {
                                            editor.putBoolean("Fix_CheckResponse", parseIntSafe(value) != 0);
                                        } else if (key.equals("Server_tls=")) {
                                            editor.putBoolean("TLS_Login", parseIntSafe(value) != 0);
                                        } else if (key.equals("Server_httpencode=")) {
                                            editor.putBoolean("Http_ExtendPass", parseIntSafe(value) != 0);
                                        } else if (key.equals("Server_shakecode=")) {
                                            editor.putInt("Shake_Code", parseIntSafe(value));
                                        } else if (key.equals("Server_port=")) {
                                            editor.putInt("Server_Port", parseIntSafe(value));
                                        } else if (key.equals("Server_password=")) {
                                            editor.putString("Server_Password", value);
                                        } else if (key.equals("Server_username=")) {
                                            editor.putString("Server_Username", value);
                                        } else if (key.equals("Server_Addr=")) {
                                            editor.putString("Server_Address", value);
                                        } else if (key.equals("Server_wakeupmac=")) {
                                            editor.putString("Server_Mac", value);
                                        } else if (key.equals("Server_wakeupip=")) {
                                            editor.putString("Broadcast_IP", value);
                                        }
                                    }
                                }
                            }
                        }
                        // apply() writes asynchronously; skipping it when no header was found
                        // leaves the earlier preferences as they were.
                        if (foundSection) {
                            editor.apply();
                        }
                        try {
                            if (is != null) {
                                is.close();
                            }
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The result reports only whether the header was found, not whether any
                        // key after it was recognised or written.
                        return foundSection;
                    }
                    if (is != null) {
                        try {
                            is.close();
                            return false;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                    return false;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mailadvset);
        this.saveButton = (Button) findViewById(R.id.buttonSave);
        this.loadConfigButton = (Button) findViewById(R.id.buttonLoadConfigFile);
        this.fullHideCheck = (CheckBox) findViewById(R.id.checkBoxFullHide);
        this.tvModeCheck = (CheckBox) findViewById(R.id.checkBoxTvMode);
        this.noPortraitCheck = (CheckBox) findViewById(R.id.checkBoxNoPortrait);
        this.lineNumCheck = (CheckBox) findViewById(R.id.checkBoxAddLineNum);
        this.lineSizeCheck = (CheckBox) findViewById(R.id.checkBoxAddLineSize);
        this.lineTimeCheck = (CheckBox) findViewById(R.id.checkBoxAddLineTime);
        this.fixConnectCheck = (CheckBox) findViewById(R.id.checkBoxFixConnect);
        this.mailDnsCheck = (CheckBox) findViewById(R.id.checkBoxMailDns);
        this.httpExtendPassCheck = (CheckBox) findViewById(R.id.checkBoxHttpExtendPass);
        this.jointRespCheck = (CheckBox) findViewById(R.id.checkBoxJointRespCheck);
        this.cmdProtectCheck = (CheckBox) findViewById(R.id.checkBoxCmdProtect);
        this.specialDirCheck = (CheckBox) findViewById(R.id.checkBoxSpecailDir);
        this.keepScreenCheck = (CheckBox) findViewById(R.id.checkBoxKeepScreen);
        this.antiKillCheck = (CheckBox) findViewById(R.id.checkBoxAntiKill);
        this.sysTlsOnlyCheck = (CheckBox) findViewById(R.id.checkBoxSysTlsOnly);
        this.httpsFirstCheck = (CheckBox) findViewById(R.id.checkBoxHttpsFirst);
        this.mailSslCheck = (CheckBox) findViewById(R.id.checkBoxMailSSL);
        this.jointCrcCheck = (CheckBox) findViewById(R.id.checkBoxJointCRC);
        this.dataSslCheck = (CheckBox) findViewById(R.id.checkBoxDataSSL);
        this.deleteOldMailCheck = (CheckBox) findViewById(R.id.checkBoxDeleteOldMail);
        TextView mailUserLabel = (TextView) findViewById(R.id.textViewMailUser);
        this.mailUserEdit = (EditText) findViewById(R.id.editTextMailUser);
        TextView mailPassLabel = (TextView) findViewById(R.id.textViewMailPass);
        this.mailPassEdit = (EditText) findViewById(R.id.editTextMailPass);
        TextView mailSubjectLabel = (TextView) findViewById(R.id.textViewMailSubject);
        this.mailSubjectEdit = (EditText) findViewById(R.id.editTextMailSubject);
        TextView mailSelfPassLabel = (TextView) findViewById(R.id.textViewMailSelfPass);
        this.mailSelfPassEdit = (EditText) findViewById(R.id.editTextMailSelfPass);
        TextView innerTimeoutLabel = (TextView) findViewById(R.id.textViewInnerTimeout);
        this.innerTimeoutEdit = (EditText) findViewById(R.id.editTextInnerTimeout);
        this.tcpTimeoutEdit = (EditText) findViewById(R.id.editTextTcpTimeout);
        this.outsidePlayerEdit = (EditText) findViewById(R.id.editTextOutsidePlayer);
        this.reconnectTimeoutEdit = (EditText) findViewById(R.id.editTextReconnectTimeout);
        this.defaultSortTypeEdit = (EditText) findViewById(R.id.editTextDefaultSortType);
        TextView maxMailLabel = (TextView) findViewById(R.id.textViewMaxmail);
        this.maxMailEdit = (EditText) findViewById(R.id.editTextMaxmail);
        TextView mailPortLabel = (TextView) findViewById(R.id.textViewMailPort);
        this.mailPortEdit = (EditText) findViewById(R.id.editTextMailPort);
        TextView pop3ServerLabel = (TextView) findViewById(R.id.textViewPop3Server);
        this.pop3ServerEdit = (EditText) findViewById(R.id.editTextPop3Server);
        this.localIpEdit = (EditText) findViewById(R.id.editTextLocalIp);
        this.macAddrEdit = (EditText) findViewById(R.id.editTextMacAddr);
        this.broadcastIpEdit = (EditText) findViewById(R.id.editTextBroadcastIp);
        // Fields are seeded from the intent's extras. Missing integer and boolean extras fall back
        // to the defaults given here (35 mails, a TCP timeout of 32, mail port 995), and missing
        // string extras come back as null.
        Intent intent = getIntent();
        this.pop3ServerEdit.setText(intent.getStringExtra("Mail_ServerAddr"));
        this.mailUserEdit.setText(intent.getStringExtra("Mail_Username"));
        this.mailPassEdit.setText(intent.getStringExtra("Mail_Password"));
        this.mailSubjectEdit.setText(intent.getStringExtra("Mail_Subject"));
        this.maxMailEdit.setText(String.valueOf(intent.getIntExtra("Mail_maxnum", 35)));
        this.mailSelfPassEdit.setText(intent.getStringExtra("Mail_SelfPass"));
        this.localIpEdit.setText(intent.getStringExtra("Local_IP"));
        this.innerTimeoutEdit.setText(String.valueOf(intent.getIntExtra("Inner_Timeout", 0)));
        this.tcpTimeoutEdit.setText(String.valueOf(intent.getIntExtra("Tcp_Timeout", 32)));
        this.outsidePlayerEdit.setText(intent.getStringExtra("Outside_Player"));
        this.reconnectTimeoutEdit.setText(String.valueOf(intent.getIntExtra("Reconnect_Timeout", 0)));
        this.defaultSortTypeEdit.setText(String.valueOf(intent.getIntExtra("Default_SortType", 0)));
        this.macAddrEdit.setText(intent.getStringExtra("Server_Mac"));
        this.broadcastIpEdit.setText(intent.getStringExtra("Broadcast_IP"));
        this.mailPortEdit.setText(String.valueOf(intent.getIntExtra("Mail_ServerPort", 995)));
        this.mailDnsCheck.setChecked(intent.getBooleanExtra("Enable_MailDns", false));
        this.mailSslCheck.setChecked(intent.getBooleanExtra("Mail_TLS", true));
        this.deleteOldMailCheck.setChecked(intent.getBooleanExtra("Mail_DelOldMail", true));
        this.keepScreenCheck.setChecked(intent.getBooleanExtra("Screen_up", true));
        this.antiKillCheck.setChecked(intent.getBooleanExtra("Anti_Kill", false));
        this.sysTlsOnlyCheck.setChecked(intent.getBooleanExtra("Ssl_sysonly", false));
        this.httpsFirstCheck.setChecked(intent.getBooleanExtra("Https_first", false));
        this.httpExtendPassCheck.setChecked(intent.getBooleanExtra("Http_ExtendPass", false));
        this.jointRespCheck.setChecked(intent.getBooleanExtra("Fix_CheckResponse", false));
        this.cmdProtectCheck.setChecked(intent.getBooleanExtra("Cmd_Protect", false));
        this.specialDirCheck.setChecked(intent.getBooleanExtra("Download_SpecialDir", false));
        this.fullHideCheck.setChecked(intent.getBooleanExtra("Full_HideMode", false));
        this.tvModeCheck.setChecked(intent.getBooleanExtra("Tv_mode", false));
        this.noPortraitCheck.setChecked(intent.getBooleanExtra("No_Portrait", false));
        this.jointCrcCheck.setChecked(intent.getBooleanExtra("Joint_CRC", false));
        // Joint CRC and data SSL only display the state passed in and cannot be changed on this
        // screen.
        this.jointCrcCheck.setEnabled(false);
        this.dataSslCheck.setChecked(intent.getBooleanExtra("Data_SSL", false));
        this.dataSslCheck.setEnabled(false);
        this.lineNumCheck.setChecked(intent.getBooleanExtra("Line_num", true));
        this.lineSizeCheck.setChecked(intent.getBooleanExtra("Line_size", true));
        this.lineTimeCheck.setChecked(intent.getBooleanExtra("Line_time", true));
        // Fixed-connection mode is always shown as on and locked, whatever the intent carries.
        this.fixConnectCheck.setChecked(true);
        this.fixConnectCheck.setEnabled(false);
        // One listener class serves three views, chosen by mode: 0 for save, 1 for loading a
        // config file, 2 for the mail check box.
        this.saveButton.setOnClickListener(new AdvanceSetActivityClickListener(this, defaultMode));
        this.loadConfigButton.setOnClickListener(new AdvanceSetActivityClickListener(this, 1));
        this.mailDnsCheck.setOnClickListener(new AdvanceSetActivityClickListener(this, 2));
        // Both launchers share the contract and the result listener class and are told apart by
        // modes 0 and 1. The Activity Result API requires them to be registered here, before the
        // activity is started.
        this.permissionLauncher = registerForActivityResult(new ResultContract(), new AdvanceSetResultListener(this, defaultMode));
        this.settingsLauncher = registerForActivityResult(new ResultContract(), new AdvanceSetResultListener(this, 1));
        // Runs last so that the mail fields' enabled state matches the check box value taken from
        // the intent.
        updateMailFieldsEnabled();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only the codes checkPermissions uses, 8200 for notifications and 8201 for media
        // reads. One denied entry is enough to show the file-access toast, nothing is retried, and
        // an empty result from an interrupted request shows nothing.
        if (requestCode == 8200 || requestCode == 8201) {
            boolean hasDenied = false;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    hasDenied = true;
                    break;
                }
            }
            if (hasDenied) {
                Toast.makeText(GApplication.appContext, getResources().getString(R.string.txt_needfileaccess), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Checks in a fixed order: notifications, all-files access, then image, video and audio reads.
     * It stops at the first missing one after starting its request and returns false, and returns
     * true only when all are held, so callers must call it again once the user has answered.
     */
    public final boolean checkPermissions() {
        String[] notificationPermissions = {"android.permission.POST_NOTIFICATIONS"};
        if (PermissionHelper.checkSelfPermission(GApplication.appContext, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestPermissions(this, notificationPermissions, 8200);
            return false;
        }
        // All-files access cannot be requested through a runtime dialog, so the system settings
        // screen is opened through settingsLauncher, and the answer arrives at the result listener
        // registered with mode 1.
        if (!Environment.isExternalStorageManager()) {
            boolean launchFailed = true;
            Intent intent = new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION");
            try {
                this.settingsLauncher.launch(intent);
                launchFailed = false;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(GApplication.appContext, "Activity not found for access right apply", Toast.LENGTH_SHORT).show();
            }
            if (launchFailed) {
                Intent retryIntent = new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION");
                try {
                    this.settingsLauncher.launch(retryIntent);
                } catch (ActivityNotFoundException e2) {
                    e2.printStackTrace();
                    Toast.makeText(GApplication.appContext, "Fatal error:Activity not found for access right apply", Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }
        // Each media permission is requested alone with code 8201, so up to three separate calls
        // may be needed before the method can return true.
        String[] imagePermissions = {"android.permission.READ_MEDIA_IMAGES"};
        String[] videoPermissions = {"android.permission.READ_MEDIA_VIDEO"};
        String[] audioPermissions = {"android.permission.READ_MEDIA_AUDIO"};
        if (PermissionHelper.checkSelfPermission(GApplication.appContext, imagePermissions[defaultMode]) != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestPermissions(this, imagePermissions, 8201);
            return false;
        }
        if (PermissionHelper.checkSelfPermission(GApplication.appContext, videoPermissions[defaultMode]) != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestPermissions(this, videoPermissions, 8201);
            return false;
        }
        if (PermissionHelper.checkSelfPermission(GApplication.appContext, audioPermissions[defaultMode]) != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestPermissions(this, audioPermissions, 8201);
            return false;
        }
        return true;
    }

    /**
     * The server, account, subject, self-password, count and port fields and the SSL and
     * delete-old-mail boxes are enabled only while mailDnsCheck is ticked; setEnabled leaves their
     * contents in place.
     */
    public final void updateMailFieldsEnabled() {
        boolean enabled = this.mailDnsCheck.isChecked();
        this.mailSslCheck.setEnabled(enabled);
        this.deleteOldMailCheck.setEnabled(enabled);
        this.mailUserEdit.setEnabled(enabled);
        this.mailPassEdit.setEnabled(enabled);
        this.mailSubjectEdit.setEnabled(enabled);
        this.mailSelfPassEdit.setEnabled(enabled);
        this.maxMailEdit.setEnabled(enabled);
        this.mailPortEdit.setEnabled(enabled);
        this.pop3ServerEdit.setEnabled(enabled);
    }
}
