/*
 * Handles clicks in the advanced settings screen, with the action chosen by the actionId given at
 * construction. Action 0 reads the activity's fields and checkboxes, forces each numeric field
 * into its accepted range, and puts them as extras on a RESULT_OK Intent before finishing the
 * activity. Action 1 checks storage access for the running API level and requests it if missing.
 * Only when access is already held does it open a chooser for a plain-text config file through the
 * activity's permissionLauncher. Any other actionId asks the activity to update which mail fields
 * are enabled.
 */
package app.ftp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.meltanor.xfilea.AdvanceSetActivity;
import com.meltanor.xfilea.GApplication;
import com.meltanor.xfilea.R;

import compat.PermissionHelper;

/**
 * AdvanceSetActivity 的點擊監聽器，以 actionId 區分不同按鈕行為。
 */
public final class AdvanceSetActivityClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 returns the settings, 1 picks a config file, and any other
     * value updates the mail fields.
     */
    public final int actionId;
    public final AdvanceSetActivity activity;

    public AdvanceSetActivityClickListener(AdvanceSetActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (actionId) {
            case 0: // 回傳進階設定
                AdvanceSetActivity act = this.activity;
                Intent resultIntent = new Intent();
                act.setResult(Activity.RESULT_OK, resultIntent);
                // Exec_Result 1 sets this result apart from the config-file load in
                // AdvanceSetResultListener, which sends Exec_Result 2 with the same Exec_Code 100.
                resultIntent.putExtra("Exec_Result", 1);
                resultIntent.putExtra("Exec_Code", 100);
                // Text fields are trimmed before they are returned, so spaces typed before or
                // after an address or password are dropped.
                resultIntent.putExtra("Mail_ServerAddr", act.pop3ServerEdit.getText().toString().trim());
                resultIntent.putExtra("Mail_Username", act.mailUserEdit.getText().toString().trim());
                resultIntent.putExtra("Mail_Password", act.mailPassEdit.getText().toString().trim());
                resultIntent.putExtra("Mail_Subject", act.mailSubjectEdit.getText().toString().trim());
                resultIntent.putExtra("Mail_SelfPass", act.mailSelfPassEdit.getText().toString().trim());

                // 解析 DefaultSortType (0-6)
                int defaultSortType;
                try {
                    // An empty field gives 0 without parsing. Text that is not a plain integer,
                    // such as "3a" or " 3", makes parseInt throw and also falls back to 0.
                    defaultSortType = act.defaultSortTypeEdit.getText().length() > 0
                            ? Integer.parseInt(act.defaultSortTypeEdit.getText().toString()) : 0;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    defaultSortType = 0;
                }
                // Values outside the range, such as 7 or -1, are reset to 0, so the returned sort
                // type is always 0 to 6.
                if (defaultSortType < 0 || defaultSortType > 6) {
                    defaultSortType = 0;
                }
                resultIntent.putExtra("Default_SortType", defaultSortType);

                // 解析 TcpTimeout (0 or 10-72)
                int tcpTimeout;
                try {
                    // An empty field defaults to 32 here, not 0 as for the sort type.
                    tcpTimeout = act.tcpTimeoutEdit.getText().length() > 0
                            ? Integer.parseInt(act.tcpTimeoutEdit.getText().toString()) : 32;
                } catch (NumberFormatException e2) {
                    e2.printStackTrace();
                    tcpTimeout = 32;
                }
                // 0 is kept as it is. Any other value outside 10 to 72 becomes 32, so 9 gives 32
                // and 72 stays 72.
                if (tcpTimeout != 0 && (tcpTimeout < 10 || tcpTimeout > 72)) {
                    tcpTimeout = 32;
                }
                resultIntent.putExtra("Tcp_Timeout", tcpTimeout);

                // 解析 InnerTimeout (0 or 18-720)
                int innerTimeout;
                try {
                    // An empty or unparseable field gives 0.
                    innerTimeout = act.innerTimeoutEdit.getText().length() > 0
                            ? Integer.parseInt(act.innerTimeoutEdit.getText().toString()) : 0;
                } catch (NumberFormatException e3) {
                    e3.printStackTrace();
                    innerTimeout = 0;
                }
                // Unlike the TCP timeout, an out-of-range value becomes 120, not the empty-field
                // default of 0. For example, 17 and 721 both give 120, while 18 and 720 stay as
                // they are.
                if ((innerTimeout < 18 || innerTimeout > 720) && innerTimeout != 0) {
                    innerTimeout = 120;
                }
                resultIntent.putExtra("Inner_Timeout", innerTimeout);

                resultIntent.putExtra("Outside_Player", act.outsidePlayerEdit.getText().toString().trim());

                // 解析 ReconnectTimeout (0 or 5+)
                int reconnectTimeout;
                try {
                    reconnectTimeout = act.reconnectTimeoutEdit.getText().length() > 0
                            ? Integer.parseInt(act.reconnectTimeoutEdit.getText().toString()) : 0;
                } catch (NumberFormatException e4) {
                    e4.printStackTrace();
                    reconnectTimeout = 0;
                }
                // Every value below 5, including negatives, becomes 0. There is no upper bound, so
                // 100000 is returned unchanged.
                if (reconnectTimeout < 5) {
                    reconnectTimeout = 0;
                }
                resultIntent.putExtra("Reconnect_Timeout", reconnectTimeout);

                // 解析 MaxMail (11-72, default 35)
                int maxMail;
                try {
                    // There is no empty check here. An empty field makes parseInt throw, which
                    // leads to the default of 35.
                    maxMail = Integer.parseInt(act.maxMailEdit.getText().toString());
                } catch (NumberFormatException e5) {
                    e5.printStackTrace();
                    maxMail = 35;
                }
                // The accepted range is 11 to 72, so 10 or 73 become 35.
                if (maxMail <= 10 || maxMail > 72) {
                    maxMail = 35;
                }
                resultIntent.putExtra("Mail_maxnum", maxMail);

                resultIntent.putExtra("Local_IP", act.localIpEdit.getText().toString().trim());
                resultIntent.putExtra("Server_Mac", act.macAddrEdit.getText().toString().trim());
                resultIntent.putExtra("Broadcast_IP", act.broadcastIpEdit.getText().toString().trim());

                // 解析 MailServerPort，失敗時用預設的 995
                int mailServerPort;
                try {
                    // Any integer that parses is passed as typed. An empty or non-numeric port
                    // becomes the default POP3S port 995.
                    mailServerPort = Integer.parseInt(act.mailPortEdit.getText().toString());
                } catch (NumberFormatException e6) {
                    e6.printStackTrace();
                    mailServerPort = 995;
                }
                resultIntent.putExtra("Mail_ServerPort", mailServerPort);

                // 所有 checkbox
                resultIntent.putExtra("Enable_MailDns", act.mailDnsCheck.isChecked());
                // The extra names do not always match the checkbox names: mailSslCheck is sent as
                // Mail_TLS, jointRespCheck as Fix_CheckResponse, and fixConnectCheck as Fix_Mode.
                resultIntent.putExtra("Mail_TLS", act.mailSslCheck.isChecked());
                resultIntent.putExtra("Mail_DelOldMail", act.deleteOldMailCheck.isChecked());
                resultIntent.putExtra("Screen_up", act.keepScreenCheck.isChecked());
                resultIntent.putExtra("Anti_Kill", act.antiKillCheck.isChecked());
                resultIntent.putExtra("Ssl_sysonly", act.sysTlsOnlyCheck.isChecked());
                resultIntent.putExtra("Https_first", act.httpsFirstCheck.isChecked());
                resultIntent.putExtra("Http_ExtendPass", act.httpExtendPassCheck.isChecked());
                resultIntent.putExtra("Fix_CheckResponse", act.jointRespCheck.isChecked());
                resultIntent.putExtra("Cmd_Protect", act.cmdProtectCheck.isChecked());
                resultIntent.putExtra("Download_SpecialDir", act.specialDirCheck.isChecked());
                resultIntent.putExtra("Full_HideMode", act.fullHideCheck.isChecked());
                resultIntent.putExtra("Tv_mode", act.tvModeCheck.isChecked());
                resultIntent.putExtra("No_Portrait", act.noPortraitCheck.isChecked());
                resultIntent.putExtra("Line_num", act.lineNumCheck.isChecked());
                resultIntent.putExtra("Line_size", act.lineSizeCheck.isChecked());
                resultIntent.putExtra("Line_time", act.lineTimeCheck.isChecked());
                resultIntent.putExtra("Joint_CRC", act.jointCrcCheck.isChecked());
                resultIntent.putExtra("Data_SSL", act.dataSslCheck.isChecked());
                resultIntent.putExtra("Fix_Mode", act.fixConnectCheck.isChecked());

                // finish hands the result Intent back to the launcher that started this activity.
                act.finish();
                break;

            case 1: // 取得存取權限後選擇設定檔
                boolean allGranted;
                // The check depends on the API level. Level 33 and above uses the activity's own
                // permission check, 30 to 32 needs all-files access, and 23 to 29 needs runtime
                // READ_EXTERNAL_STORAGE. Older levels are treated as granted.
                int buildVersion = Build.VERSION.SDK_INT;
                if (buildVersion >= 33) {
                    allGranted = activity.checkPermissions();
                } else if (buildVersion >= 30) {
                    // When all-files access is not held, the user is sent to the system settings
                    // page through settingsLauncher.
                    boolean isManager = Environment.isExternalStorageManager();
                    if (!isManager) {
                        Intent settingsIntent = new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION");
                        boolean launchFailed = true;
                        try {
                            activity.settingsLauncher.launch(settingsIntent);
                            launchFailed = false;
                        } catch (ActivityNotFoundException e2) {
                            e2.printStackTrace();
                            Toast.makeText(GApplication.appContext, "Activity not found for access right apply", Toast.LENGTH_SHORT).show();
                        }
                        // 第一次啟動失敗時再試一次
                        if (launchFailed) {
                            // If the first launch threw, the same settings action is tried once
                            // more. A second failure shows the fatal toast.
                            Intent retryIntent = new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION");
                            try {
                                activity.settingsLauncher.launch(retryIntent);
                            } catch (ActivityNotFoundException e3) {
                                e3.printStackTrace();
                                Toast.makeText(GApplication.appContext, "Fatal error:Activity not found for access right apply", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    // allGranted holds the state from before the settings page opened, so the
                    // chooser is not shown on this path. The user must click again after granting
                    // access.
                    allGranted = isManager;
                } else if (buildVersion >= 23) {
                    String[] permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
                    boolean readGranted = PermissionHelper.checkSelfPermission(GApplication.appContext, permissions[0]) == PackageManager.PERMISSION_GRANTED;
                    if (!readGranted) {
                        // The grant arrives later, outside this method, so the chooser is not
                        // opened in this click when the permission was missing.
                        PermissionHelper.requestPermissions(activity, permissions, 0);
                    }
                    allGranted = readGranted;
                } else {
                    allGranted = true;
                }
                if (allGranted) {
                    // GET_CONTENT with type text/plain and the OPENABLE category limits the
                    // chooser to plain-text items that can be opened as a stream. The pick comes
                    // back through permissionLauncher to the result listener.
                    Intent intent = new Intent("android.intent.action.GET_CONTENT");
                    intent.setType("text/plain");
                    intent.addCategory("android.intent.category.OPENABLE");
                    try {
                        String title = activity.getResources().getString(R.string.txt_selectconfigfile);
                        activity.permissionLauncher.launch(Intent.createChooser(intent, title));
                    } catch (ActivityNotFoundException e3) {
                        e3.printStackTrace();
                        Toast.makeText(GApplication.appContext, "Activity not found error", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            default: // 更新郵件欄位狀態
                activity.updateMailFieldsEnabled();
                break;
        }
    }
}
