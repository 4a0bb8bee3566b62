/*
 * Receives activity results and branches in handleResult on the mode fixed at construction,
 * reading and writing shared state on the FtpActivity: items, focusIndex, selectedPosition,
 * loopMode and busy. Mode 0 continues loop play by finding the next entry of fileType 1 or 2 after
 * focusIndex and posting message 82001 to uiHandler after a delay. Mode 1 moves to the next or
 * previous fileType 3 entry named by the "Return_result" extra and posts 82002 at once. Mode 2
 * ignores the result, and any other mode gathers returned URIs into local FileEntry items and asks
 * for confirmation before handing them to DialogClickListener.
 */
package app.ftp;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.messages.DialogBuilder;

import com.meltanor.xfilea.FtpActivity;
import com.meltanor.xfilea.R;

import java.util.ArrayList;

public final class ActivityResultHandler implements ActivityResultCallback {
    /**
     * Set once in the constructor; handleResult branches on it for every result.
     */
    public final int mode;
    public final FtpActivity activity;

    public ActivityResultHandler(FtpActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object o) {
        // Every mode casts to ActivityResult and defers to handleResult, so a result of any other
        // type throws ClassCastException here.
        switch ( mode) {
            case 0:
                handleResult((ActivityResult) o);
                break;
            case 1:
                handleResult((ActivityResult) o);
                break;
            case 2:
                handleResult((ActivityResult) o);
                break;
            default:
                handleResult((ActivityResult) o);

        }
    }
    public final void handleResult(ActivityResult result) {
        switch (mode) {

            case 0: {
                final int resultCode = result.getResultCode();
                // Counts as a failure when the code is neither OK nor CANCELED, or is CANCELED
                // while defaultPlayer is 5; with any other defaultPlayer a CANCELED result is
                // handled like OK. On failure only a cancel text is shown for loop modes 1 and 2,
                // then loopMode is reset below.
                if (resultCode != Activity.RESULT_OK && (resultCode != Activity.RESULT_CANCELED || this.activity.defaultPlayer == 5)) {
                    if (this.activity.loopMode == 1 || this.activity.loopMode == 2) {
                        this.activity.rightInfoText.setText(this.activity.getResources().getString(R.string.txt_cancelloopplay));
                    }
                }
                else {
                    // A result within 1000 ms of lastActionTime ends loop play with the error
                    // message. The early returns below leave loopMode unchanged; only falling
                    // through resets it.
                    if (System.currentTimeMillis() - this.activity.lastActionTime > 1000L) {
                        // Entry 0 is not a playable position here, so focusIndex 0 or below stops
                        // the search.
                        if (this.activity.focusIndex <= 0) {
                            return;
                        }
                        // When busy, the search is skipped and control falls through to the reset,
                        // ending loop play.
                        if (!this.activity.busy) {
                            if (this.activity.focusIndex >= this.activity.items.size()) {
                                return;
                            }
                            // obj is prepared before the loopMode check but only sent when a next
                            // entry is found.
                            final OperationResult obj = new OperationResult();
                            obj.success = true;
                            obj.level = 1;
                            // Only loop modes 1 and 2 continue; any other value returns here.
                            if (this.activity.loopMode <= 0 || this.activity.loopMode > 2) {
                                return;
                            }
                            // Look for the next file of the kind being looped
                            int nextIndex = -1;
                            int index = this.activity.focusIndex;
                            while (++index < this.activity.items.size()) {
                                // loopMode 1 loops over type 1 entries and 2 over type 2,
                                // searching forward from focusIndex. For example, focusIndex 3
                                // with matches at 5 and 7 picks 5.
                                if (this.activity.items.get(index).fileType == ((this.activity.loopMode == 1) ? 1 : 2)) {
                                    nextIndex = index;
                                    break;
                                }
                            }
                            // Any match lies after focusIndex, which is at least 1, so a found
                            // index is always above 0; -1 means no later entry matched, and
                            // loopMode is then reset, so loop play stops after the last matching
                            // file.
                            if (nextIndex > 0) {
                                this.activity.focusIndex = nextIndex;
                                this.activity.selectedPosition = nextIndex;
                                final Message obtainMessage = this.activity.uiHandler.obtainMessage(82001);
                                obj.code = nextIndex;
                                obtainMessage.obj = obj;
                                this.activity.rightInfoText.setText(this.activity.getResources().getString(R.string.txt_willplaynext));
                                // Message 82001 reaches uiHandler 8800 ms later with nextIndex in
                                // obj.code, while the "play next" text shows meanwhile.
                                this.activity.uiHandler.sendMessageDelayed(obtainMessage, 8800L);
                                return;
                            }
                        }
                    }
                    else {
                        if (this.activity.loopMode == 1 || this.activity.loopMode == 2) {
                            this.activity.rightInfoText.setText(this.activity.getResources().getString(R.string.txt_errorloopplay));
                        }
                    }
                }
                // Reached on failure, on a result within 1000 ms, when busy, or when no next entry
                // exists.
                this.activity.loopMode = 0;
                return;
            }
            case 1: {
                // While busy, only loopMode 3 gets reset; otherwise nothing changes.
                if (this.activity.busy) {
                    if (this.activity.loopMode != 3) {
                        return;
                    }
                } else if (result.getResultCode() == Activity.RESULT_OK && !this.activity.session.useHttps) {
                    // Index 0 is never used. The focused entry must be type 3, or the method
                    // returns without touching loopMode.
                    if (this.activity.focusIndex > 0 && this.activity.focusIndex < this.activity.items.size()) {
                        final OperationResult obj2 = new OperationResult();
                        obj2.success = true;
                        obj2.level = 1;
                        if (this.activity.items.get(this.activity.focusIndex).fileType != 3) {
                            return;
                        }
                        final Intent data = result.getData();
                        if (data != null) {
                            // 1 moves to the next video, -1 to the previous one
                            final int direction = data.getIntExtra("Return_result", 0);
                            if (direction == 1 || direction == -1) {
                                int target = -1;
                                int index;
                                if (direction == 1) {
                                    for (index = this.activity.focusIndex + 1; index < this.activity.items.size(); ++index) {
                                        if (this.activity.items.get(index).fileType == 3) {
                                            target = index;
                                            break;
                                        }
                                    }
                                }
                                else {
                                    index = this.activity.focusIndex;
                                    // Walks backward from focusIndex - 1 down to 1; the
                                    // pre-decrement checked against 0 stops before index 0. For
                                    // example, focusIndex 4 checks 3, 2 and then 1.
                                    while (index > 0 && --index > 0 && index < this.activity.items.size()) {
                                        if (this.activity.items.get(index).fileType == 3) {
                                            target = index;
                                            break;
                                        }
                                    }
                                }
                                // Bounds and type are checked again before moving, and 82002 is
                                // sent at once, unlike the delayed 82001 of mode 0.
                                if (target > 0 && target < this.activity.items.size() && this.activity.items.get(target).fileType == 3) {
                                    this.activity.selectedPosition = target;
                                    this.activity.focusIndex = target;
                                    final Message obtainMessage2 = this.activity.uiHandler.obtainMessage(82002);
                                    obj2.code = target;
                                    obtainMessage2.obj = obj2;
                                    this.activity.uiHandler.sendMessage(obtainMessage2);
                                    return;
                                }
                            }
                        }
                    }
                    else if (this.activity.loopMode != 3) {
                        return;
                    }
                } else if (this.activity.loopMode != 3) {
                    return;
                }
                // Reached when loopMode is 3, or when a type-3 video had no target for the
                // given direction.
                this.activity.loopMode = 0;
                return;
            }
            case 2:
                return;
            default:
                // Acts only when not busy and the result is RESULT_OK; a single URI from getData
                // is taken first, and ClipData is read only when getData is null.
                if (!this.activity.busy && result.getResultCode() == Activity.RESULT_OK) {
                    final ArrayList<FileEntry> list = new ArrayList<FileEntry>();
                    final Intent data = result.getData();
                    if (data != null) {
                        Uri dataUri = data.getData();
                        if (dataUri != null) {
                            FileEntry s = new FileEntry();
                            s.local = true;
                            // Names stay empty; only uri identifies each local entry.
                            s.name = "";
                            s.uri = dataUri.toString();
                            list.add(s);
                        }
                        else {
                            // ClipData is read only on API 19 and above; older versions return
                            // with nothing collected.
                            if (Build.VERSION.SDK_INT < 19) {
                                return;
                            }
                            final ClipData clipData = data.getClipData();
                            if (clipData != null) {
                                // An empty ClipData returns; items with a null URI are skipped, so
                                // the list can still end up empty and nothing is shown.
                                if (clipData.getItemCount() <= 0) {
                                    return;
                                }
                                for (int i2 = 0; i2 < clipData.getItemCount(); ++i2) {
                                    final Uri uri = clipData.getItemAt(i2).getUri();
                                    if (uri != null) {
                                        final FileEntry s2 = new FileEntry();
                                        s2.local = true;
                                        s2.name = "";
                                        s2.uri = uri.toString();
                                        list.add(s2);
                                    }
                                }
                            }
                        }
                        if (!list.isEmpty()) {
                            if (this.activity.busy) {
                                Toast.makeText(this.activity.activity, this.activity.getResources().getString(R.string.txt_ftpbusyforupload), Toast.LENGTH_LONG).show();
                            } else {
                                final DialogBuilder dialogBuilder = new DialogBuilder(this.activity.activity);
                                dialogBuilder.setTitle(R.string.txt_commonwarning);
                                dialogBuilder.setMessage(this.activity.getResources().getString(R.string.txt_jointuploadmakesure));
                                // OK hands the collected list to DialogClickListener with 1;
                                // Cancel goes to FtpDialogClickListener with 2.
                                dialogBuilder.setPositiveButton(R.string.button_OK, new DialogClickListener(this, 1, list));
                                dialogBuilder.setNegativeButton(R.string.button_Cancel, new FtpDialogClickListener(2, this));
                                dialogBuilder.show();
                            }
                        }
                    }
                }
                return;
        }
    }




}
