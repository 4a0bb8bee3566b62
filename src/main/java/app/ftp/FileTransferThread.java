/*
 * Runs a download or upload batch against activity.session on its own thread and posts each
 * outcome to activity.uiHandler. Both modes go in the same order. They ensure the connection, send
 * the session tag once with RMAP, send JKEY with a random key and take a pin from the reply. They
 * then hand the queue to the session, open the data channel, move the files and report counts read
 * from the session. Download first filters its queue against local files, through isInsideDir and
 * a size and time check. GApplication.sessionTag is static, so the first batch that reads it
 * consumes it for every later one.
 */
package app.ftp;

import android.os.Message;

import com.meltanor.xfilea.FtpActivity;
import com.meltanor.xfilea.GApplication;
import com.meltanor.xfilea.R;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Runs one download or upload batch on activity.session off the UI thread and reports back through
 * activity.uiHandler. Each return path posts a message and then clears activity.busy.
 * Connection-level failures (connect, RMAP, JKEY send, data channel open, transfer) disconnect and
 * post the fixed code 80004. Reply-level failures post errorWhat.
 */
public final class FileTransferThread extends Thread {
    public final FtpActivity activity;
    /**
     * The what of the message for reply-level failures, such as a non-2xx JKEY or data channel
     * reply, where the connection is kept.
     */
    public final int errorWhat;
    /**
     * Raw list, so each element is cast where it is used; run only reads it.
     */
    public final List files;
    /**
     * The what of the final report, posted both after a transfer and when nothing was left to
     * fetch.
     */
    public final int successWhat;
    /** 0 downloads the given files, any other value uploads them. */
    public final int mode;

    /**
     * In download mode files must hold FileEntry objects, because each element is cast when it is
     * checked against the download dir. In upload mode the list is passed unchanged to
     * setJointTransfer.
     */
    public FileTransferThread(final FtpActivity activity, final int errorWhat, final ArrayList files, final int successWhat, final int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
        this.errorWhat = errorWhat;
        // The list is kept by reference, so changes the caller makes to it before run reads it
        // show up in the batch.
        this.files = files;
        this.successWhat = successWhat;
    }

    /**
     * True only when file resolves strictly below dir. Canonical paths resolve "." and ".." and
     * links, so a name such as "../x" under "/sdcard/dl/" resolves to "/sdcard/x" and fails. The
     * separator is appended before the prefix test, so "/sdcard/dl2/x" is not taken as inside
     * "/sdcard/dl". The length test rejects dir itself, e.g. for an empty name. An IOException
     * counts as outside.
     */
    private static boolean isInsideDir(final String dir, final File file) {
        try {
            // getCanonicalPath resolves against the file system at call time, so the answer
            // depends on links and folders present on disk, not only on the strings.
            final String base = new File(dir).getCanonicalPath();
            // A root path such as "/" already ends in the separator, so no second one is added.
            final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            final String target = file.getCanonicalPath();
            return target.startsWith(prefix) && target.length() > prefix.length();
        } catch (IOException ex) {
            return false;
        }
    }

