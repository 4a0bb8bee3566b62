/*
 * Shows the connection settings screen. onCreate binds the layout's inputs, labels and buttons,
 * loads every setting from the "XFILE" SharedPreferences into public fields, copies them into the
 * widgets, and sets which widgets are shown or enabled. Button and checkbox clicks go to
 * MainActivityClickListener instances, told apart by an index from 0 to 6. Other code can call
 * readInputs to copy widget values back into the fields and saveSettings to persist them under the
 * same keys loadSettings reads. The fields are the shared state, so loadSettings must run before
 * refreshViews or updateVisibility, which only read them.
 */
package com.meltanor.xfilea;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import callback.ResultCallback;

import app.messages.DialogBuilder;
import app.messages.BaseActivity;

import network.NetworkUtils;

import app.ftp.MainActivityClickListener;
import app.ftp.MainActivityLongClickListener;
import ftp.LicenseDialogListener;
import app.ftp.FtpSession;
import app.ftp.FileEntry;

import contract.ResultContract;

public class MainActivity extends BaseActivity
{
    /**
     * Read from "License_num"; any value below 2 makes onCreate show the license dialog instead of
     * the network check.
     */
    public int licenseNum;
    public int serverPort;
    public int shakeCode;
    public int defaultPlayer;
    public int innerTimeout;
    public int tcpTimeout;
    public int reconnectTimeout;
    public int defaultSortType;
    public String serverAddress;
    public String serverUsername;
    public String serverPassword;
    public String serverResponseCode;
    public String backupDir;
    public String outsidePlayer;
    public boolean tvMode;
    public boolean noPortrait;
    public boolean backupMode;
    public boolean backupCameraOnly;
    public boolean backupAddVideo;
    public boolean tlsLogin;
    //line
    public boolean lineNum;
    public boolean lineTime;
    public boolean lineSize;
    public boolean screenUp;
    public boolean antiKill;

    /**
     * Either flag hides the settings widgets in updateVisibility; only fullHideMode also hides
     * hiddenCheckBox.
     */
    public boolean fullHideMode;
    public boolean hideParams;
    public boolean fixCheckResponse;
    public boolean cmdProtect;
    public boolean sslSysOnly;
    public boolean httpsFirst;
    public boolean downloadSpecialDir = false;
    public boolean httpExtendPass;
    public boolean dataSsl;
    public boolean jointCrc;
    public boolean fixMode;

    /**
     * Must be true, along with the mail fields below, for isMailConfigValid to pass and so for
     * ipv6DnsButton to be enabled.
     */
    public boolean enableMailDns;
    public boolean mailTls;
    public boolean mailDelOldMail;
    public String mailServerAddr;
    public int mailServerPort;
    public int mailMaxNum;
    public String mailUsername;
    public String mailPassword;
    public String mailSubject;
    public String mailSelfPass;
    /**
     * Never empty after loadSettings, which substitutes a default address.
     */
    public String localIp;
    /**
     * serverMac and broadcastIp must both be non-empty for wakeupButton to be enabled.
     */
    public String serverMac;
    public String broadcastIp;

    /**
     * Widgets bound in onCreate; refreshViews writes the fields into them and readInputs reads
     * them back.
     */
    public EditText usernameInput;
    public EditText serverAddressInput;
    public EditText passwordInput;
    public EditText serverPortInput;
    public EditText responseCodeInput;
    public EditText shakeCodeInput;
    public EditText backupDirInput;
    public CheckBox hiddenCheckBox;
    public CheckBox tlsCheckBox;
    public CheckBox backupModeCheckBox;
    public CheckBox cameraOnlyCheckBox;
    public CheckBox includeVideoCheckBox;
    public Spinner playerSpinner;

    public Button loginButton;
    public Button localIpButton;
    public Button wakeupButton;
    public Button ipv6DnsButton;
    public Button saveButton;

    public TextView usernameLabel;
    public TextView shakeCodeLabel;
    public TextView responseCodeLabel;
    public TextView serverPortLabel;
    public TextView serverAddressLabel;
    public TextView backupDirLabel;
    public TextView passwordLabel;
    public TextView playerLabel;

