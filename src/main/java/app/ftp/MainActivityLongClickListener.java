/*
 * On a long click, reads the main screen's inputs and opens AdvanceSetActivity for a result with
 * Exec_Type_Code 102. It passes the connection, backup, display, timeout, mail and wake settings
 * as extras. The advanced screen's result comes back to the callback registered with
 * resultLauncher.
 */
package app.ftp;

import android.content.Intent;
import android.view.View;

import com.meltanor.xfilea.AdvanceSetActivity;
import com.meltanor.xfilea.MainActivity;

/**
 * MainActivity 長按監聽器：帶入全部參數開啟 AdvanceSetActivity。
 */
public final class MainActivityLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;

    public MainActivityLongClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View v) {
        MainActivity act = this.activity;
        Intent intent = new Intent(act, AdvanceSetActivity.class);
        // readInputs runs before the extras are built, so they hold what is typed now rather than
        // the last saved values.
        MainActivity.readInputs(act);
        intent.putExtra("Exec_Type_Code", 102);
        intent.putExtra("Tv_mode", act.tvMode);
        intent.putExtra("No_Portrait", act.noPortrait);
        intent.putExtra("Full_HideMode", act.fullHideMode);
        intent.putExtra("Server_Address", act.serverAddress);
        intent.putExtra("Server_Port", act.serverPort);
        intent.putExtra("Server_Username", act.serverUsername);
        intent.putExtra("Server_Password", act.serverPassword);
        intent.putExtra("Shake_Code", act.shakeCode);
        intent.putExtra("Server_ResponseCode", act.serverResponseCode);
        intent.putExtra("Backup_mode", act.backupMode);
        intent.putExtra("Backup_cameraonly", act.backupCameraOnly);
        intent.putExtra("Backup_addvideo", act.backupAddVideo);
        intent.putExtra("TLS_Login", act.tlsLogin);
        intent.putExtra("Line_num", act.lineNum);
        intent.putExtra("Line_size", act.lineSize);
        intent.putExtra("Line_time", act.lineTime);
        intent.putExtra("Screen_up", act.screenUp);
        intent.putExtra("Anti_Kill", act.antiKill);
        intent.putExtra("Default_Player", act.defaultPlayer);
        intent.putExtra("Outside_Player", act.outsidePlayer);
        intent.putExtra("Dir_Backup", act.backupDir);
        intent.putExtra("Fix_CheckResponse", act.fixCheckResponse);
        intent.putExtra("Cmd_Protect", act.cmdProtect);
        intent.putExtra("Ssl_sysonly", act.sslSysOnly);
        intent.putExtra("Https_first", act.httpsFirst);
        intent.putExtra("Download_SpecialDir", act.downloadSpecialDir);
        intent.putExtra("Inner_Timeout", act.innerTimeout);
        intent.putExtra("Tcp_Timeout", act.tcpTimeout);
        intent.putExtra("Reconnect_Timeout", act.reconnectTimeout);
        intent.putExtra("Default_SortType", act.defaultSortType);
        intent.putExtra("Http_ExtendPass", act.httpExtendPass);
        intent.putExtra("Data_SSL", act.dataSsl);
        intent.putExtra("Joint_CRC", act.jointCrc);
        intent.putExtra("Fix_Mode", act.fixMode);
        intent.putExtra("Enable_MailDns", act.enableMailDns);
        intent.putExtra("Mail_TLS", act.mailTls);
        intent.putExtra("Mail_DelOldMail", act.mailDelOldMail);
        intent.putExtra("Mail_ServerAddr", act.mailServerAddr);
        intent.putExtra("Mail_ServerPort", act.mailServerPort);
        intent.putExtra("Mail_Username", act.mailUsername);
        intent.putExtra("Mail_Password", act.mailPassword);
        intent.putExtra("Mail_Subject", act.mailSubject);
        String selfPass = act.mailSelfPass;
        // Only mailSelfPass gets a default: when it is null, a fixed string is sent instead. Other
        // string fields are passed even when null.
        if (selfPass == null) {
            selfPass = "www.vendor.example";
        }
        intent.putExtra("Mail_SelfPass", selfPass);
        intent.putExtra("Mail_maxnum", act.mailMaxNum);
        intent.putExtra("Local_IP", act.localIp);
        intent.putExtra("Server_Mac", act.serverMac);
        intent.putExtra("Broadcast_IP", act.broadcastIp);
        act.resultLauncher.launch(intent);
        // Returning true consumes the long click, so no normal click is also delivered for this
        // press.
        return true;
    }
}