    @Override
    public void run() {
        Message msg;
        switch (mode) {
            case 0: {
                // One result object serves every message this branch posts but the interim one. Each
                // path sets success to true before sending; level 1 marks a failure and 0 a normal report.
                final OperationResult result = new OperationResult();
                result.success = false;

                // keyResult is reused for the RMAP and JKEY replies below, so after each send it
                // holds only the latest reply.
                OperationResult keyResult  = activity.session.ensureConnected();

                if (keyResult.success) {
                    // A tag is sent only when its untrimmed length is 17 to 159 chars. Either way
                    // the tag is cleared, so it goes out at most once, even when RMAP fails.
                    if (GApplication.sessionTag != null && GApplication.sessionTag.length() > 16
                            && GApplication.sessionTag.length() < 160) {
                        // Trimming comes after the length test, so a tag of 10 chars followed by 8
                        // spaces passes as 18 chars and is sent as 10.
                        final String rmapArg = GApplication.sessionTag.trim();
                        // Cleared before the send, so the tag is gone even when the send does not
                        // return normally.
                        GApplication.sessionTag = "";
                        keyResult = activity.session.sendSimpleCommand("RMAP", rmapArg);
                        // A failed RMAP is handled like a lost connection.
                        if (!keyResult.success) {
                            activity.session.disconnectQuietly();
                            msg = activity.uiHandler.obtainMessage(80004);
                            result.success = true;
                            result.level = 1;
                            msg.obj = result;
                            activity.uiHandler.sendMessage(msg);
                            activity.busy = false;
                            return;
                        }
                    } else {
                        // A null tag, or one out of range, is replaced by "" as well, so it is
                        // never tried on a later run.
                        GApplication.sessionTag = "";
                    }

                    // Runs once per download batch, before the queue is built; the final report
                    // reads getSentCount, getSkippedCount and getFailedCount after the transfer.
                    activity.session.resetCounters();

                    // the download dir only needs preparing when the active client has no target dir
                    final String clientDir = activity.session.tlsLogin
                            ? activity.session.tlsClient.localDir
                            : activity.session.plainClient.localDir;
                    // prepareDownloadDir runs only when the active client has no dir of its own.
                    // When it has one, this step is skipped entirely.
                    boolean destReady = clientDir != null && !clientDir.isEmpty();
                    // downloadSpecialDir is the only input passed. A false return posts errorWhat
                    // with code 0, as no server reply exists yet, and no entry is examined.
                    if (!destReady && !activity.session.prepareDownloadDir(activity.downloadSpecialDir)) {
                        msg = activity.uiHandler.obtainMessage(errorWhat);
                        result.success = true;
                        result.level = 1;
                        result.code = 0;
                        result.message = "Error: access to download dir failed";
                        result.detail = "";
                        keyResult.extra = "";
                        msg.obj = result;
                        activity.uiHandler.sendMessage(msg);
                        activity.busy = false;
                        return;
                    }

                    // Holds the same objects as files and in the same order, minus the rejected
                    // and skipped ones; only this list goes to configure.
                    ArrayList toFetch = new ArrayList();
                    int putErrors = 0;
                    int skipped = 0;

                    // Sorts each entry into one of three groups. putErrors takes entries whose
                    // name resolves outside the download dir, or that throw a
                    // NullPointerException, e.g. a null entry. skipped takes entries whose local
                    // copy already matches. toFetch takes the rest.
                    for (int i = 0; i < files.size(); i++) {
                        File localProbe;
                        try {
                            final String downloadDir = activity.session.getDownloadDir();
                            // The name is appended raw, so it may carry subfolders. isInsideDir is
                            // what rejects names that climb out, such as "..".
                            localProbe = new File(downloadDir + "/" + ((FileEntry) files.get(i)).name);
                            // The trailing "/" passed here does no harm, since getCanonicalPath
                            // drops it before isInsideDir adds its own separator.
                            if (!isInsideDir(downloadDir + "/", localProbe)) {
                                ++putErrors;
                                continue;
                            }
                        } catch (NullPointerException ex) {
                            ex.printStackTrace();
                            ++putErrors;
                            continue;
                        }

                        // A local file is skipped only when it is a regular file of the same size
                        // and its modification time in whole seconds equals entry.modified.
                        // Example: lastModified 1700000000999 ms gives 1700000000 s, which matches
                        // modified 1700000000. A lastModified of 0, which File returns when the
                        // time cannot be read, also leads to a skip, so such a file is judged on
                        // size alone. Anything else, including a missing local file, is fetched.
                        if (localProbe.exists() && localProbe.isFile() && localProbe.length() == ((FileEntry) files.get(i)).size) {
                            try {
                                if (localProbe.lastModified() != 0L && localProbe.lastModified() / 1000L != ((FileEntry) files.get(i)).modified) {
                                    toFetch.add(files.get(i));
                                    continue;
                                } else {
                                    ++skipped;
                                    continue;
                                }
                            } catch (SecurityException ex) {
                                ++putErrors;
                                ex.printStackTrace();
                                continue;
                            }
                        }
                        toFetch.add(files.get(i));
                    }

                    // Posted before the transfer starts as an interim report, with a result object
                    // of its own, as the worker goes on filling the final one. The message reads skip
                    // text, skipped count, two spaces, fail text, error count; 3 skipped and 1
                    // failed gives "<skip>3  <fail>1".
                    if (putErrors > 0 || skipped > 0) {
                        // Posted whenever at least one entry was skipped or rejected, even when
                        // toFetch ends up empty and the final report follows straight after.
                        msg = activity.uiHandler.obtainMessage(80017);
                        final OperationResult interim = new OperationResult();
                        interim.success = true;
                        interim.level = 0;
                        interim.code = 1;

                        {
                            final StringBuilder sb = new StringBuilder(activity.getResources().getString(R.string.txt_transferskip));
                            sb.append(skipped);
                            sb.append("  ");

                            interim.message = sb.append(activity.getResources().getString(R.string.txt_transferfail))
                                    .append(putErrors).toString();

                            interim.detail = "";
                            msg.obj = interim;

                        }

                        activity.uiHandler.sendMessage(msg);
                    }

                    // Nothing is left to fetch, either because every entry was skipped or rejected
                    // or because files was empty. Success is reported with " T:(0)" and "Done",
                    // without sending JKEY or opening a data channel.
                    if (toFetch.isEmpty()) {
                        // code 1 here is a fixed value, not a file count; on the transfer path
                        // code holds filesMoved instead.
                        msg = activity.uiHandler.obtainMessage(successWhat);
                        result.success = true;
                        result.level = 0;
                        result.code = 1;

                        {
                            final StringBuilder sb = new StringBuilder(" ");
                            sb.append(activity.getResources().getString(R.string.txt_transferskip));
                            sb.append(skipped);
                            sb.append(" ");
                            sb.append(activity.getResources().getString(R.string.txt_transferfail));
                            sb.append(putErrors);
                            sb.append(" T:(");
                            // Always 0 here, since this branch runs only for an empty toFetch.
                            sb.append(toFetch.size());
                            sb.append(")");
                            result.message = sb.toString();

                            result.detail = "Done";
                            msg.obj = result;
                        }

                        activity.uiHandler.sendMessage(msg);
                        activity.busy = false;
                        return;
                    }

                    final String payload;

                    {
                        // The key is two hex numbers joined with no separator. The first is 3357
                        // to 80003356 (3 to 7 hex digits) and the second 17941 to 70017940 (4 to 7
                        // digits). The string is therefore 7 to 14 chars, and the split point
                        // cannot be read back from it. The same string is later handed to
                        // configure.
                        Random rng = new SecureRandom();

                        // nextInt(80000000) gives 0 to 79999999, so both parts are positive after
                        // the offsets and toHexString never yields a minus sign.
                        payload = Integer.toHexString(rng.nextInt(80000000) + 3357)
                                + Integer.toHexString(rng.nextInt(70000000) + 17941);
                    }

                    // JKEY goes out only when something is left to fetch, so a batch that is fully
                    // skipped or rejected never sends a key.
                    keyResult = activity.session.sendSimpleCommand("JKEY", payload);
                    if (!keyResult.success) {
                        activity.session.disconnectQuietly();
                        msg = activity.uiHandler.obtainMessage(80004);
                        result.success = true;
                        result.level = 1;
                        msg.obj = result;
                        activity.uiHandler.sendMessage(msg);
                        activity.busy = false;
                        return;
                    }

                    // A JKEY reply is accepted only with a 2xx code and a non-empty message.
                    if (keyResult.code < 200 || keyResult.code >= 300 || keyResult.message == null || keyResult.message.isEmpty()) {
                        // Posted by the shared send after the pin branch; unlike the
                        // connection-level failures, this path keeps the connection.
                        msg = activity.uiHandler.obtainMessage(errorWhat);
                        result.success = true;
                        result.level = 1;
                        result.code = keyResult.code;
                        result.message = keyResult.message;
                        result.detail = "Error: joint key failed";
                        keyResult.extra = "";
                        msg.obj = result;
                    } else {
                        // The pin is the trimmed reply after its first four chars, which hold the
                        // code and a space, so "200 5F3A" gives "5F3A". A reply of four chars or
                        // fewer gives null. A null or empty pin, or one over 16 chars, fails with
                        // "joint key failed 2".
                        final String body = keyResult.message.trim();
                        final String pin = body.length() > 4 ? body.substring(4).trim() : null;

                        if (pin != null && !pin.isEmpty() && pin.length() <= 16) {
                            // The queue goes to whichever client is active, the same choice made
                            // for clientDir above, before the download dir is checked again.
                            if (activity.session.tlsLogin) {
                                // Both calls pass toFetch, not files, and true as the last
                                // argument, so skipped and rejected entries are never queued.
                                activity.session.tlsClient.configure(toFetch, pin, payload, true);
                            } else {
                                activity.session.plainClient.configure(toFetch, pin, payload, true);
                            }
                            // The dir is read again here and created if absent. A null or empty
                            // dir, a false mkdirs or a SecurityException each end the run with
                            // errorWhat, the last with the exception text as message.
                            final String downDir = activity.session.getDownloadDir();
                            if (downDir == null || downDir.isEmpty()) {
                                msg = activity.uiHandler.obtainMessage(errorWhat);
                                result.success = true;
                                result.level = 1;
                                result.code = keyResult.code;
                                result.message = "Error: download dir not exist";
                                result.detail = "";
                                keyResult.extra = "";
                                msg.obj = result;
                                activity.uiHandler.sendMessage(msg);
                                activity.busy = false;
                                return;
                            }
                            // The dir is only created when absent; when exists() is true, mkdirs
                            // is not called and the run goes on to the data channel.
                            final File destDir = new File(downDir);
                            if (!destDir.exists()) {
                                try {
                                    if (!destDir.mkdirs()) {
                                        msg = activity.uiHandler.obtainMessage(errorWhat);
                                        result.success = true;
                                        result.level = 1;
                                        result.code = keyResult.code;
                                        result.message = "Error: make download dir failed";
                                        result.detail = "";
                                        keyResult.extra = "";
                                        msg.obj = result;
                                        activity.uiHandler.sendMessage(msg);
                                        activity.busy = false;
                                        return;
                                    }
                                } catch (SecurityException ex) {
                                    msg = activity.uiHandler.obtainMessage(errorWhat);
                                    result.success = true;
                                    result.level = 1;
                                    result.code = keyResult.code;
                                    result.message = ex.toString();
                                    result.detail = "Error: make download dir failed.";
                                    keyResult.extra = "";
                                    msg.obj = result;
                                    activity.uiHandler.sendMessage(msg);
                                    activity.busy = false;
                                    return;
                                }
                            }

                            // A failed open is treated as a lost link. An open that returns a
                            // non-2xx code is a reply-level failure carrying the server's text.
                            final OperationResult openResult = activity.session.prepareJointTransfer();
                            if (!openResult.success) {
                                activity.session.disconnectQuietly();
                                msg = activity.uiHandler.obtainMessage(80004);
                                result.success = true;
                                result.level = 1;
                                msg.obj = result;
                                activity.uiHandler.sendMessage(msg);
                                activity.busy = false;
                                return;
                            }

                            if (openResult.code < 200 || openResult.code >= 300) {
                                msg = activity.uiHandler.obtainMessage(errorWhat);
                                result.success = true;
                                result.level = 1;
                                result.code = openResult.code;
                                result.message = openResult.message;
                                result.detail = "Error: joint transfer prepare failed 1";
                                // Not sent here; the shared send after the pin branch posts it,
                                // and busy is cleared at the end of case 0.
                                msg.obj = result;
                            } else {
                                // dataPassed covers the whole data phase, so a failed status check
                                // and an IOException from download end in the same disconnect and
                                // 80004 post.
                                boolean dataPassed = true;
                                int filesMoved = 0;
                                // With checkBeforeTransfer set, checkStatus(1) must succeed with a
                                // non-negative level. Otherwise download is not called,
                                // and the run ends like a failed transfer, with disconnect and
                                // 80004.
                                if (activity.session.checkBeforeTransfer) {
                                    final OperationResult checkResult = activity.session.checkStatus(1);
                                    if (!checkResult.success || checkResult.level < 0) {
                                        dataPassed = false;
                                    }
                                }
                                if (dataPassed) {
                                    try {
                                        if (activity.session.tlsLogin) {
                                            // Called with no arguments, after configure on the
                                            // same client has been given toFetch, pin and payload.
                                            activity.session.tlsClient.download();
                                        } else {
                                            activity.session.plainClient.download();
                                        }
                                    } catch (IOException ex) {
                                        ex.printStackTrace();
                                        dataPassed = false;
                                    }
                                }
                                if (dataPassed) {
                                    // The count is read from a different field depending on the
                                    // active client.
                                    filesMoved = (int) (activity.session.tlsLogin
                                            ? activity.session.tlsClient.transferredCount
                                            : activity.session.plainClient.filesDone);
                                }
                                String text;

                                if (!dataPassed) {
                                    activity.session.disconnectQuietly();
                                    msg = activity.uiHandler.obtainMessage(80004);
                                    result.message = "Fatal error or disconnect";
                                    result.success = true;
                                    result.level = 1;
                                    msg.obj = result;
                                    activity.uiHandler.sendMessage(msg);
                                    activity.busy = false;
                                    return;
                                } else {
                                    msg = activity.uiHandler.obtainMessage(successWhat);
                                    result.success = true;
                                    result.level = 0;
                                    // On success code carries the transferred count, not a
                                    // reply code.
                                    result.code = filesMoved;
                                    // bytes holds the same file count, not a byte total, and it
                                    // picks the detail text below.
                                    result.bytes = filesMoved;

                                    {
                                        // Format is success text + sent count, skip text +
                                        // skipped count, fail text + failed count, then " T:(n)"
                                        // where n is the number of queued entries.
                                        final StringBuilder sb = new StringBuilder();
                                        sb.append(activity.getResources().getString(R.string.txt_transfersuccess));
                                        sb.append(activity.session.getSentCount());
                                        sb.append(" ");
                                        sb.append(activity.getResources().getString(R.string.txt_transferskip));
                                        sb.append(activity.session.getSkippedCount());
                                        sb.append(" ");
                                        sb.append(activity.getResources().getString(R.string.txt_transferfail));
                                        sb.append(activity.session.getFailedCount());
                                        sb.append(" T:(");
                                         // With 5 files, 2 skipped locally and none rejected, n is
                                         // 3, while the three earlier numbers come from the
                                         // session's counters.
                                         result.message = sb
                                                .append(toFetch.size())
                                                .append(")").toString();
                                        // A count of 0 still posts successWhat, only with the
                                        // detail "Done" in place of "Success".
                                        if (result.bytes > 0L)
                                            text = "Success";
                                        else
                                            text = "Done";

                                        result.detail = text;
                                        msg.obj = result;
                                    }
                                }
                            }
                        } else {
                            // Like the failed 2xx check above, this keeps the connection and
                            // leaves the posting to the shared send.
                            msg = activity.uiHandler.obtainMessage(errorWhat);
                            result.success = true;
                            result.level = 1;
                            result.code = keyResult.code;
                            result.message = keyResult.message;
                            result.detail = "Error: joint key failed 2";
                            keyResult.extra = "";
                            msg.obj = result;
                        }
                    }
                    // Shared send for the JKEY reply failures, the data-channel reply failure and
                    // the success report built above.
                    activity.uiHandler.sendMessage(msg);
                } else {
                    // ensureConnected failed.
                    activity.session.disconnectQuietly();
                    msg = activity.uiHandler.obtainMessage(80004);
                    result.success = true;
                    result.level = 1;
                    msg.obj = result;
                    activity.uiHandler.sendMessage(msg);
                }
                // Reached after every download path that did not return early, that is the shared
                // send and the ensureConnected failure.
                activity.busy = false;
                return;
            }
            default: {
                // Upload follows the download sequence without the local skip check: connect,
                // optional RMAP, JKEY with a fresh id, pin, queue, data channel, send. Unlike
                // download, each failure here posts and returns at once.
                final OperationResult outcome = new OperationResult();
                outcome.success = false;
                // The connection result is tested and then dropped; only its success flag decides
                // between going on and the 80004 post.
                if (!activity.session.ensureConnected().success) {
                    activity.session.disconnectQuietly();
                    msg = activity.uiHandler.obtainMessage(80004);
                    outcome.success = true;
                    outcome.level = 1;
                    msg.obj = outcome;
                    activity.uiHandler.sendMessage(msg);
                    activity.busy = false;
                    return;
                } else {
                    // Same tag rule as download: 17 to 159 chars untrimmed, cleared whether or not
                    // it is sent.
                    if (GApplication.sessionTag != null && GApplication.sessionTag.length() > 16
                            && GApplication.sessionTag.length() < 160) {
                        final String rmapArg = GApplication.sessionTag.trim();
                        GApplication.sessionTag = "";
                        OperationResult rmapRes = activity.session.sendSimpleCommand("RMAP", rmapArg);
                        if (!rmapRes.success) {
                            activity.session.disconnectQuietly();
                            msg = activity.uiHandler.obtainMessage(80004);
                            outcome.success = true;
                            outcome.level = 1;
                            msg.obj = outcome;
                            activity.uiHandler.sendMessage(msg);
                            activity.busy = false;
                            return;
                        }
                    } else {
                        GApplication.sessionTag = "";
                    }

                    final String transId;

                    {
                        final Random rng = new SecureRandom();
                        final StringBuilder hex = new StringBuilder();
                        // Same scheme as the download key with other offsets: 9218 to 80009217 (4
                        // to 7 hex digits) and 31902 to 70031901 (4 to 7 digits). transId is
                        // therefore 8 to 14 chars.
                        hex.append(Integer.toHexString(rng.nextInt(80000000) + 9218));
                        transId = hex.append(Integer.toHexString(rng.nextInt(70000000) + 31902)).toString();
                    }

                    // The reply is checked in two steps as in download: a failed send disconnects
                    // and posts 80004, while a non-2xx or empty reply only posts errorWhat.
                    OperationResult keyRes = activity.session.sendSimpleCommand("JKEY", transId);
                    if (!keyRes.success) {
                        activity.session.disconnectQuietly();
                        msg = activity.uiHandler.obtainMessage(80004);
                        outcome.success = true;
                        outcome.level = 1;
                        msg.obj = outcome;
                        activity.uiHandler.sendMessage(msg);
                        activity.busy = false;
                        return;
                    }

                    if (keyRes.code < 200 || keyRes.code >= 300 || keyRes.message == null || keyRes.message.isEmpty()) {
                        msg = activity.uiHandler.obtainMessage(errorWhat);
                        outcome.success = true;
                        outcome.level = 1;
                        outcome.code = keyRes.code;
                        outcome.message = keyRes.message;
                        outcome.detail = "Error: joint key failed";
                        keyRes.extra = "";
                        msg.obj = outcome;
                        activity.uiHandler.sendMessage(msg);
                        activity.busy = false;
                        return;
                    }

                    // message was just checked to be non-null and non-empty, so trim is called on
                    // a string; a reply of only spaces trims to "" and then fails the pin test.
                    final String body = keyRes.message.trim();
                    // Same pin rule as download: the text after the first four chars of the
                    // trimmed reply, 1 to 16 chars.
                    final String pin = body.length() > 4 ? body.substring(4).trim() : null;
                    if (pin == null || pin.isEmpty() || pin.length() > 16) {
                        msg = activity.uiHandler.obtainMessage(errorWhat);
                        outcome.success = true;
                        outcome.level = 1;
                        outcome.code = keyRes.code;
                        outcome.message = keyRes.message;
                        outcome.detail = "Error: joint key failed 2";
                        keyRes.extra = "";
                        msg.obj = outcome;
                        activity.uiHandler.sendMessage(msg);
                        activity.busy = false;
                        return;
                    }

                    // The queue, with transId and pin, is set before the data channel opens. Every
                    // entry in files is queued, with no local path check.
                    activity.session.setJointTransfer(files, transId, pin);
                    // Opened after setJointTransfer, so the channel is prepared with transId and
                    // pin already set on the session.
                    OperationResult openRes = activity.session.prepareJointTransfer();
                    if (!openRes.success) {
                        activity.session.disconnectQuietly();
                        msg = activity.uiHandler.obtainMessage(80004);
                        outcome.success = true;
                        outcome.level = 1;
                        msg.obj = outcome;
                        activity.uiHandler.sendMessage(msg);
                        activity.busy = false;
                        return;
                    }

                    // This path posts through the shared send at the end instead of returning on
                    // its own, and the connection stays open.
                    if (openRes.code < 200 || openRes.code >= 300) {
                        msg = activity.uiHandler.obtainMessage(errorWhat);
                        outcome.success = true;
                        outcome.level = 1;
                        outcome.code = openRes.code;
                        outcome.message = openRes.message;
                        outcome.detail = "Error: joint transfer prepare failed 1";
                        msg.obj = outcome;
                    } else {
                        // runJointTransfer reports failure through its result rather than an
                        // exception; a false success disconnects and posts 80004 with the fatal
                        // text.
                        final OperationResult sendRes = activity.session.runJointTransfer();
                        if (!sendRes.success) {
                            activity.session.disconnectQuietly();
                            msg = activity.uiHandler.obtainMessage(80004);
                            outcome.message = "Fatal error or disconnect";
                            outcome.success = true;
                            outcome.level = 1;
                            msg.obj = outcome;
                            activity.uiHandler.sendMessage(msg);
                            activity.busy = false;
                            return;
                        } else {
                            // code carries the file count reported by runJointTransfer, not a reply
                            // code.
                            final int filesMoved = sendRes.code;
                            msg = activity.uiHandler.obtainMessage(successWhat);
                            outcome.success = true;
                            outcome.level = 0;
                            outcome.code = filesMoved;
                            // As in download, bytes carries the file count and decides between
                            // "Success" and "Done".
                            outcome.bytes = filesMoved;

                            String status;

                            final StringBuilder sb = new StringBuilder();
                            sb.append(activity.getResources().getString(R.string.txt_transfersuccess));
                            sb.append(activity.session.getSentCount());
                            sb.append(" ");
                            sb.append(activity.getResources().getString(R.string.txt_transferskip));
                            sb.append(activity.session.getSkippedCount());
                            sb.append(" ");
                            sb.append(activity.getResources().getString(R.string.txt_transferfail));
                            sb.append(activity.session.getFailedCount());
                            sb.append(" T:(");
                             // n in " T:(n)" is the full files count, as upload filters nothing.
                             outcome.message = sb.append(files.size()).append(")").toString();

                            if (outcome.bytes > 0L)
                                status = "Success";
                            else
                                status = "Done";
                            outcome.detail = status;
                             msg.obj = outcome;
                        }
                    }
                    // Posts either the non-2xx data channel result or the success report,
                    // whichever the branch above stored in msg.
                    activity.uiHandler.sendMessage(msg);
                    activity.busy = false;
                    return;
                }
            }
        }
    }
}