    /**
     * Registered in onCreate with a ResultContract and a ResultCallback that holds this activity.
     */
    public ActivityResultLauncher resultLauncher;
    public static final int defaultZero = 0;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Hides any soft keyboard for the window; the null check covers a missing input method
        // service.
        InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm!=null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
        // Resets static state held by FileEntry and FtpSession each time this activity is created,
        // so values from an earlier session do not carry over.
        FileEntry.sortType = 0;
        FtpSession.lastSortType = 0;
        FtpSession.lastDir = "";
        FtpSession.cachedUsername = "";

        loginButton = findViewById(R.id.buttonMainlogin);
        localIpButton = findViewById(R.id.buttonLocalIp);
        wakeupButton = findViewById(R.id.buttonWakeup);
        ipv6DnsButton = findViewById(R.id.buttonIpv6DNS);
        saveButton = findViewById(R.id.buttonSavePara);

        hiddenCheckBox = findViewById(R.id.checkBoxHidden);
        usernameInput = findViewById(R.id.editTextUsername);
        serverAddressInput = findViewById(R.id.editTextServerAddress);
        passwordInput = findViewById(R.id.editTextPassword);
        serverPortInput = findViewById(R.id.editTextServerPort);
        responseCodeInput = findViewById(R.id.editTextRspccode);
        shakeCodeInput = findViewById(R.id.editTextShakecode);
        backupDirInput = findViewById(R.id.editTextBackupDir);
        tlsCheckBox = findViewById(R.id.checkBoxTLS);
        backupModeCheckBox = findViewById(R.id.checkBoxBackupMode);
        cameraOnlyCheckBox = findViewById(R.id.checkBoxCameraOnly);
        includeVideoCheckBox = findViewById(R.id.checkBoxIncludeVideo);

        usernameLabel = findViewById(R.id.textViewUsername);
        passwordLabel = findViewById(R.id.textViewPassword);
        shakeCodeLabel = findViewById(R.id.textViewShakecode);
        responseCodeLabel = findViewById(R.id.textViewRspccode);
        serverPortLabel = findViewById(R.id.textViewServerPort);
        serverAddressLabel = findViewById(R.id.textViewServerAddress);
        backupDirLabel  = findViewById(R.id.textViewBackupDir);
        playerLabel = findViewById(R.id.textViewPlayer);
        playerSpinner = findViewById(R.id.spinner_Player);

        // Order matters: refreshViews and updateVisibility read the fields that loadSettings
        // fills, so calling them first would read unloaded fields.
        loadSettings();
        refreshViews();
        updateVisibility();
        hiddenCheckBox.setText(this.getResources().getString(R.string.check_hidden) + " Build:400 [release] :2025.05.01");

        // Registration happens here because AndroidX requires registerForActivityResult to be
        // called before the activity is started.
        resultLauncher = registerForActivityResult(new ResultContract(), new ResultCallback(this));

        // All clicks share MainActivityClickListener, and the second argument tells the listener
        // which view fired: 0 for login through 6 for the backup-mode checkbox. Login also has a
        // long-click listener.
        loginButton.setOnClickListener(new MainActivityClickListener(this,0));
        loginButton.setOnLongClickListener(new MainActivityLongClickListener(this));
        localIpButton.setOnClickListener(new MainActivityClickListener(this,1));
        wakeupButton.setOnClickListener(new MainActivityClickListener(this,2));
        saveButton.setOnClickListener(new MainActivityClickListener(this,3));
        ipv6DnsButton.setOnClickListener(new MainActivityClickListener(this,4));
        hiddenCheckBox.setOnClickListener(new MainActivityClickListener(this,5));
        backupModeCheckBox.setOnClickListener(new MainActivityClickListener(this,6));

