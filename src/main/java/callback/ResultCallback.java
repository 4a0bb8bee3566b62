/*
 * Decides what to do from the data intent's extras alone; the result code is never read, so a
 * cancel that carries data is handled like OK. Exec_Code 100 selects the advanced-settings path,
 * and any other value is treated as a returned error report. After applying or reloading settings
 * it refreshes the screen's views and visibility, while an unknown Exec_Result leaves everything
 * untouched.
 */
package callback;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.messages.DialogBuilder;

import com.meltanor.xfilea.MainActivity;
import com.meltanor.xfilea.R;

/**
 * Applies to the main screen what the screens it launched return. From AdvanceSetActivity
 * (Exec_Code 100): Exec_Result 1 carries every advanced setting, which the screen keeps and saves;
 * Exec_Result 2 means a config file was written to the preferences, so the screen reloads them.
 * From FtpActivity: a non-empty Last_Error is shown under its Last_Title. A result without data
 * (Back) changes nothing.
 */
public final class ResultCallback implements ActivityResultCallback<ActivityResult> {
    public final MainActivity activity;

    public ResultCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        Intent data = result.getData();
        if (data == null) {
            return;
        }
        // A missing Exec_Code reads as 0, so such a result takes the error-report path.
        if (data.getIntExtra("Exec_Code", 0) == 100) {
            int execResult = data.getIntExtra("Exec_Result", 0);
            if (execResult == 1) {
                applyAdvancedSettings(data);
                // Called after every field is copied, so saving sees the new values.
                MainActivity.saveSettings(activity);
            } else if (execResult == 2) {
                // Nothing is copied from the intent here; loadSettings takes what was written to
                // the preferences.
                activity.loadSettings();
            } else {
                // E.g. Exec_Result 0 or a missing extra: no refresh happens.
                return;
            }
            // Both updates run after either path, so the screen shows the new values.
            activity.refreshViews();
            activity.updateVisibility();
            return;
        }
        String lastError = data.getStringExtra("Last_Error");
        // An empty or missing Last_Error shows nothing; Last_Title is not checked.
        if (lastError != null && !lastError.isEmpty()) {
            DialogBuilder builder = new DialogBuilder(activity);
            builder.setTitle(data.getStringExtra("Last_Title"));
            builder.setMessage(lastError);
            builder.setPositiveButton(R.string.button_OK, null);
            builder.show();
        }
    }

    /**
     * Copies the extras AdvanceSetActivity returns into the main screen's fields. A missing extra
     * keeps the field as it was.
     */
    private void applyAdvancedSettings(Intent data) {
        MainActivity main = activity;
        // String extras fall back through stringExtra. The int and boolean ones pass the current
        // value as the default of getIntExtra or getBooleanExtra, which has the same effect.
        main.mailServerAddr = stringExtra(data, "Mail_ServerAddr", main.mailServerAddr);
        main.mailUsername = stringExtra(data, "Mail_Username", main.mailUsername);
        main.mailPassword = stringExtra(data, "Mail_Password", main.mailPassword);
        main.mailSubject = stringExtra(data, "Mail_Subject", main.mailSubject);
        main.mailSelfPass = stringExtra(data, "Mail_SelfPass", main.mailSelfPass);
        main.defaultSortType = data.getIntExtra("Default_SortType", main.defaultSortType);
        // No range check is made here, so a Tcp_Timeout of 0 passes through as sent.
        main.tcpTimeout = data.getIntExtra("Tcp_Timeout", main.tcpTimeout);
        main.innerTimeout = data.getIntExtra("Inner_Timeout", main.innerTimeout);
        main.outsidePlayer = stringExtra(data, "Outside_Player", main.outsidePlayer);
        main.reconnectTimeout = data.getIntExtra("Reconnect_Timeout", main.reconnectTimeout);
        // Keys are matched exactly, case included, so Mail_maxnum and Mail_ServerPort must arrive
        // spelt just this way.
        main.mailMaxNum = data.getIntExtra("Mail_maxnum", main.mailMaxNum);
        main.localIp = stringExtra(data, "Local_IP", main.localIp);
        main.serverMac = stringExtra(data, "Server_Mac", main.serverMac);
        main.broadcastIp = stringExtra(data, "Broadcast_IP", main.broadcastIp);
        main.mailServerPort = data.getIntExtra("Mail_ServerPort", main.mailServerPort);
        main.enableMailDns = data.getBooleanExtra("Enable_MailDns", main.enableMailDns);
        main.mailTls = data.getBooleanExtra("Mail_TLS", main.mailTls);
        main.mailDelOldMail = data.getBooleanExtra("Mail_DelOldMail", main.mailDelOldMail);
        main.screenUp = data.getBooleanExtra("Screen_up", main.screenUp);
        main.antiKill = data.getBooleanExtra("Anti_Kill", main.antiKill);
        main.sslSysOnly = data.getBooleanExtra("Ssl_sysonly", main.sslSysOnly);
        main.httpsFirst = data.getBooleanExtra("Https_first", main.httpsFirst);
        main.httpExtendPass = data.getBooleanExtra("Http_ExtendPass", main.httpExtendPass);
        main.fixCheckResponse = data.getBooleanExtra("Fix_CheckResponse", main.fixCheckResponse);
        main.cmdProtect = data.getBooleanExtra("Cmd_Protect", main.cmdProtect);
        main.downloadSpecialDir = data.getBooleanExtra("Download_SpecialDir", main.downloadSpecialDir);
        main.fullHideMode = data.getBooleanExtra("Full_HideMode", main.fullHideMode);
        main.tvMode = data.getBooleanExtra("Tv_mode", main.tvMode);
        main.noPortrait = data.getBooleanExtra("No_Portrait", main.noPortrait);
        main.lineNum = data.getBooleanExtra("Line_num", main.lineNum);
        main.lineSize = data.getBooleanExtra("Line_size", main.lineSize);
        main.lineTime = data.getBooleanExtra("Line_time", main.lineTime);
        main.jointCrc = data.getBooleanExtra("Joint_CRC", main.jointCrc);
        main.dataSsl = data.getBooleanExtra("Data_SSL", main.dataSsl);
        main.fixMode = data.getBooleanExtra("Fix_Mode", main.fixMode);
    }

    private static String stringExtra(Intent data, String key, String current) {
        String value = data.getStringExtra(key);
        // An empty string is a value, not a missing extra, so it does overwrite the field.
        return value != null ? value : current;
    }
}
