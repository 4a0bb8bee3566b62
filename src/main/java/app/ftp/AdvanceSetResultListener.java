/*
 * Receives activity results for the advanced settings screen, with actionId choosing how each is
 * handled. Action 0 takes a picked config file and passes it to AdvanceSetActivity.loadConfigFile.
 * On success it finishes the activity with Exec_Result 2 and Exec_Code 100; otherwise it shows a
 * failure toast. Any other actionId runs after the storage access request and only rechecks access
 * for the API level, warning if access is still not held.
 */
package app.ftp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.meltanor.xfilea.AdvanceSetActivity;
import com.meltanor.xfilea.GApplication;
import com.meltanor.xfilea.R;

import compat.PermissionHelper;

import java.net.URI;

/**
 * AdvanceSetActivity 的 ActivityResult 回呼，以 actionId 區分處理方式。
 */
public final class AdvanceSetResultListener implements ActivityResultCallback {
    public final int actionId;
    public final AdvanceSetActivity activity;

    public AdvanceSetResultListener(AdvanceSetActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object result) {
        // Both branches cast the raw result to ActivityResult and pass it on. handleActivityResult
        // makes the real split on actionId.
        switch (actionId) {
            case 0:
                handleActivityResult((ActivityResult) result);
                break;
            default:
                handleActivityResult((ActivityResult) result);
                break;
        }
    }

    public final void handleActivityResult(ActivityResult result) {
        switch (actionId) {
            case 0: // 載入選取的設定檔
                int resultCode = result.getResultCode();
                Intent data = result.getData();
                // A pick that is not RESULT_OK, or a result without data, is ignored without any
                // message.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    try {
                        // The result Intent's URI string becomes a java.net.URI. A string that
                        // URI.create rejects throws IllegalArgumentException, which the catch
                        // below only logs.
                        URI fileUri = URI.create(data.toUri(0));
                        if (AdvanceSetActivity.loadConfigFile(activity, fileUri)) {
                            Intent resultIntent = new Intent();
                            activity.setResult(Activity.RESULT_OK, resultIntent);
                            resultIntent.putExtra("Exec_Result", 2);
                            resultIntent.putExtra("Exec_Code", 100);
                            activity.finish();
                        } else {
                            Toast.makeText(GApplication.appContext, "Failed to load config file", Toast.LENGTH_LONG).show();
                        }
                    } catch (NullPointerException | IllegalArgumentException e2) {
                        e2.printStackTrace();
                    }
                }
                break;
            default: // 檢查存取權限
                boolean allGranted;
                int buildVersion = Build.VERSION.SDK_INT;
                if (buildVersion >= 33) {
                    allGranted = activity.checkPermissions();
                } else if (buildVersion >= 30) {
                    // Unlike the click listener, no settings page is opened here. For API 30 to 32
                    // this only reads whether all-files access is held now.
                    allGranted = Environment.isExternalStorageManager();
                } else {
                    // Below API 30, including levels under 23, the runtime read permission is
                    // checked.
                    allGranted = PermissionHelper.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
                }
                if (!allGranted) {
                    Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.Failed_AccessRequire), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