        DialogBuilder builder;
        // A stored licenseNum of 0 or 1 shows the license dialog, whose Accept and Deny buttons
        // pass 1 and 0 to LicenseDialogListener; the network notice is skipped in that case.
        if (licenseNum < 2) {
            builder = new DialogBuilder(this.getWindow().getDecorView().getContext());
            builder.setTitle(R.string.txt_lichead);
            builder.setMessage(R.string.txt_license);
            builder.setPositiveButton(R.string.button_Accept, new LicenseDialogListener(this, 1));
            builder.setNegativeButton(R.string.button_Deny, new LicenseDialogListener(this, 0));
            builder.show();
        } else {
            // no warning when connected through wifi or ethernet
            boolean localNetwork = false;
            // Before API 23 the active network's type is read through the older NetworkInfo API.
            // From API 23 on, getActiveNetwork and its capabilities are used, and NetworkUtils
            // checks them for a wifi or ethernet transport.
            if (Build.VERSION.SDK_INT < 23) {
                NetworkInfo info = ((ConnectivityManager) this.getWindow().getDecorView().getContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (info != null && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET)) {
                    localNetwork = true;
                }
            } else {
                ConnectivityManager connectivityManager = (ConnectivityManager) this.getWindow().getDecorView().getContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                Network activeNetwork = connectivityManager.getActiveNetwork();
                if (activeNetwork != null) {
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                    if (capabilities != null && (NetworkUtils.hasWifiTransport(capabilities) || NetworkUtils.hasEthernetTransport(capabilities))) {
                        localNetwork = true;
                    }
                }
            }
            // Wifi or ethernet ends onCreate with no notice; otherwise, including when no network
            // is active, the no-wifi message is shown.
            if (localNetwork) {
                return;
            }
            builder = new DialogBuilder(this.getWindow().getDecorView().getContext());
            builder.setTitle(R.string.txt_infohead);
            builder.setMessage(R.string.txt_nowifi);
            builder.setPositiveButton(R.string.button_OK, null);
            builder.show();
        }
    }

    /**
     * True only when mail use is enabled, address, username, password and subject are non-empty,
     * the subject is at most 512 bytes, and the port is 1 to 65535. Requires loadSettings to have
     * run so the strings are non-null.
     */
    public final boolean isMailConfigValid() {
        if (!enableMailDns) {
            return false;
        }
        // getBytes uses the platform default charset, so the 512 limit counts encoded bytes: on a
        // UTF-8 device, 200 characters of a three-byte script give 600 bytes and fail.
        if (mailServerAddr.isEmpty() || mailPassword.isEmpty() || mailUsername.isEmpty() || mailSubject.isEmpty()
                || mailSubject.getBytes().length > 512) {
            return false;
        }
        if (mailServerPort <= 0 || mailServerPort > 65535) {
            return false;
        }
        return true;
    }

    /**
     * Reads every setting from the private "XFILE" preferences, trims strings, and supplies a
     * default where a key is absent. Some defaults depend on the API level, and backupDir and
     * localIp get computed fallbacks when stored empty.
     */
    public final void loadSettings() {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("XFILE",0);

        licenseNum = sharedPreferences.getInt("License_num",0);
        tvMode = sharedPreferences.getBoolean("Tv_mode",false);
        noPortrait = sharedPreferences.getBoolean("No_Portrait",false);

        serverAddress = sharedPreferences.getString("Server_Address", "192.168.1.3").trim();
        // A stored address of 512 or more characters is discarded and left empty.
        if(serverAddress.length() >= 512) serverAddress = "";

        serverPort = sharedPreferences.getInt("Server_Port", 21);
        serverUsername = sharedPreferences.getString("Server_Username", "admin").trim();
        serverPassword = sharedPreferences.getString("Server_Password", "88888888").trim();
        shakeCode = sharedPreferences.getInt("Shake_Code", 0);
        serverResponseCode = sharedPreferences.getString("Server_ResponseCode", "").trim();
        backupMode = sharedPreferences.getBoolean("Backup_mode", false);
        backupCameraOnly = sharedPreferences.getBoolean("Backup_cameraonly", true);
        backupAddVideo = sharedPreferences.getBoolean("Backup_addvideo", true);
        tlsLogin = sharedPreferences.getBoolean("TLS_Login", false);
        //line
        lineNum = sharedPreferences.getBoolean("Line_num", true);
        lineTime = sharedPreferences.getBoolean("Line_time", true);
        lineSize = sharedPreferences.getBoolean("Line_size", true);
        screenUp = sharedPreferences.getBoolean("Screen_up", false);
        // Defaults to true on API 32 and above; innerTimeout below likewise defaults to 35 there
        // and to 128 below it.
        antiKill = sharedPreferences.getBoolean("Anti_Kill", Build.VERSION.SDK_INT >= 32 );

        defaultPlayer = sharedPreferences.getInt("Default_Player", 0);
        outsidePlayer = sharedPreferences.getString("Outside_Player", "").trim();
        backupDir = sharedPreferences.getString("Dir_Backup", "").trim();
        if (backupDir.isEmpty()) {
            // default backup dir built from the device model, brand and manufacturer
            StringBuilder Kxx = new StringBuilder("");
            // Example on API 26 or later with model "AB 12", brand "abc" and manufacturer "def":
            // the builder holds "AB 12_", the second part is "abc_def", and the joined "AB
            // 12__abc_def" is lowercased with spaces replaced to give "ab_12__abc_def".
            String model = Build.MODEL;
            Kxx.append(model);
            // An empty model, or one containing '*', is replaced by "Unknow" with no trailing
            // underscore.
            if(Kxx.length() > 0 && Kxx.indexOf("*") < 0) Kxx.append("_");
            else {
                Kxx.setLength(0);
                Kxx.append("Unknow");
            }
            // Before API 26 brand and manufacturer are joined without an underscore; if building
            // the string throws, a fixed fallback is used.
            try {
                model = Build.VERSION.SDK_INT >= 26 ? Build.BRAND + "_" + Build.MANUFACTURER : Build.BRAND + Build.MANUFACTURER;
            } catch (Exception ignored) {
                model = "exp9218";
            }
            // The second part is padded when shorter than 4 characters and cut to its first 12, so
            // "abcdef_ghijklm" becomes "abcdef_ghijk".
            if(model.length() < 4) model = model + "2288";
            if(model.length() > 12) model = model.substring(0,12);
            Kxx.append("_").append(model);
            // Any '*' left here can only come from the brand or manufacturer, since a model
            // containing one was already replaced; every '*' and space becomes an underscore.
            backupDir = Kxx.toString().trim().toLowerCase().replace('*','_').replace(' ','_');
        }

        fullHideMode = sharedPreferences.getBoolean("Full_HideMode", false);
        hideParams = sharedPreferences.getBoolean("Hide_Para", false);

        fixCheckResponse = sharedPreferences.getBoolean("Fix_CheckResponse", false);
        cmdProtect = sharedPreferences.getBoolean("Cmd_Protect", false);
        sslSysOnly = sharedPreferences.getBoolean("Ssl_sysonly", false);
        httpsFirst = sharedPreferences.getBoolean("Https_first", false);

        downloadSpecialDir = sharedPreferences.getBoolean("Download_SpecialDir", false);

        innerTimeout = sharedPreferences.getInt("Inner_Timeout", (Build.VERSION.SDK_INT >= 32 ? 35 : 128));
        tcpTimeout = sharedPreferences.getInt("Tcp_Timeout", 26);

        reconnectTimeout = sharedPreferences.getInt("Reconnect_Timeout", 0);

        defaultSortType = sharedPreferences.getInt("Default_SortType", 0);
        httpExtendPass = sharedPreferences.getBoolean("Http_ExtendPass", false);

        dataSsl = sharedPreferences.getBoolean("Data_SSL", false);
        jointCrc = sharedPreferences.getBoolean("Joint_CRC", false);
        fixMode = sharedPreferences.getBoolean("Fix_Mode", true);
        enableMailDns = sharedPreferences.getBoolean("Enable_MailDns", false);
        mailTls = sharedPreferences.getBoolean("Mail_TLS", false);
        mailDelOldMail = sharedPreferences.getBoolean("Mail_DelOldMail", true);

        mailServerAddr = sharedPreferences.getString("Mail_ServerAddr", "pop3.xxxxxx.com").trim();

        mailMaxNum = sharedPreferences.getInt("Mail_maxnum", 28);
        mailServerPort = sharedPreferences.getInt("Mail_ServerPort", 995);
        mailUsername = sharedPreferences.getString("Mail_Username", "").trim();
        mailPassword = sharedPreferences.getString("Mail_Password", "").trim();
        mailSubject = sharedPreferences.getString("Mail_Subject", "").trim();
        mailSelfPass = sharedPreferences.getString("Mail_SelfPass", "").trim();
        localIp = sharedPreferences.getString("Local_IP", "").trim();
        // An empty stored local IP falls back to a fixed default address.
        if (localIp.isEmpty()) {
            localIp = "192.168.1.3";
        }
        serverMac = sharedPreferences.getString("Server_Mac", "").trim();
        broadcastIp = sharedPreferences.getString("Broadcast_IP", "").trim();
    }

    /**
     * Shows or hides the settings widgets according to hideParams and fullHideMode. In the visible
     * case it also sets which controls are enabled, using backupMode, isMailConfigValid and the
     * wake-up fields. It reads only fields, so readInputs or loadSettings must update them first
     * for a change to show.
     */
    public final void updateVisibility() {
        if (hideParams || fullHideMode) {
            // With only hideParams set, the hidden checkbox stays visible so it can be unchecked;
            // fullHideMode removes it too. Enabled states are left unchanged in this branch.
            hiddenCheckBox.setVisibility(fullHideMode ? View.GONE : View.VISIBLE);
            localIpButton.setVisibility(View.GONE);
            wakeupButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            ipv6DnsButton.setVisibility(View.GONE);
            usernameInput.setVisibility(View.GONE);
            serverAddressInput.setVisibility(View.GONE);
            passwordInput.setVisibility(View.GONE);
            serverPortInput.setVisibility(View.GONE);
            responseCodeInput.setVisibility(View.GONE);
            shakeCodeInput.setVisibility(View.GONE);
            backupDirInput.setVisibility(View.GONE);
            tlsCheckBox.setVisibility(View.GONE);
            backupModeCheckBox.setVisibility(View.GONE);
            cameraOnlyCheckBox.setVisibility(View.GONE);
            includeVideoCheckBox.setVisibility(View.GONE);
            usernameLabel.setVisibility(View.GONE);
            passwordLabel.setVisibility(View.GONE);
            shakeCodeLabel.setVisibility(View.GONE);
            responseCodeLabel.setVisibility(View.GONE);
            serverPortLabel.setVisibility(View.GONE);
            serverAddressLabel.setVisibility(View.GONE);
            backupDirLabel.setVisibility(View.GONE);
            playerLabel.setVisibility(View.GONE);
            playerSpinner.setVisibility(View.GONE);
        } else {
            hiddenCheckBox.setVisibility(View.VISIBLE);
            localIpButton.setVisibility(View.VISIBLE);
            wakeupButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            ipv6DnsButton.setVisibility(View.VISIBLE);
            usernameInput.setVisibility(View.VISIBLE);
            serverAddressInput.setVisibility(View.VISIBLE);
            passwordInput.setVisibility(View.VISIBLE);
            serverPortInput.setVisibility(View.VISIBLE);
            responseCodeInput.setVisibility(View.VISIBLE);
            shakeCodeInput.setVisibility(View.VISIBLE);
            tlsCheckBox.setVisibility(View.VISIBLE);
            usernameLabel.setVisibility(View.VISIBLE);
            passwordLabel.setVisibility(View.VISIBLE);
            shakeCodeLabel.setVisibility(View.VISIBLE);
            responseCodeLabel.setVisibility(View.VISIBLE);
            serverPortLabel.setVisibility(View.VISIBLE);
            serverAddressLabel.setVisibility(View.VISIBLE);
            playerSpinner.setVisibility(View.VISIBLE);
            backupModeCheckBox.setVisibility(View.VISIBLE);
            cameraOnlyCheckBox.setVisibility(View.VISIBLE);
            includeVideoCheckBox.setVisibility(View.VISIBLE);
            backupDirInput.setVisibility(View.VISIBLE);
            backupDirLabel.setVisibility(View.VISIBLE);
            playerLabel.setVisibility(View.VISIBLE);

            // The camera-only, include-video and backup-dir controls stay visible but are disabled
            // unless backup mode is on.
            if (backupMode) {
                cameraOnlyCheckBox.setEnabled(true);
                includeVideoCheckBox.setEnabled(true);
                backupDirInput.setEnabled(true);
                backupDirLabel.setEnabled(true);
            } else {
                cameraOnlyCheckBox.setEnabled(false);
                includeVideoCheckBox.setEnabled(false);
                backupDirInput.setEnabled(false);
                backupDirLabel.setEnabled(false);
            }

            // Requires loadSettings to have run, since isMailConfigValid calls isEmpty on the mail
            // strings.
            if (isMailConfigValid()) {
                ipv6DnsButton.setEnabled(true);
            } else {
                ipv6DnsButton.setEnabled(false);
            }

            // Both the MAC and the broadcast address must be non-empty; the null checks guard
            // fields that have not been loaded.
            boolean macValid = serverMac != null && !serverMac.isEmpty() && broadcastIp != null && !broadcastIp.isEmpty();
            if (macValid) {
                wakeupButton.setEnabled(true);
            } else {
                wakeupButton.setEnabled(false);
            }
        }
    }

    /**
     * Copies the fields into the widgets, the reverse of readInputs. Numbers are shown through
     * String.valueOf, so a port that readInputs set to 0 displays as "0".
     */
    public final void refreshViews() {
        hiddenCheckBox.setChecked(hideParams);
        usernameInput.setText(serverUsername);
        serverAddressInput.setText(serverAddress);
        passwordInput.setText(serverPassword);
        serverPortInput.setText(String.valueOf(serverPort));
        responseCodeInput.setText(serverResponseCode);
        shakeCodeInput.setText(String.valueOf(shakeCode));
        backupDirInput.setText(backupDir);
        tlsCheckBox.setChecked(tlsLogin);
        backupModeCheckBox.setChecked(backupMode);
        cameraOnlyCheckBox.setChecked(backupCameraOnly);
        includeVideoCheckBox.setChecked(backupAddVideo);
        playerSpinner.setSelection(defaultPlayer);
    }

    /**
     * Copies widget values back into the activity's fields without saving them; saveSettings must
     * follow for them to persist. Strings are trimmed, and numbers are parsed with fallbacks to 0.
     */
    public static void readInputs(MainActivity mainActivity) {
        mainActivity.hideParams = mainActivity.hiddenCheckBox.isChecked();
        mainActivity.serverUsername = mainActivity.usernameInput.getText().toString().trim();
        mainActivity.serverAddress = mainActivity.serverAddressInput.getText().toString().trim();
        mainActivity.serverPassword = mainActivity.passwordInput.getText().toString().trim();
        String portStr = mainActivity.serverPortInput.getText().toString().trim();
        // Empty, non-numeric, negative, or above 65535 all become 0. For example, "70000" and
        // "abc" both give 0.
        if (!portStr.isEmpty()) {
            try {
                mainActivity.serverPort = Integer.parseInt(portStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                mainActivity.serverPort = 0;
            }
        } else {
            mainActivity.serverPort = 0;
        }
        if (mainActivity.serverPort < 0 || mainActivity.serverPort > 65535) {
            mainActivity.serverPort = 0;
        }
        mainActivity.serverResponseCode = mainActivity.responseCodeInput.getText().toString().trim();
        // Empty, non-numeric or negative input becomes 0, so "-5" and "x" both give 0. Beyond int
        // range, for example "99999999999", parseInt throws and the value also becomes 0.
        String shakeCodeStr = mainActivity.shakeCodeInput.getText().toString().trim();
        if (!shakeCodeStr.isEmpty()) {
            try {
                mainActivity.shakeCode = Integer.parseInt(shakeCodeStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                mainActivity.shakeCode = 0;
            }
        } else {
            mainActivity.shakeCode = 0;
        }
        if (mainActivity.shakeCode < 0) {
            mainActivity.shakeCode = 0;
        }
        // An empty backup dir is kept empty here, and the next loadSettings derives a default
        // again.
        mainActivity.backupDir = mainActivity.backupDirInput.getText().toString().trim();
        mainActivity.tlsLogin = mainActivity.tlsCheckBox.isChecked();
        mainActivity.backupMode = mainActivity.backupModeCheckBox.isChecked();
        mainActivity.backupCameraOnly = mainActivity.cameraOnlyCheckBox.isChecked();
        mainActivity.backupAddVideo = mainActivity.includeVideoCheckBox.isChecked();
        // getSelectedItemPosition returns -1 when nothing is selected, and that is clamped to 0.
        mainActivity.defaultPlayer = mainActivity.playerSpinner.getSelectedItemPosition();
        if (mainActivity.defaultPlayer < 0) {
            mainActivity.defaultPlayer = 0;
        }
    }

    /**
     * Writes every field that loadSettings reads, under the same keys in the "XFILE" preferences,
     * so a key renamed in one method must be renamed in the other. A derived backupDir is
     * persisted here, so later loads use it instead of recomputing it. apply() updates memory at
     * once and writes to disk in the background, reporting no result.
     */
    public static void saveSettings(MainActivity mainActivity) {
        SharedPreferences prefs = mainActivity.getSharedPreferences("XFILE", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("License_num", mainActivity.licenseNum);
        editor.putBoolean("Tv_mode", mainActivity.tvMode);
        editor.putBoolean("No_Portrait", mainActivity.noPortrait);
        editor.putString("Server_Address", mainActivity.serverAddress);
        editor.putInt("Server_Port", mainActivity.serverPort);
        editor.putString("Server_Username", mainActivity.serverUsername);
        editor.putString("Server_Password", mainActivity.serverPassword);
        editor.putInt("Shake_Code", mainActivity.shakeCode);
        editor.putString("Server_ResponseCode", mainActivity.serverResponseCode);
        editor.putBoolean("Backup_mode", mainActivity.backupMode);
        editor.putBoolean("Backup_cameraonly", mainActivity.backupCameraOnly);
        editor.putBoolean("Backup_addvideo", mainActivity.backupAddVideo);
        editor.putBoolean("TLS_Login", mainActivity.tlsLogin);
        editor.putBoolean("Line_num", mainActivity.lineNum);
        editor.putBoolean("Line_time", mainActivity.lineTime);
        editor.putBoolean("Line_size", mainActivity.lineSize);
        editor.putBoolean("Screen_up", mainActivity.screenUp);
        editor.putBoolean("Anti_Kill", mainActivity.antiKill);
        editor.putInt("Default_Player", mainActivity.defaultPlayer);
        editor.putString("Outside_Player", mainActivity.outsidePlayer);
        editor.putString("Dir_Backup", mainActivity.backupDir);
        editor.putBoolean("Full_HideMode", mainActivity.fullHideMode);
        editor.putBoolean("Hide_Para", mainActivity.hideParams);
        editor.putBoolean("Fix_CheckResponse", mainActivity.fixCheckResponse);
        editor.putBoolean("Cmd_Protect", mainActivity.cmdProtect);
        editor.putBoolean("Ssl_sysonly", mainActivity.sslSysOnly);
        editor.putBoolean("Https_first", mainActivity.httpsFirst);
        editor.putBoolean("Download_SpecialDir", mainActivity.downloadSpecialDir);
        editor.putInt("Inner_Timeout", mainActivity.innerTimeout);
        editor.putInt("Tcp_Timeout", mainActivity.tcpTimeout);
        editor.putInt("Reconnect_Timeout", mainActivity.reconnectTimeout);
        editor.putInt("Default_SortType", mainActivity.defaultSortType);
        editor.putBoolean("Http_ExtendPass", mainActivity.httpExtendPass);
        editor.putBoolean("Data_SSL", mainActivity.dataSsl);
        editor.putBoolean("Joint_CRC", mainActivity.jointCrc);
        editor.putBoolean("Fix_Mode", mainActivity.fixMode);
        editor.putBoolean("Enable_MailDns", mainActivity.enableMailDns);
        editor.putBoolean("Mail_TLS", mainActivity.mailTls);
        editor.putBoolean("Mail_DelOldMail", mainActivity.mailDelOldMail);
        editor.putString("Mail_ServerAddr", mainActivity.mailServerAddr);
        editor.putInt("Mail_ServerPort", mainActivity.mailServerPort);
        editor.putInt("Mail_maxnum", mainActivity.mailMaxNum);
        editor.putString("Mail_Username", mainActivity.mailUsername);
        editor.putString("Mail_Password", mainActivity.mailPassword);
        editor.putString("Mail_Subject", mainActivity.mailSubject);
        editor.putString("Mail_SelfPass", mainActivity.mailSelfPass);
        editor.putString("Local_IP", mainActivity.localIp);
        editor.putString("Server_Mac", mainActivity.serverMac);
        editor.putString("Broadcast_IP", mainActivity.broadcastIp);
        editor.apply();
    }

    /**
     * True when the active network is connected or connecting, false when there is no active
     * network. It uses the NetworkInfo API at every API level, unlike the split check in onCreate.
     */
    public static boolean isNetworkConnected(final MainActivity mainActivity) {
        Context context = mainActivity.getWindow().getDecorView().getContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info == null ? false : info.isConnectedOrConnecting();
    }
}
