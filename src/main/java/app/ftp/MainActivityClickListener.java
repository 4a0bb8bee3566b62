/*
 * Handles the buttons of the main screen, with actionId choosing the action. The connect actions
 * check the network and build an Intent for FtpActivity from the activity's fields. They start it
 * through resultLauncher with an Exec_Type_Code of ACTION_FTPLOGIN, ACTION_WAKEUP or
 * ACTION_IPV6DNS. The other actions fill the server address from the local IP, save settings, or
 * switch the hidden-parameter and backup modes and refresh visibility. Errors are shown as toasts.
 */
package app.ftp;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.meltanor.xfilea.FtpActivity;
import com.meltanor.xfilea.GApplication;
import com.meltanor.xfilea.MainActivity;
import com.meltanor.xfilea.R;

/**
 * MainActivity 的點擊監聽器，以 actionId 區分不同按鈕行為。
 */
public final class MainActivityClickListener implements View.OnClickListener {
    public final int actionId;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        MainActivity act = this.activity;
        switch (actionId) {
            case 0: // 檢查參數並開始 FTP 連線
                // readInputs runs before the check below, so the fields being checked hold what is
                // on screen.
                if (MainActivity.isNetworkConnected(act)) {
                    MainActivity.readInputs(act);
                    // The port must be 1 to 65535. The address limit counts characters, but the
                    // username, password and backup directory limits count bytes in the default
                    // charset. A 43-character CJK username is 129 bytes in UTF-8, so it fails. The
                    // backup directory is checked only when backup mode is on.
                    boolean isValid = !act.serverAddress.isEmpty() && !act.serverUsername.isEmpty() && !act.serverPassword.isEmpty() &&
                            act.serverPort > 0 && act.serverPort <= 65535 &&
                            act.serverAddress.length() <= 512 &&
                            act.serverUsername.getBytes().length <= 128 &&
                            act.serverPassword.getBytes().length <= 128 &&
                            (!act.backupMode || (!act.backupDir.isEmpty() && act.backupDir.getBytes().length <= 128));
                    if (isValid) {
                        Intent intent = new Intent(act, FtpActivity.class);
                        // Only login, display, backup and timeout settings are sent. The mail and
                        // wake fields are not part of this Intent.
                        intent.putExtra("Exec_Type_Code", FtpActivity.ACTION_FTPLOGIN);
                        intent.putExtra("Tv_mode", act.tvMode);
                        intent.putExtra("No_Portrait", act.noPortrait);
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
                        act.resultLauncher.launch(intent);
                    } else {
                        Toast.makeText(v.getContext(), R.string.Error_BadFtpPara, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(v.getContext(), R.string.txt_nonetworkfound, Toast.LENGTH_LONG).show();
                }
                break;
            case 1: // 以本機 IP 填入伺服器位址
                // A null or empty local IP leaves the address field unchanged.
                if (act.localIp != null && !act.localIp.isEmpty()) {
                    act.serverAddressInput.setText(act.localIp);
                }
                break;
            case 2: // 以 MAC 與廣播 IP 開啟 FtpActivity
                Toast toast;
                if (MainActivity.isNetworkConnected(act)) {
                    // Both the MAC and the broadcast IP are required. readInputs runs only after
                    // this check, so they are tested as currently stored in the activity.
                    if (act.serverMac == null || act.serverMac.isEmpty() || act.broadcastIp == null || act.broadcastIp.isEmpty()) {
                        toast = Toast.makeText(GApplication.appContext, act.getResources().getString(R.string.txt_badparameters), Toast.LENGTH_LONG);
                    } else {
                        Intent intent2 = new Intent(act, FtpActivity.class);
                        MainActivity.readInputs(act);
                        intent2.putExtra("Exec_Type_Code", FtpActivity.ACTION_WAKEUP);
                        intent2.putExtra("Screen_up", act.screenUp);
                        intent2.putExtra("Anti_Kill", act.antiKill);
                        intent2.putExtra("Local_IP", act.localIp);
                        intent2.putExtra("Server_Mac", act.serverMac);
                        intent2.putExtra("Broadcast_IP", act.broadcastIp);
                        act.resultLauncher.launch(intent2);
                        // Returning skips the shared toast.show() below, which only runs on the
                        // two error paths.
                        return;
                    }
                } else {
                    toast = Toast.makeText(v.getContext(), R.string.txt_nonetworkfound, Toast.LENGTH_LONG);
                }
                toast.show();
                break;
            case 3: // 儲存參數
                MainActivity.readInputs(act);
                MainActivity.saveSettings(act);
                Toast.makeText(GApplication.appContext, act.getResources().getString(R.string.txt_saveparadone), Toast.LENGTH_LONG).show();
                break;
            case 4: // 以郵件設定開啟 FtpActivity
                if (MainActivity.isNetworkConnected(act)) {
                    // This path leaves validation to isMailConfigValid and does not call
                    // readInputs, so the extras use the mail fields as they already stand.
                    if (act.isMailConfigValid()) {
                        Intent intent3 = new Intent(act, FtpActivity.class);
                        intent3.putExtra("Exec_Type_Code", FtpActivity.ACTION_IPV6DNS);
                        intent3.putExtra("Screen_up", act.screenUp);
                        intent3.putExtra("Anti_Kill", act.antiKill);
                        intent3.putExtra("Mail_TLS", act.mailTls);
                        intent3.putExtra("Mail_DelOldMail", act.mailDelOldMail);
                        intent3.putExtra("Mail_ServerAddr", act.mailServerAddr);
                        intent3.putExtra("Mail_ServerPort", act.mailServerPort);
                        intent3.putExtra("Mail_Username", act.mailUsername);
                        intent3.putExtra("Mail_Password", act.mailPassword);
                        intent3.putExtra("Mail_Subject", act.mailSubject);
                        intent3.putExtra("Mail_SelfPass", act.mailSelfPass);
                        intent3.putExtra("Mail_maxnum", act.mailMaxNum);
                        act.resultLauncher.launch(intent3);
                        return;
                    } else {
                        toast = Toast.makeText(GApplication.appContext, act.getResources().getString(R.string.txt_badparameters), Toast.LENGTH_LONG);
                    }
                } else {
                    toast = Toast.makeText(v.getContext(), R.string.txt_nonetworkfound, Toast.LENGTH_LONG);
                }
                toast.show();
                break;
            case 5: // 勾選時儲存參數
                // Settings are saved only when the box becomes checked. Unchecking it only updates
                // the flag and the visibility.
                act.hideParams = act.hiddenCheckBox.isChecked();
                if (act.hideParams) {
                    MainActivity.readInputs(act);
                    MainActivity.saveSettings(act);
                    Toast.makeText(GApplication.appContext, act.getResources().getString(R.string.txt_saveparadone), Toast.LENGTH_LONG).show();
                }
                act.updateVisibility();
                break;
            default: // 切換備份模式
                // Backup mode is only changed in memory here and is not saved by this action.
                act.backupMode = act.backupModeCheckBox.isChecked();
                act.updateVisibility();
                break;
        }
    }
}
