/*
 * Routes Android Handler messages to one of four receivers, chosen by the type fixed in the
 * constructor: dialog button clicks, gesture timers of a GestureTracker, FTP activity events, and
 * image viewer events. Each constructor stores its receiver in target, and handleMessage switches
 * on type before casting target back, so type and target must always agree. FTP events carry an
 * OperationResult in obj and are dispatched on what. They hide the loading indicator, update the
 * list views, finish the activity with result extras, or launch viewers and players for the
 * selected entry. Several branches read and write activity state such as loopMode and
 * lastActionTime, and the later 82001 and 82002 messages depend on the loopMode set by earlier
 * launches.
 */
package app.messages;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.Toast;

import app.ftp.DialogClickListener;
import app.ftp.FileEntry;
import app.ftp.FtpDialogClickListener;
import app.ftp.FtpSession;
import app.ftp.OperationResult;

import com.meltanor.xfilea.FtpActivity;
import com.meltanor.xfilea.ImageShowActivity;
import com.meltanor.xfilea.R;
import com.meltanor.xfilea.VideoPlayActivity;

import gesture.GestureTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class MessageHandler extends Handler {
    // 0: dialog buttons, 1: gesture timing, 2: FTP activity events, otherwise image viewer events
    public final int type;
    /**
     * Holds a WeakReference to the dialog for type 0, the GestureTracker for type 1, and the
     * activity for every other type. Each read casts it to the matching class, so a mismatched
     * type would raise ClassCastException.
     */
    public final Object target;

    /**
     * Builds a type 0 handler. The dialog is held only weakly, so once it has been collected the
     * click branch passes null as the dialog. The no-argument Handler constructor binds to the
     * calling thread's Looper, so this must run on a thread that has one.
     */
    public MessageHandler(DialogInterface dialogInterface) {
        this.type = 0;
        this.target = new WeakReference<>(dialogInterface);
    }
 
    /**
     * Builds a type 1 handler on the calling thread's Looper and holds the tracker strongly. The
     * tracker's delayed SHOW_PRESS, LONG_PRESS and TAP messages are handled here.
     */
    public MessageHandler(GestureTracker gestureTracker) {
        this.type = 1;
        this.target = gestureTracker;
    }

    /**
     * Builds a handler on an explicit Looper. Type 2 routes to handleFtpMessage and any other
     * value is treated as the image viewer, so the activity must be an FtpActivity for type 2 and
     * an ImageShowActivity otherwise, because those branches cast it.
     */
    public MessageHandler(BaseActivity activity, Looper looper, int type) {
        super(looper);
        this.type = type;
        this.target = activity;
    }

    /**
     * Handles one FTP event. obj must be an OperationResult, and a null obj ends handling before
     * what is examined, so even an unknown code then shows no warning. Most branches call
     * hideLoading first. 80011, 80017, 80036, the 8200x codes and the default branch do not, and
     * they leave any loading indicator as it is.
     */
    private void handleFtpMessage(Message message) {
        Toast toast;
        super.handleMessage(message);
        OperationResult operationResult = (OperationResult) message.obj;
        if (operationResult == null) {
            return;
        }
        switch (message.what) {
            
            // Toasts the result text briefly only when it is non-empty; the loading indicator is
            // hidden in either case.
            case 80001:
                com.meltanor.xfilea.FtpActivity.hideLoading((FtpActivity) this.target);
                String toastText = operationResult.message;
                if (toastText == null || toastText.isEmpty()) {
                    return;
                }
                toast = Toast.makeText(com.meltanor.xfilea.FtpActivity.getActivityContext((FtpActivity) this.target), operationResult.message, Toast.LENGTH_SHORT);
                toast.show();
                return;
            // Shows a non-empty text in the list info view, then refreshes the list whether or not
            // text was present.
            case 80002:
                com.meltanor.xfilea.FtpActivity.hideLoading((FtpActivity) this.target);
                String infoText = operationResult.message;
                if (infoText == null || infoText.isEmpty()) {
                    com.meltanor.xfilea.FtpActivity.refreshListFor((FtpActivity) this.target);
                    return;
                }
                com.meltanor.xfilea.FtpActivity.getListInfoView((FtpActivity) this.target).setText(operationResult.message);
                com.meltanor.xfilea.FtpActivity.refreshListFor((FtpActivity) this.target);
                return;
            // Command failure finishes the activity with RESULT_OK (-1) and Exec_Result 1. The
            // extras carry the activity's exec type, the failure text and the fixed title "Cmd
            // failed".
            case 80003:
                com.meltanor.xfilea.FtpActivity.hideLoading((FtpActivity) this.target);
                Intent intent = new Intent();
                ((FtpActivity) this.target).setResult(-1, intent);
                intent.putExtra("Exec_Result", 1);
                intent.putExtra("Exec_Code", com.meltanor.xfilea.FtpActivity.getExecType((FtpActivity) this.target));
                intent.putExtra("Last_Error", operationResult.message);
                intent.putExtra("Last_Title", "Cmd failed");
                ((FtpActivity) this.target).finish();
                return;
            // Success counterpart of 80003: same result code, Exec_Result and Exec_Code, but with
            // an empty Last_Error and Last_Title.
            case 80004:
                com.meltanor.xfilea.FtpActivity.hideLoading((FtpActivity) this.target);
                Intent intent2 = new Intent();
                ((FtpActivity) this.target).setResult(-1, intent2);
                intent2.putExtra("Exec_Result", 1);
                intent2.putExtra("Exec_Code", com.meltanor.xfilea.FtpActivity.getExecType((FtpActivity) this.target));
                intent2.putExtra("Last_Error", "");
                intent2.putExtra("Last_Title", "");
                ((FtpActivity) this.target).finish();
                return;
            // Signals the adapter so the list redraws from the data it already holds; no fetch is
            // started here.
            case 80005:
                com.meltanor.xfilea.FtpActivity.hideLoading((FtpActivity) this.target);
                com.meltanor.xfilea.FtpActivity.adapterOf((FtpActivity) this.target).notifyDataSetChanged();
                return;
            // IPv6 DNS failure finishes with RESULT_CANCELED (0), Exec_Result taken from the
            // result's level and Exec_Code fixed at ACTION_IPV6DNS. A null message becomes
            // "Unknown error".
            case 80007:
                com.meltanor.xfilea.FtpActivity.hideLoading((FtpActivity) this.target);
                Intent intent3 = new Intent();
                ((FtpActivity) this.target).setResult(0, intent3);
                intent3.putExtra("Exec_Result", operationResult.level);
                intent3.putExtra("Exec_Code", FtpActivity.ACTION_IPV6DNS);
                String str3 = operationResult.message;
                if (str3 == null) {
                    str3 = "Unknown error";
                }
                intent3.putExtra("Last_Error", str3);
                intent3.putExtra("Last_Title", "Ipv6 dns");
                ((FtpActivity) this.target).finish();
                return;
            // Same shape as 80007, but it reports RESULT_OK and a null message becomes "No error".
            case 80008:
                com.meltanor.xfilea.FtpActivity.hideLoading((FtpActivity) this.target);
                Intent intent4 = new Intent();
                ((FtpActivity) this.target).setResult(-1, intent4);
                intent4.putExtra("Exec_Result", operationResult.level);
                intent4.putExtra("Exec_Code", FtpActivity.ACTION_IPV6DNS);
                String str4 = operationResult.message;
                if (str4 == null) {
                    str4 = "No error";
                }
                intent4.putExtra("Last_Error", str4);
                intent4.putExtra("Last_Title", "Ipv6 dns");
                ((FtpActivity) this.target).finish();
                return;
            // Hides the loading indicator and asks the activity to disconnect, with no text shown.
            case 80009:
                com.meltanor.xfilea.FtpActivity.hideLoading((FtpActivity) this.target);
                com.meltanor.xfilea.FtpActivity.requestDisconnect((FtpActivity) this.target);
                return;
            // A directory listing has finished. The list is redrawn and session.currentDir is
            // shown in the left info view before any early return, so the path updates even when
            // the server reports an error.
            case 80010:
                com.meltanor.xfilea.FtpActivity.hideLoading((FtpActivity) this.target);
                com.meltanor.xfilea.FtpActivity.adapterOf((FtpActivity) this.target).notifyDataSetChanged();
                com.meltanor.xfilea.FtpActivity.leftInfoOf((FtpActivity) this.target).setText(((FtpActivity) this.target).session.currentDir);
                // A reply code of 400 or more counts as an error: the warning text plus the server
                // reply is toasted, and both the redirect and the scroll restore below are
                // skipped. For example, a reply of 550 toasts and returns, while 226 continues.
                if (((FtpActivity) this.target).session.getReplyCode() >= 400) {
                    Context activityContext = com.meltanor.xfilea.FtpActivity.getActivityContext((FtpActivity) this.target);
                    StringBuilder sb = new StringBuilder();
                    sb.append(((FtpActivity) this.target).getResources().getString(R.string.txt_commonwarning));
                    sb.append(((FtpActivity) this.target).session.getReplyText());
                    toast = Toast.makeText(activityContext, sb.toString(), Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                // A count of 888 with a non-empty extra chains a further directory change to extra
                // instead of restoring the scroll position. An empty work list, any other count or
                // an empty extra falls through to the scroll restore.
                if (FtpActivity.getWorkList((FtpActivity) this.target).size() > 0 && operationResult.count == 888) {
                    String targetDir = operationResult.extra;
                    if (targetDir != null && !targetDir.isEmpty()) {
                        com.meltanor.xfilea.FtpActivity.changeDirectory((FtpActivity) this.target, operationResult.extra);
                        return;
                    }
                }
                // Depths 2 to 4 each use their own depthNPosition and depthNSize. Other depths do not
                // scroll.
                int pathDepth = ((FtpActivity) this.target).dirDepth();
                if (pathDepth == 2) {
                    // Scrolls only when the first counter is in 1..size-1 and the second counter
                    // is above 16 and equal to the list size. Example: size 40, depth2Position 12,
                    // depth2Size 40 gives setSelection(12). A list of 16 entries or fewer never
                    // scrolls, because the second counter would have to be both above 16 and equal
                    // to the size.
                    if (FtpActivity.depth2PositionOf((FtpActivity) this.target) <= 0 || FtpActivity.depth2PositionOf((FtpActivity) this.target) >= FtpActivity.getWorkList((FtpActivity) this.target).size() || FtpActivity.depth2SizeOf((FtpActivity) this.target) <= 16 || FtpActivity.depth2SizeOf((FtpActivity) this.target) != FtpActivity.getWorkList((FtpActivity) this.target).size()) {
                        return;
                    }
                    com.meltanor.xfilea.FtpActivity.getListView((FtpActivity) this.target).setSelection(com.meltanor.xfilea.FtpActivity.depth2PositionOf((FtpActivity) this.target));
                    return;
                } else if (pathDepth == 3) {
                    // Same four checks as depth 2, reading depth3PositionOf and depth3SizeOf.
                    if (FtpActivity.depth3PositionOf((FtpActivity) this.target) <= 0 || FtpActivity.depth3PositionOf((FtpActivity) this.target) >= FtpActivity.getWorkList((FtpActivity) this.target).size() || FtpActivity.depth3SizeOf((FtpActivity) this.target) <= 16 || FtpActivity.depth3SizeOf((FtpActivity) this.target) != FtpActivity.getWorkList((FtpActivity) this.target).size()) {
                        return;
                    }
                    com.meltanor.xfilea.FtpActivity.getListView((FtpActivity) this.target).setSelection(com.meltanor.xfilea.FtpActivity.depth3PositionOf((FtpActivity) this.target));
                    return;
                } else if (pathDepth == 4 && FtpActivity.depth4PositionOf((FtpActivity) this.target) > 0 && FtpActivity.depth4PositionOf((FtpActivity) this.target) < FtpActivity.getWorkList((FtpActivity) this.target).size() && FtpActivity.depth4SizeOf((FtpActivity) this.target) > 16 && FtpActivity.depth4SizeOf((FtpActivity) this.target) == FtpActivity.getWorkList((FtpActivity) this.target).size()) {
                    com.meltanor.xfilea.FtpActivity.getListView((FtpActivity) this.target).setSelection(com.meltanor.xfilea.FtpActivity.depth4PositionOf((FtpActivity) this.target));
                    return;
                } else {
                    return;
                }
            // Runs without hiding the loading indicator. It stores the session's base URL through
            // setSavedText and, for an extended session, replaces the list info text with the
            // protection notice before deciding whether to offer the last directory.
            case 80011:
                com.meltanor.xfilea.FtpActivity.setSavedText((FtpActivity) this.target, ((FtpActivity) this.target).session.buildBaseUrl());
                if (((FtpActivity) this.target).session.isExtendedSession()) {
                    com.meltanor.xfilea.FtpActivity.getListInfoView((FtpActivity) this.target).setText(((FtpActivity) this.target).getResources().getString(R.string.txt_cmdprotect));
                }
                String lastDir = FtpSession.lastDir;
                // A non-null FtpSession.lastDir that passes isValidPath is offered as a
                // directory to restore. On that path the list is not refreshed here; the OK (1)
                // and Cancel (0) listeners receive this handler.
                if (lastDir != null && FtpActivity.isValidPath(lastDir)) {
                    DialogBuilder alertDialogBuilder = new DialogBuilder(com.meltanor.xfilea.FtpActivity.getActivityContext((FtpActivity) this.target));
                    alertDialogBuilder.setTitle(FtpSession.lastDir);
                    alertDialogBuilder.setMessage(((FtpActivity) this.target).getResources().getString(R.string.txt_restorelastdir));
                    alertDialogBuilder.setPositiveButton(R.string.button_OK, new FtpDialogClickListener(1, this));
                    alertDialogBuilder.setNegativeButton(R.string.button_Cancel, new FtpDialogClickListener(0, this));
                    alertDialogBuilder.show();
                    return;
                }
                com.meltanor.xfilea.FtpActivity.refreshListFor((FtpActivity) this.target);
                return;
            // Login failure finishes with RESULT_CANCELED, Exec_Result from level and the
            // activity's exec type as Exec_Code. A null message becomes "Unknown error".
            case 80012:
                com.meltanor.xfilea.FtpActivity.hideLoading((FtpActivity) this.target);
                Intent intent5 = new Intent();
                ((FtpActivity) this.target).setResult(0, intent5);
                intent5.putExtra("Exec_Result", operationResult.level);
                intent5.putExtra("Exec_Code", com.meltanor.xfilea.FtpActivity.getExecType((FtpActivity) this.target));
                String str7 = operationResult.message;
                if (str7 == null) {
                    str7 = "Unknown error";
                }
                intent5.putExtra("Last_Error", str7);
                intent5.putExtra("Last_Title", "Login");
                ((FtpActivity) this.target).finish();
                return;
            // Wakeup result finishes with RESULT_OK whatever the level, which is passed through
            // unchanged as Exec_Result.
            case 80013:
                com.meltanor.xfilea.FtpActivity.hideLoading((FtpActivity) this.target);
                Intent intent6 = new Intent();
                ((FtpActivity) this.target).setResult(-1, intent6);
                intent6.putExtra("Exec_Result", operationResult.level);
                // Exec_Code is fixed at ACTION_WAKEUP for this result.
                intent6.putExtra("Exec_Code", FtpActivity.ACTION_WAKEUP);
                String str8 = operationResult.message;
                if (str8 == null) {
                    str8 = "Unknown error";
                }
                intent6.putExtra("Last_Error", str8);
                intent6.putExtra("Last_Title", "Wakeup");
                ((FtpActivity) this.target).finish();
                return;
            // A non-empty message is shown twice, as a short toast and in an info dialog whose OK
            // button has no listener. An empty message only hides the loading indicator.
            case FtpActivity.Evt_SessionExtended:
                com.meltanor.xfilea.FtpActivity.hideLoading((FtpActivity) this.target);
                String replyText = operationResult.message;
                if (replyText == null || replyText.isEmpty()) {
                    return;
                }
                toast = Toast.makeText(com.meltanor.xfilea.FtpActivity.getActivityContext((FtpActivity) this.target), operationResult.message, Toast.LENGTH_SHORT);
                toast.show();
                // The dialog is built on the list view's context rather than on
                // getActivityContext, as are the failure dialogs further down.
                DialogBuilder alertDialogBuilder2 = new DialogBuilder(com.meltanor.xfilea.FtpActivity.getListView((FtpActivity) this.target).getContext());
                alertDialogBuilder2.setTitle(R.string.Dialog_Info);
                alertDialogBuilder2.setMessage(operationResult.message);
                alertDialogBuilder2.setPositiveButton(R.string.button_OK, null);
                alertDialogBuilder2.show();
                return;
            // Reports a failed FTP operation with the generic failure text followed by the
            // session's last reply text. The result's own message is not used.
            case 80016:
                com.meltanor.xfilea.FtpActivity.hideLoading((FtpActivity) this.target);
                Context activityContext2 = com.meltanor.xfilea.FtpActivity.getActivityContext((FtpActivity) this.target);
                StringBuilder sb2 = new StringBuilder();
                sb2.append(((FtpActivity) this.target).getResources().getString(R.string.txt_ftpnormalfail));
                sb2.append(((FtpActivity) this.target).session.getReplyText());
                toast = Toast.makeText(activityContext2, sb2.toString(), Toast.LENGTH_LONG);
                toast.show();
                return;
            // Status update that leaves the loading indicator alone. Code 100 sends the text to
            // the list info view, and any other code shows it as a long toast. Null or empty text
            // is dropped.
            case 80017:
                String statusText = operationResult.message;
                if (statusText == null || statusText.isEmpty()) {
                    return;
                }
                if (operationResult.code != 100) {
                    toast = Toast.makeText(com.meltanor.xfilea.FtpActivity.getActivityContext((FtpActivity) this.target), operationResult.message, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                com.meltanor.xfilea.FtpActivity.getListInfoView((FtpActivity) this.target).setText(operationResult.message);
                return;
            // Opens the selected entry's link. The selection must lie in 1..size-1 and the link
            // must be non-empty; index 0 and out-of-range indexes return silently. fileType 1 and
            // 2 go to a player, 3 goes to an image viewer, and other types are ignored.
            case 80018:
                com.meltanor.xfilea.FtpActivity.hideLoading((FtpActivity) this.target);
                if (FtpActivity.getSelectedIndex((FtpActivity) this.target) > 0 && FtpActivity.getSelectedIndex((FtpActivity) this.target) < FtpActivity.getWorkList((FtpActivity) this.target).size()) {
                    String mediaLink = operationResult.message;
                    if (mediaLink == null || mediaLink.isEmpty()) {
                        return;
                    }
                    int mediaType = ((FileEntry) FtpActivity.getWorkList((FtpActivity) this.target).get(FtpActivity.getSelectedIndex((FtpActivity) this.target))).fileType;
                    String mediaName = ((FileEntry) FtpActivity.getWorkList((FtpActivity) this.target).get(FtpActivity.getSelectedIndex((FtpActivity) this.target))).name;
                    if (mediaType == 2 || mediaType == 1 || mediaType == 3) {
                        // Images: with HTTPS an external viewer is launched, and without it the
                        // in-app ImageShowActivity is used.
                        if (mediaType == 3) {
                            if (((FtpActivity) this.target).session.isUseHttps()) {
                                com.meltanor.xfilea.FtpActivity.setFocusIndex((FtpActivity) this.target, com.meltanor.xfilea.FtpActivity.getSelectedIndex((FtpActivity) this.target));
                                Uri imageUri;
                                // On API 29 and below with an IPv6 host, the URL is rebuilt rather
                                // than parsed. Because this block sits inside the HTTPS test, the
                                // scheme chosen here is always https.
                                if (Build.VERSION.SDK_INT <= 29 && com.meltanor.xfilea.FtpActivity.isIpv6Host((FtpActivity) this.target)) {
                                    // Rebuild the URL around the bracketed IPv6 address, keeping only the path segments
                                    Uri.Builder imageUriBuilder = new Uri.Builder();
                                    String[] imageParts = operationResult.message.trim().split("/");
                                    imageUriBuilder.scheme(!((FtpActivity) this.target).session.isUseHttps() ? "http" : "https").encodedAuthority("[" + com.meltanor.xfilea.FtpActivity.getIpv6Host((FtpActivity) this.target) + "]:" + String.valueOf(((FtpActivity) this.target).session.getHttpPort()));
                                    for (int index = 3; index < imageParts.length; index++) {
                                        imageUriBuilder.appendEncodedPath(imageParts[index]);
                                    }
                                    try {
                                        imageUri = imageUriBuilder.build();
                                    } catch (UnsupportedOperationException imageBuildError) {
                                        imageBuildError.printStackTrace();
                                        return;
                                    }
                                } else {
                                    try {
                                        // Uri.parse does not validate its input, so a malformed
                                        // link is not rejected here and only fails when the viewer
                                        // tries to open it.
                                        imageUri = Uri.parse(operationResult.message);
                                    } catch (NullPointerException imageParseError) {
                                        imageParseError.printStackTrace();
                                        return;
                                    }
                                }
                                Intent imageIntent = new Intent(Intent.ACTION_VIEW);
                                imageIntent.setDataAndType(imageUri, "image/*");
                                imageIntent.putExtra("title", mediaName);
                                // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION. The title extra passes
                                // the entry name to the receiving app.
                                imageIntent.addFlags(1);
                                try {
                                    ((FtpActivity) this.target).lastActionTime = System.currentTimeMillis();
                                    // The image viewer always goes through the media launcher,
                                    // whatever loopMode holds. The players below choose between
                                    // launcher and startActivity by loopMode.
                                    com.meltanor.xfilea.FtpActivity.getMediaLauncher((FtpActivity) this.target).launch(imageIntent);
                                    return;
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                    DialogBuilder alertDialogBuilder12 = new DialogBuilder(com.meltanor.xfilea.FtpActivity.getListView((FtpActivity) this.target).getContext());
                                    alertDialogBuilder12.setTitle(R.string.Dialog_Fail);
                                    alertDialogBuilder12.setMessage(R.string.txt_activitynotfound);
                                    alertDialogBuilder12.setPositiveButton(R.string.button_OK, null);
                                    alertDialogBuilder12.show();
                                    return;
                                }
                            }
                            // Non-HTTPS images open in-app. The selection becomes the focus index,
                            // so the list can return to this entry.
                            FtpActivity.getListInfoView((FtpActivity) this.target).setText(mediaName);
                            com.meltanor.xfilea.FtpActivity.setFocusIndex((FtpActivity) this.target, com.meltanor.xfilea.FtpActivity.getSelectedIndex((FtpActivity) this.target));
                            Intent intent7 = new Intent((FtpActivity) this.target, ImageShowActivity.class);
                            intent7.putExtra("image_url", operationResult.message);
                            ((FtpActivity) this.target).loopMode = 3;
                            com.meltanor.xfilea.FtpActivity.appLauncherOf((FtpActivity) this.target).launch(intent7);
                            return;
                        }
                        // Video (1) and audio (2) record the selection as the focus index and show
                        // the entry name before the URI is built.
                        com.meltanor.xfilea.FtpActivity.setFocusIndex((FtpActivity) this.target, com.meltanor.xfilea.FtpActivity.getSelectedIndex((FtpActivity) this.target));
                        FtpActivity.getListInfoView((FtpActivity) this.target).setText(mediaName);
                        Uri mediaUri;
                        if (Build.VERSION.SDK_INT <= 29 && com.meltanor.xfilea.FtpActivity.isIpv6Host((FtpActivity) this.target)) {
                            // Rebuild the URL around the bracketed IPv6 address, keeping only the path segments
                            Uri.Builder mediaUriBuilder = new Uri.Builder();
                            String[] mediaParts = operationResult.message.trim().split("/");
                            mediaUriBuilder.scheme(!((FtpActivity) this.target).session.isUseHttps() ? "http" : "https").encodedAuthority("[" + com.meltanor.xfilea.FtpActivity.getIpv6Host((FtpActivity) this.target) + "]:" + String.valueOf(((FtpActivity) this.target).session.getHttpPort()));
                            for (int index = 3; index < mediaParts.length; index++) {
                                mediaUriBuilder.appendEncodedPath(mediaParts[index]);
                            }
                            try {
                                mediaUri = mediaUriBuilder.build();
                            } catch (UnsupportedOperationException mediaBuildError) {
                                mediaBuildError.printStackTrace();
                                return;
                            }
                        } else {
                            try {
                                mediaUri = Uri.parse(operationResult.message);
                            } catch (NullPointerException mediaParseError) {
                                mediaParseError.printStackTrace();
                                return;
                            }
                        }
                        // defaultPlayer selects the target. Values 1 and 2 each pin a fixed
                        // external package. Value 5 uses the configured outside player, or the
                        // in-app VideoPlayActivity when none is set. Any other value sends an
                        // unrestricted ACTION_VIEW, so the system picks the app.
                        int defaultPlayer = com.meltanor.xfilea.FtpActivity.defaultPlayerOf((FtpActivity) this.target);
                        if (defaultPlayer != 1) {
                            if (defaultPlayer != 2) {
                                if (defaultPlayer != 5) {
                                    Intent intent8 = new Intent(Intent.ACTION_VIEW);
                                    if (mediaType == 1) {
                                        intent8.setDataAndType(mediaUri, "video/*");
                                    } else {
                                        intent8.setDataAndType(mediaUri, "audio/*");
                                    }
                                    intent8.putExtra("title", mediaName);
                                    intent8.addFlags(1);
                                    try {
                                        ((FtpActivity) this.target).lastActionTime = System.currentTimeMillis();
                                        // With a non-zero loopMode the player goes through
                                        // getMediaLauncher. Otherwise it is started as a plain
                                        // activity.
                                        if (((FtpActivity) this.target).loopMode != 0) {
                                            com.meltanor.xfilea.FtpActivity.getMediaLauncher((FtpActivity) this.target).launch(intent8);
                                            return;
                                        }
                                        ((FtpActivity) this.target).startActivity(intent8);
                                        return;
                                    } catch (ActivityNotFoundException e) {
                                        ((FtpActivity) this.target).loopMode = 0;
                                        // loopMode was cleared just before this, so no 82001
                                        // auto-advance follows a failed launch. The failure dialog
                                        // is then shown on the list view's context.
                                        e.printStackTrace();
                                        DialogBuilder alertDialogBuilder3 = new DialogBuilder(com.meltanor.xfilea.FtpActivity.getListView((FtpActivity) this.target).getContext());
                                        alertDialogBuilder3.setTitle(R.string.Dialog_Fail);
                                        alertDialogBuilder3.setMessage(R.string.txt_activitynotfound);
                                        alertDialogBuilder3.setPositiveButton(R.string.button_OK, null);
                                        alertDialogBuilder3.show();
                                        return;
                                    }
                                } else if (com.meltanor.xfilea.FtpActivity.getOutsidePlayer((FtpActivity) this.target) == null || com.meltanor.xfilea.FtpActivity.getOutsidePlayer((FtpActivity) this.target).isEmpty()) {
                                    Intent intent9 = new Intent((FtpActivity) this.target, VideoPlayActivity.class);
                                    intent9.putExtra("video_url", operationResult.message.trim());
                                    try {
                                        ((FtpActivity) this.target).lastActionTime = System.currentTimeMillis();
                                        com.meltanor.xfilea.FtpActivity.getMediaLauncher((FtpActivity) this.target).launch(intent9);
                                        return;
                                    } catch (ActivityNotFoundException e2) {
                                        ((FtpActivity) this.target).loopMode = 0;
                                        // A failure here only clears loopMode and logs; unlike the
                                        // other player paths, no dialog is shown.
                                        e2.printStackTrace();
                                        return;
                                    }
                                } else {
                                    // A configured package restricts the view intent to that app.
                                    // If that app is missing, the launch throws
                                    // ActivityNotFoundException, which is handled below.
                                    Intent intent10 = new Intent(Intent.ACTION_VIEW);
                                    if (mediaType == 1) {
                                        intent10.setDataAndType(mediaUri, "video/*");
                                    } else {
                                        intent10.setDataAndType(mediaUri, "audio/*");
                                    }
                                    intent10.putExtra("title", mediaName);
                                    intent10.setPackage(com.meltanor.xfilea.FtpActivity.getOutsidePlayer((FtpActivity) this.target));
                                    try {
                                        ((FtpActivity) this.target).lastActionTime = System.currentTimeMillis();
                                        if (((FtpActivity) this.target).loopMode != 0) {
                                            com.meltanor.xfilea.FtpActivity.getMediaLauncher((FtpActivity) this.target).launch(intent10);
                                            return;
                                        }
                                        ((FtpActivity) this.target).startActivity(intent10);
                                        return;
                                    } catch (ActivityNotFoundException e3) {
                                        ((FtpActivity) this.target).loopMode = 0;
                                        e3.printStackTrace();
                                        DialogBuilder alertDialogBuilder5 = new DialogBuilder(com.meltanor.xfilea.FtpActivity.getListView((FtpActivity) this.target).getContext());
                                        alertDialogBuilder5.setTitle(R.string.Dialog_Fail);
                                        alertDialogBuilder5.setMessage(R.string.txt_activitynotfound);
                                        alertDialogBuilder5.setPositiveButton(R.string.button_OK, null);
                                        alertDialogBuilder5.show();
                                        return;
                                    }
                                }
                            } else {
                                // defaultPlayer 2 builds the same intent as the generic path but
                                // pins it to a fixed package.
                                Intent intent11 = new Intent(Intent.ACTION_VIEW);
                                if (mediaType == 1) {
                                    intent11.setDataAndType(mediaUri, "video/*");
                                } else {
                                    intent11.setDataAndType(mediaUri, "audio/*");
                                }
                                intent11.putExtra("title", mediaName);
                                intent11.setPackage("is.xyz.mpv");
                                try {
                                    ((FtpActivity) this.target).lastActionTime = System.currentTimeMillis();
                                    if (((FtpActivity) this.target).loopMode != 0) {
                                        com.meltanor.xfilea.FtpActivity.getMediaLauncher((FtpActivity) this.target).launch(intent11);
                                        return;
                                    }
                                    ((FtpActivity) this.target).startActivity(intent11);
                                    return;
                                } catch (ActivityNotFoundException e4) {
                                    ((FtpActivity) this.target).loopMode = 0;
                                    e4.printStackTrace();
                                    DialogBuilder alertDialogBuilder6 = new DialogBuilder(com.meltanor.xfilea.FtpActivity.getListView((FtpActivity) this.target).getContext());
                                    alertDialogBuilder6.setTitle(R.string.Dialog_Fail);
                                    alertDialogBuilder6.setMessage(R.string.txt_activitynotfound);
                                    alertDialogBuilder6.setPositiveButton(R.string.button_OK, null);
                                    alertDialogBuilder6.show();
                                    return;
                                }
                            }
                        } else {
                            // defaultPlayer 1 uses setDataAndTypeAndNormalize, which lower-cases
                            // the URI scheme and the MIME type, and pins the intent to a different
                            // fixed package.
                            Intent intent12 = new Intent(Intent.ACTION_VIEW);
                            if (mediaType == 1) {
                                intent12.setDataAndTypeAndNormalize(mediaUri, "video/*");
                            } else {
                                intent12.setDataAndTypeAndNormalize(mediaUri, "audio/*");
                            }
                            intent12.putExtra("title", mediaName);
                            intent12.setPackage("org.videolan.vlc");
                            try {
                                ((FtpActivity) this.target).lastActionTime = System.currentTimeMillis();
                                if (((FtpActivity) this.target).loopMode != 0) {
                                    com.meltanor.xfilea.FtpActivity.getMediaLauncher((FtpActivity) this.target).launch(intent12);
                                    return;
                                }
                                ((FtpActivity) this.target).startActivity(intent12);
                                return;
                            } catch (ActivityNotFoundException e5) {
                                ((FtpActivity) this.target).loopMode = 0;
                                e5.printStackTrace();
                                DialogBuilder alertDialogBuilder7 = new DialogBuilder(com.meltanor.xfilea.FtpActivity.getListView((FtpActivity) this.target).getContext());
                                alertDialogBuilder7.setTitle(R.string.Dialog_Fail);
                                alertDialogBuilder7.setMessage(R.string.txt_activitynotfound);
                                alertDialogBuilder7.setPositiveButton(R.string.button_OK, null);
                                alertDialogBuilder7.show();
                                return;
                            }
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            // Only hides the loading indicator.
            case 80019:
                com.meltanor.xfilea.FtpActivity.hideLoading((FtpActivity) this.target);
                return;
            // Opens a PDF (fileType 4) or an image (fileType 3) for a selection in 1..size-1 with
            // a single view intent. The IPv6 rebuild here applies only below API 28, a narrower
            // range than for media, and loopMode and lastActionTime are not touched.
            case 80020:
                com.meltanor.xfilea.FtpActivity.hideLoading((FtpActivity) this.target);
                if (FtpActivity.getSelectedIndex((FtpActivity) this.target) > 0 && FtpActivity.getSelectedIndex((FtpActivity) this.target) < FtpActivity.getWorkList((FtpActivity) this.target).size()) {
                    String documentLink = operationResult.message;
                    if (documentLink == null || documentLink.isEmpty()) {
                        return;
                    }
                    int documentType = ((FileEntry) FtpActivity.getWorkList((FtpActivity) this.target).get(FtpActivity.getSelectedIndex((FtpActivity) this.target))).fileType;
                    if (documentType == 4 || documentType == 3) {
                        Uri documentUri;
                        if (Build.VERSION.SDK_INT < 28 && com.meltanor.xfilea.FtpActivity.isIpv6Host((FtpActivity) this.target)) {
                            // Rebuild the URL around the bracketed IPv6 address
                            Uri.Builder documentUriBuilder = new Uri.Builder();
                            String[] documentParts = operationResult.message.trim().split("/");
                            documentUriBuilder.scheme(!((FtpActivity) this.target).session.isUseHttps() ? "http" : "https").encodedAuthority("[" + com.meltanor.xfilea.FtpActivity.getIpv6Host((FtpActivity) this.target) + "]:" + String.valueOf(((FtpActivity) this.target).session.getHttpPort()));
                            for (int index = 3; index < documentParts.length; index++) {
                                documentUriBuilder.appendEncodedPath(documentParts[index]);
                            }
                            try {
                                documentUri = documentUriBuilder.build();
                            } catch (UnsupportedOperationException documentBuildError) {
                                documentBuildError.printStackTrace();
                                return;
                            }
                        } else {
                            try {
                                documentUri = Uri.parse(operationResult.message);
                            } catch (NullPointerException documentParseError) {
                                documentParseError.printStackTrace();
                                return;
                            }
                        }
                        Intent intent13 = new Intent(Intent.ACTION_VIEW);
                        intent13.addFlags(1);
                        if (documentType == 4) {
                            intent13.setDataAndType(documentUri, "application/pdf");
                        } else {
                            intent13.setDataAndType(documentUri, "image/*");
                        }
                        try {
                            ((FtpActivity) this.target).startActivity(intent13);
                            return;
                        } catch (ActivityNotFoundException e6) {
                            e6.printStackTrace();
                            DialogBuilder alertDialogBuilder8 = new DialogBuilder(com.meltanor.xfilea.FtpActivity.getListView((FtpActivity) this.target).getContext());
                            alertDialogBuilder8.setTitle(R.string.Dialog_Fail);
                            alertDialogBuilder8.setMessage(R.string.txt_activitynotfound);
                            alertDialogBuilder8.setPositiveButton(R.string.button_OK, null);
                            alertDialogBuilder8.show();
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            // Opens any non-directory entry through a chooser. The view intent carries only data
            // and no MIME type, and the chooser title is the link itself.
            case 80021:
                com.meltanor.xfilea.FtpActivity.hideLoading((FtpActivity) this.target);
                if (FtpActivity.getSelectedIndex((FtpActivity) this.target) > 0 && FtpActivity.getSelectedIndex((FtpActivity) this.target) < FtpActivity.getWorkList((FtpActivity) this.target).size()) {
                    String openLink = operationResult.message;
                    if (openLink == null || openLink.isEmpty()) {
                        return;
                    }
                    String openName = ((FileEntry) FtpActivity.getWorkList((FtpActivity) this.target).get(FtpActivity.getSelectedIndex((FtpActivity) this.target))).name;
                    if (!((FileEntry) FtpActivity.getWorkList((FtpActivity) this.target).get(FtpActivity.getSelectedIndex((FtpActivity) this.target))).isDirectory) {
                        FtpActivity.getListInfoView((FtpActivity) this.target).setText(openName);
                        Uri openUri;
                        if (Build.VERSION.SDK_INT < 28 && com.meltanor.xfilea.FtpActivity.isIpv6Host((FtpActivity) this.target)) {
                            // Rebuild the URL around the bracketed IPv6 address
                            Uri.Builder openUriBuilder = new Uri.Builder();
                            String[] openParts = operationResult.message.trim().split("/");
                            openUriBuilder.scheme(!((FtpActivity) this.target).session.isUseHttps() ? "http" : "https").encodedAuthority("[" + com.meltanor.xfilea.FtpActivity.getIpv6Host((FtpActivity) this.target) + "]:" + String.valueOf(((FtpActivity) this.target).session.getHttpPort()));
                            for (int index = 3; index < openParts.length; index++) {
                                openUriBuilder.appendEncodedPath(openParts[index]);
                            }
                            try {
                                openUri = openUriBuilder.build();
                            } catch (UnsupportedOperationException openBuildError) {
                                openBuildError.printStackTrace();
                                return;
                            }
                        } else {
                            try {
                                openUri = Uri.parse(operationResult.message);
                            } catch (NullPointerException openParseError) {
                                openParseError.printStackTrace();
                                return;
                            }
                        }
                        Intent intent14 = new Intent(Intent.ACTION_VIEW);
                        intent14.addFlags(1);
                        intent14.setData(openUri);
                        Intent createChooser = Intent.createChooser(intent14, operationResult.message);
                        createChooser.addFlags(1);
                        // resolveActivity is checked on the inner intent, not on the chooser. The
                        // chooser is therefore shown only when some app can handle the bare URI;
                        // otherwise the choosernotfound dialog appears.
                        if (intent14.resolveActivity(((FtpActivity) this.target).getPackageManager()) != null) {
                            try {
                                ((FtpActivity) this.target).startActivity(createChooser);
                                return;
                            } catch (ActivityNotFoundException e7) {
                                e7.printStackTrace();
                                DialogBuilder alertDialogBuilder9 = new DialogBuilder(com.meltanor.xfilea.FtpActivity.getListView((FtpActivity) this.target).getContext());
                                alertDialogBuilder9.setTitle(R.string.Dialog_Fail);
                                alertDialogBuilder9.setMessage(R.string.txt_activitynotfound);
                                alertDialogBuilder9.setPositiveButton(R.string.button_OK, null);
                                alertDialogBuilder9.show();
                                return;
                            }
                        } else {
                            DialogBuilder alertDialogBuilder10 = new DialogBuilder(com.meltanor.xfilea.FtpActivity.getListView((FtpActivity) this.target).getContext());
                            alertDialogBuilder10.setTitle(R.string.Dialog_Fail);
                            alertDialogBuilder10.setMessage(R.string.txt_choosernotfound);
                            alertDialogBuilder10.setPositiveButton(R.string.button_OK, null);
                            alertDialogBuilder10.show();
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            // Backup finished: builds "Backup done:" + message + " : " + detail, skipping empty
            // parts, then returns to the root. Because the prefix is always appended, the length
            // test always passes. Example: message "docs" and detail "3 files" give "Backup
            // done:docs : 3 files".
            case 80028:
                com.meltanor.xfilea.FtpActivity.hideLoading((FtpActivity) this.target);
                StringBuilder sb3 = new StringBuilder();
                sb3.append("Backup done:");
                String str17 = operationResult.message;
                if (str17 != null && !str17.isEmpty()) {
                    sb3.append(operationResult.message);
                    sb3.append(" : ");
                }
                String str18 = operationResult.detail;
                if (str18 != null && !str18.isEmpty()) {
                    sb3.append(operationResult.detail);
                }
                if (sb3.length() > 0) {
                    com.meltanor.xfilea.FtpActivity.getListInfoView((FtpActivity) this.target).setText(sb3.toString());
                }
                com.meltanor.xfilea.FtpActivity.gotoRoot((FtpActivity) this.target);
                return;
            // Failure counterpart of 80028 with the prefix "Backup failed:", also ending at the
            // root. Message "x" with an empty detail gives "Backup failed:x : ".
            case 80029:
                com.meltanor.xfilea.FtpActivity.hideLoading((FtpActivity) this.target);
                StringBuilder sb4 = new StringBuilder();
                sb4.append("Backup failed:");
                String str19 = operationResult.message;
                if (str19 != null && !str19.isEmpty()) {
                    sb4.append(operationResult.message);
                    sb4.append(" : ");
                }
                String str20 = operationResult.detail;
                if (str20 != null && !str20.isEmpty()) {
                    sb4.append(operationResult.detail);
                }
                if (sb4.length() > 0) {
                    com.meltanor.xfilea.FtpActivity.getListInfoView((FtpActivity) this.target).setText(sb4.toString());
                }
                com.meltanor.xfilea.FtpActivity.gotoRoot((FtpActivity) this.target);
                return;
            // Upload done (80030) or failed (80031) uses the same text format as the backup cases.
            // The list is refreshed on both paths, and the text is always set because the prefix
            // is non-empty.
            case 80030:
            case 80031:
                com.meltanor.xfilea.FtpActivity.hideLoading((FtpActivity) this.target);
                StringBuilder sb5 = new StringBuilder();
                int i4 = message.what;
                if (i4 == 80031) {
                    sb5.append("Upload fail:");
                } else {
                    sb5.append("Upload done:");
                }
                String str21 = operationResult.message;
                if (str21 != null && !str21.isEmpty()) {
                    sb5.append(operationResult.message);
                    sb5.append(" : ");
                }
                String str22 = operationResult.detail;
                if (str22 != null && !str22.isEmpty()) {
                    sb5.append(operationResult.detail);
                }
                if (sb5.length() > 0) {
                    com.meltanor.xfilea.FtpActivity.getListInfoView((FtpActivity) this.target).setText(sb5.toString());
                    com.meltanor.xfilea.FtpActivity.refreshListFor((FtpActivity) this.target);
                    return;
                }
                com.meltanor.xfilea.FtpActivity.refreshListFor((FtpActivity) this.target);
                return;
            // Download done (80032) or failed (80033) shows the same format but, unlike uploads,
            // does not refresh the list.
            case 80032:
            case 80033:
                com.meltanor.xfilea.FtpActivity.hideLoading((FtpActivity) this.target);
                StringBuilder sb6 = new StringBuilder();
                int i5 = message.what;
                if (i5 == 80033) {
                    sb6.append("Download fail:");
                } else {
                    sb6.append("Download done:");
                }
                String str23 = operationResult.message;
                if (str23 != null && !str23.isEmpty()) {
                    sb6.append(operationResult.message);
                    sb6.append(" : ");
                }
                String str24 = operationResult.detail;
                if (str24 != null && !str24.isEmpty()) {
                    sb6.append(operationResult.detail);
                }
                if (sb6.length() > 0) {
                    com.meltanor.xfilea.FtpActivity.getListInfoView((FtpActivity) this.target).setText(sb6.toString());
                    return;
                }
                return;
            // Copy-link result, acted on only when the message is longer than 16 characters. The
            // first 4 characters of the trimmed message are dropped, and the rest is trimmed again
            // and appended to savedTextOf. Example: "XXXX /pub/file.bin" (18 characters) yields
            // the saved text followed by "/pub/file.bin".
            case 80034:
                com.meltanor.xfilea.FtpActivity.hideLoading((FtpActivity) this.target);
                String str25 = operationResult.message;
                if (str25 != null && str25.length() > 16) {
                    // The selected index is read here without a range test, so it must already
                    // point inside the work list.
                    FtpActivity.getListInfoView((FtpActivity) this.target).setText(((FileEntry) FtpActivity.getWorkList((FtpActivity) this.target).get(FtpActivity.getSelectedIndex((FtpActivity) this.target))).name);
                    String fileUrl;
                    try {
                        fileUrl = FtpActivity.savedTextOf((FtpActivity) this.target) + operationResult.message.trim().substring(4).trim();
                    } catch (IndexOutOfBoundsException e8) {
                        e8.printStackTrace();
                        return;
                    }
                    ClipboardManager clipboardManager = (ClipboardManager) ((FtpActivity) this.target).getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clip label is the entry name. When the clipboard service is missing, the
                    // copy is skipped but the QR code is still attempted.
                    if (clipboardManager != null && !fileUrl.isEmpty()) {
                        clipboardManager.setPrimaryClip(ClipData.newPlainText(((FileEntry) FtpActivity.getWorkList((FtpActivity) this.target).get(FtpActivity.getSelectedIndex((FtpActivity) this.target))).name, fileUrl));
                    }
                    // A false return from showQrCode is reported with the "Make bitmap failed!"
                    // toast.
                    if (FtpActivity.showQrCode((FtpActivity) this.target, fileUrl)) {
                        return;
                    }
                    toast = Toast.makeText(com.meltanor.xfilea.FtpActivity.getActivityContext((FtpActivity) this.target), "Make bitmap failed!", Toast.LENGTH_LONG);
                    toast.show();
                    return;
                } else {
                    return;
                }
            // Search result: code is the found index and must lie in 1..size-1; 0 or any
            // out-of-range value reports the local search failure. On success the list scrolls
            // there, a toast shows "index : name" (for example "7 : notes.txt"), and the info view
            // shows extra, or the index when extra is empty.
            case 80035:
                com.meltanor.xfilea.FtpActivity.hideLoading((FtpActivity) this.target);
                int foundIndex = operationResult.code;
                if (foundIndex > 0 && foundIndex < FtpActivity.getWorkList((FtpActivity) this.target).size()) {
                    com.meltanor.xfilea.FtpActivity.getListView((FtpActivity) this.target).setSelection(operationResult.code);
                    Context activityContext3 = com.meltanor.xfilea.FtpActivity.getActivityContext((FtpActivity) this.target);
                    StringBuilder sb7 = new StringBuilder();
                    sb7.append(operationResult.code);
                    sb7.append(" : ");
                    sb7.append(((FileEntry) FtpActivity.getWorkList((FtpActivity) this.target).get(operationResult.code)).name);
                    Toast.makeText(activityContext3, sb7.toString(), Toast.LENGTH_LONG).show();
                    String str27 = operationResult.extra;
                    if (str27 != null && !str27.isEmpty()) {
                        com.meltanor.xfilea.FtpActivity.getListInfoView((FtpActivity) this.target).setText(operationResult.extra);
                        return;
                    } else {
                        com.meltanor.xfilea.FtpActivity.getListInfoView((FtpActivity) this.target).setText(String.valueOf(operationResult.code));
                        return;
                    }
                } else {
                    Toast.makeText(com.meltanor.xfilea.FtpActivity.getActivityContext((FtpActivity) this.target), ((FtpActivity) this.target).getResources().getString(R.string.txt_localsearchfail), Toast.LENGTH_LONG).show();
                    return;
                }
            // Jumps to the directory given in detail and passes extra on to startChangeDir. An
            // empty or null detail shows the no-status toast instead. No loading indicator is
            // hidden.
            case 80036:
                String str28 = operationResult.detail;
                if (str28 != null && !str28.isEmpty()) {
                    com.meltanor.xfilea.FtpActivity.startChangeDir((FtpActivity) this.target, operationResult.detail, operationResult.extra);
                    return;
                } else {
                    Toast.makeText(com.meltanor.xfilea.FtpActivity.getActivityContext((FtpActivity) this.target), ((FtpActivity) this.target).getResources().getString(R.string.txt_nostatusfound), Toast.LENGTH_LONG).show();
                    return;
                }
            // Backup list ready, ignored while a cancel is pending or the activity is busy. The
            // entries must be non-null, storage access must be granted and the converted list must
            // be non-empty. Only then are the session counters reset and the upload started, so
            // the counters stay untouched when nothing is sent.
            case 82000:
                if (((FtpActivity) this.target).cancelRequested || ((FtpActivity) this.target).busy) {
                    return;
                }
                // Unchecked cast: entries is assumed to hold FileEntry items.
                ArrayList<FileEntry> entries = (ArrayList<FileEntry>) operationResult.entries;
                if (entries != null && com.meltanor.xfilea.FtpActivity.hasStorageAccess((FtpActivity) this.target)) {
                    ArrayList fileList = com.meltanor.xfilea.FtpActivity.toFileEntries(entries);
                    if (fileList != null && !fileList.isEmpty()) {
                        ((FtpActivity) this.target).session.resetCounters();
                        com.meltanor.xfilea.FtpActivity.startBackupUpload((FtpActivity) this.target, fileList);
                        return;
                    }
                    return;
                }
                return;
            // Media auto-advance. A pending cancel returns and keeps loopMode. If the activity is
            // busy, or loopMode is 1 or 2 but code is outside 1..size-1, loopMode is cleared to 0
            // and the sequence ends. Example: size 10, loopMode 1, code 4 plays item 4, while code
            // 10 clears loopMode.
            case 82001:
                if (((FtpActivity) this.target).cancelRequested) {
                    return;
                }
                if (!((FtpActivity) this.target).busy) {
                    int loopMode = ((FtpActivity) this.target).loopMode;
                    // Auto-advance runs only in loopMode 1 or 2. Outside that range it
                    // returns without touching the state.
                    if (loopMode <= 0 || loopMode > 2) {
                        return;
                    }
                    if (operationResult.code > 0 && operationResult.code < FtpActivity.getWorkList((FtpActivity) this.target).size()) {
                        com.meltanor.xfilea.FtpActivity.playItem((FtpActivity) this.target, operationResult.code);
                        return;
                    }
                }
                ((FtpActivity) this.target).loopMode = 0;
                return;
            case 82002:
                // Only the image sequence (loopMode 3, set before ImageShowActivity is
                // started) advances here. An out-of-range index leaves the state unchanged.
                if (((FtpActivity) this.target).cancelRequested || ((FtpActivity) this.target).busy || ((FtpActivity) this.target).loopMode != 3) {
                    return;
                }
                if (operationResult.code > 0 && operationResult.code < FtpActivity.getWorkList((FtpActivity) this.target).size()) {
                    com.meltanor.xfilea.FtpActivity.playItem((FtpActivity) this.target, operationResult.code);
                    return;
                }
                return;
            // Asks for a key in an input dialog made non-cancelable. OK hands this handler, id 0
            // and the EditText to DialogClickListener; Cancel has no listener and only closes.
            case 82005:
                EditText editText = new EditText(com.meltanor.xfilea.FtpActivity.getActivityContext((FtpActivity) this.target));
                DialogBuilder alertDialogBuilder11 = new DialogBuilder(com.meltanor.xfilea.FtpActivity.getActivityContext((FtpActivity) this.target));
                alertDialogBuilder11.setTitle(((FtpActivity) this.target).getResources().getString(R.string.txt_inputkey));
                alertDialogBuilder11.setNotCancelable();
                alertDialogBuilder11.setView(editText);
                alertDialogBuilder11.setPositiveButton(R.string.button_OK, new DialogClickListener(this, 0, editText));
                alertDialogBuilder11.setNegativeButton(R.string.button_Cancel, null);
                alertDialogBuilder11.show();
                return;
            // Any other what value is reported by a warning toast. It is not thrown, unlike an
            // unknown gesture message.
            default:
                StringBuilder sb8 = new StringBuilder();
                sb8.append(((FtpActivity) this.target).getResources().getString(R.string.txt_commonwarning));
                sb8.append("Unknown message found");
                toast = Toast.makeText(com.meltanor.xfilea.FtpActivity.getActivityContext((FtpActivity) this.target), sb8.toString(), Toast.LENGTH_LONG);
                toast.show();
                return;
        }
    }

    /**
     * Dispatches on the type fixed at construction. Each branch casts target to the class its
     * constructor stored.
     */
    @Override 
    public final void handleMessage(Message message) {
        switch (this.type) {
            // Dialog messages: the standard button ids (-1, -2, -3) forward to the OnClickListener
            // held in obj, with the dialog taken from the weak reference. A what of 1 dismisses
            // the DialogInterface held in obj, and anything else is ignored.
            case 0: {
                int what = message.what;
                if (what != DialogInterface.BUTTON_POSITIVE) {
                    if (what != DialogInterface.BUTTON_NEGATIVE) {
                        if (what != DialogInterface.BUTTON_NEUTRAL) {
                            if (what == 1) {
                                ((DialogInterface) message.obj).dismiss();
                                return;
                            }
                            return;
                        }
                    }
                }
                ((DialogInterface.OnClickListener) message.obj).onClick((DialogInterface) ((WeakReference) this.target).get(), message.what);
                return;
            }
            // Gesture timers: SHOW_PRESS reports the press, LONG_PRESS starts a long press, and
            // TAP confirms a single tap. Any other what throws RuntimeException.
            case 1: {
                int what = message.what;
                if (what != GestureTracker.SHOW_PRESS) {
                    if (what != GestureTracker.LONG_PRESS) {
                        if (what == GestureTracker.TAP) {
                            GestureTracker gestureTracker = (GestureTracker) this.target;
                            // Without a double-tap listener no single-tap confirmation is needed,
                            // and the message is dropped.
                            if (gestureTracker.doubleTapListener != null) {
                                // While the finger is still down, the confirmation is not sent;
                                // deferConfirmSingleTap records it as pending instead.
                                if (!gestureTracker.stillDown) {
                                    gestureTracker.doubleTapListener.onSingleTapConfirmed(gestureTracker.currentDownEvent);
                                    return;
                                } else {
                                    gestureTracker.deferConfirmSingleTap = true;
                                    return;
                                }
                            }
                            return;
                        }
                        throw new RuntimeException("Unknown message " + message);
                    }
                    GestureTracker gestureTracker2 = (GestureTracker) this.target;
                    // Removes any queued TAP and clears a deferred confirmation, so this press is
                    // not also confirmed as a single tap by these messages. inLongPress is set
                    // before the listener runs.
                    gestureTracker2.handler.removeMessages(GestureTracker.TAP);
                    gestureTracker2.deferConfirmSingleTap = false;
                    gestureTracker2.inLongPress = true;
                    gestureTracker2.listener.onLongPress(gestureTracker2.currentDownEvent);
                    return;
                }
                GestureTracker gestureTracker3 = (GestureTracker) this.target;
                // SHOW_PRESS passes the stored down event to onShowPress without changing any
                // tracker state.
                gestureTracker3.listener.onShowPress(gestureTracker3.currentDownEvent);
                return;
            }
            case 2:
                handleFtpMessage(message);
                return;
            // Image viewer messages: target must be an ImageShowActivity.
            default:
                super.handleMessage(message);
                switch (message.what) {
                    // A what of -1 finishes the viewer with RESULT_CANCELED (0) and Return_result
                    // 0.
                    case -1:
                        Intent intent = new Intent();
                        ((ImageShowActivity) this.target).setResult(0, intent);
                        intent.putExtra("Return_result", 0);
                        ((ImageShowActivity) this.target).finish();
                        return;
                    // A what of 1 displays a non-null Bitmap from obj. The close, next and
                    // previous buttons are enabled either way, even when no bitmap arrived.
                    case 1:
                        if (message.obj != null) {
                            ((ImageShowActivity) this.target).imageView.setImageBitmap((Bitmap) message.obj);
                        }
                        ((ImageShowActivity) this.target).closeButton.setEnabled(true);
                        ((ImageShowActivity) this.target).nextButton.setEnabled(true);
                        ((ImageShowActivity) this.target).prevButton.setEnabled(true);
                        return;
                    // Other codes are ignored.
                    default:
                        return;
                }
        }
    }
}
