/*
 * Runs one network job off the UI thread against the session held by the activity, and the mode
 * picks which job: a media backup, an HTTP download-speed measurement, or a query of the server's
 * main directory. Each job talks to the server through activity.session with plain and custom
 * commands. It checks both that the call went through (success) and that the reply code is in the
 * 2xx range. Results go back as an OperationResult attached to a Message sent to the activity's
 * handler, under successWhat, under errorWhat, or under the fixed what 80004 once the session has
 * been dropped. Every return path clears activity.busy after its message is sent.
 */
package app.ftp;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;

import com.meltanor.xfilea.FtpActivity;
import com.meltanor.xfilea.GApplication;
import com.meltanor.xfilea.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.PatternSyntaxException;

/**
 * A worker thread whose run() dispatches once on mode; apart from its four final fields it keeps
 * no state between steps, and all shared data lives in the activity and the session.
 */
public final class BackupTask extends Thread {
    /**
     * Supplies the session, the handlers, savedText, the content resolver and the busy flag that
     * every job uses; this class reads and writes those fields with no synchronization of its own.
     */
    public final FtpActivity activity;
    public final int mode; //0=backup, 1 = speeedtest, other = list main dir
    /**
     * Message what codes for error and success results; the disconnect path ignores both and
     * always posts 80004.
     */
    public final int errorWhat;
    public final int successWhat;

    /**
     * Only stores its arguments, in the order error code, success code, mode; no work happens
     * until the thread is started.
     */
    public BackupTask(final FtpActivity act, final int ew, final int sw, final int m) {
        super();
        mode = m;
        activity = act;
        errorWhat = ew;
        successWhat = sw;
    }

    @Override
    public final void run() {
        OperationResult res;
        Message m;
        // The default label comes first but only catches modes other than 0 and 1; each branch
        // ends in its own return, so nothing falls through to a later case.
        switch (mode) {
            default: {
                res = new OperationResult();
                // A failed connect skips straight to the disconnect report at the end of this
                // branch.
                if (activity.session.ensureConnected().success) {
                    // LDIR asks for the main directory, and the path is the reply text after its
                    // four-character code prefix. For example, the message "257 /home/data" gives
                    // detail "/home/data".
                    OperationResult reply = activity.session.sendSimpleCommand("LDIR", null);
                    if (reply.success) {
                        // The path is accepted only for a 2xx code, a message of at least five
                        // characters and a result that starts with "/". The assignment inside the
                        // condition runs only after the code and length checks pass, and the error
                        // branch overwrites it anyway.
                        if (reply.code >= 200 && reply.code < 300 && reply.message.length() >= 5
                                && (res.detail = reply.message.trim().substring(4).trim()).startsWith("/")) {
                            // Only code 201 triggers the follow-up LFIL command, whose text after
                            // the prefix becomes extra; other 2xx codes leave extra untouched.
                            if (reply.code == 201) {
                                reply = activity.session.sendSimpleCommand("LFIL", null);
                                // If LFIL cannot be sent, the whole job is reported through the
                                // disconnect path, even though the directory was already read.
                                if (!reply.success) {
                                    activity.session.disconnectQuietly();
                                    m = activity.uiHandler.obtainMessage(80004);
                                    res.success = true;
                                    res.level = 1;
                                    m.obj = res;
                                    activity.uiHandler.sendMessage(m);
                                    activity.busy = false;
                                    return;
                                }
                                // Unlike the LDIR check, this one needs more than five characters.
                                // A non-2xx LFIL reply still reaches the success message below,
                                // just with extra unset.
                                if (reply.code >= 200 && reply.code < 300 && reply.message.length() > 5) {
                                    res.extra = reply.message.trim().substring(4).trim();
                                }
                            }
                            m = activity.uiHandler.obtainMessage(successWhat);
                            res.success = true;
                            res.level = 1;
                        } else {
                            m = activity.uiHandler.obtainMessage(errorWhat);
                            res.success = true;
                            res.code = 500;
                            res.detail = "";
                            res.extra = "";
                        }
                        // Both outcomes pass the raw LDIR reply in message, so the handler can
                        // show the server's own text.
                        res.message = reply.message;
                        m.obj = res;
                        activity.uiHandler.sendMessage(m);
                        activity.busy = false;
                        return;
                    }
                }
                // Reached when the connect or the LDIR send fails: the session is dropped quietly
                // and 80004 is posted with level 1 and no text.
                activity.session.disconnectQuietly();
                m = activity.uiHandler.obtainMessage(80004);
                res.success = true;
                res.level = 1;
                m.obj = res;
                activity.uiHandler.sendMessage(m);
                activity.busy = false;
                return;
            }
            case 0:
                backup();
                return;
            case 1: {
                // Speed test: res starts as not successful and is set to true only when a result
                // message is about to be posted.
                res = new OperationResult();
                res.success = false;
                if (activity.session.ensureConnected().success) {
                    boolean mapped = true;
                    // A pending sessionTag of 17 to 159 characters (length checked before
                    // trimming) is sent once with RMAP before anything else. The static is cleared
                    // before the send in both branches, so a tag serves at most one task. An RMAP
                    // call that fails leaves mapped false and ends in the disconnect path.
                    if (GApplication.sessionTag != null && GApplication.sessionTag.length() > 16 && GApplication.sessionTag.length() < 160) {
                        final String opt = GApplication.sessionTag.trim();
                        GApplication.sessionTag = "";
                        mapped = activity.session.sendSimpleCommand("RMAP", opt).success;
                    } else {
                        GApplication.sessionTag = "";
                    }
                    if (mapped) {
                        // SNMF supplies the download target: its reply is split on spaces, and the
                        // second token is joined to activity.savedText to build the URL. For
                        // example, "200 /big.bin" yields tokens "200" and "/big.bin".
                        final OperationResult reply = activity.session.sendSimpleCommand("SNMF", null);
                        if (reply.success) {
                            final String[] tokens;
                            try {
                                // Splitting on a single space means a doubled space leaves tokens[1]
                                // empty, and the URL is then just savedText.
                                tokens = reply.message.trim().split(" ");
                            } catch (PatternSyntaxException e) {
                                e.printStackTrace();
                                m = activity.uiHandler.obtainMessage(errorWhat);
                                res.success = true;
                                res.level = 0;
                                res.code = 0;
                                res.message = "Bad response from server";
                                res.detail = reply.detail;
                                m.obj = res;
                                activity.uiHandler.sendMessage(m);
                                activity.busy = false;
                                return;
                            }
                            // A reply with no space, such as a bare "200", leaves one token and is
                            // rejected here; tokens after the second are ignored.
                            if (tokens.length < 2) {
                                m = activity.uiHandler.obtainMessage(errorWhat);
                                res.success = true;
                                res.level = 0;
                                res.code = 0;
                                res.message = "Bad response from server 2";
                                res.detail = reply.detail;
                                m.obj = res;
                                activity.uiHandler.sendMessage(m);
                                activity.busy = false;
                                return;
                            }
                            final URL url;
                            try {
                                // The second token is appended to savedText as it is, with no
                                // separator, so it must supply its own leading "/" or query.
                                url = new URL(activity.savedText + tokens[1]);
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                                m = activity.uiHandler.obtainMessage(errorWhat);
                                res.success = true;
                                res.level = 0;
                                res.code = 0;
                                res.message = "Make url failed";
                                res.detail = e.toString();
                                m.obj = res;
                                activity.uiHandler.sendMessage(m);
                                activity.busy = false;
                                return;
                            }
                            final HttpURLConnection con;
                            try {
                                // openConnection only builds the connection object; no network
                                // traffic happens until connect() below.
                                con = (HttpURLConnection) url.openConnection();
                            } catch (IOException e) {
                                m = activity.uiHandler.obtainMessage(errorWhat);
                                res.success = true;
                                res.level = 0;
                                res.code = 0;
                                res.message = "Failed to open http url";
                                res.detail = e.toString();
                                m.obj = res;
                                activity.uiHandler.sendMessage(m);
                                activity.busy = false;
                                return;
                            }
                            try {
                                // The connect timeout is 30 s and the read timeout 22 s per
                                // blocking read. With caches off, the payload comes from the
                                // server on every run instead of a local copy.
                                con.setReadTimeout(22000);
                                con.setConnectTimeout(30000);
                                con.setUseCaches(false);
                                con.setRequestMethod("GET");
                                con.setRequestProperty("Content-Type", "application/octet-stream");
                                con.setRequestProperty("Charset", "UTF-8");
                                con.connect();
                            } catch (IllegalArgumentException ez) {
                                m = activity.uiHandler.obtainMessage(errorWhat);
                                res.success = true;
                                res.level = 0;
                                res.code = 0;
                                res.message = "Failed to open http url 1";
                                res.detail = ez.toString();
                                ez.printStackTrace();
                                m.obj = res;
                                activity.uiHandler.sendMessage(m);
                                activity.busy = false;
                                return;
                            } catch (NullPointerException e22) {
                                m = activity.uiHandler.obtainMessage(errorWhat);
                                res.success = true;
                                res.level = 0;
                                res.code = 0;
                                res.message = "Failed to open http url 2";
                                res.detail = e22.toString();
                                e22.printStackTrace();
                                m.obj = res;
                                activity.uiHandler.sendMessage(m);
                                activity.busy = false;
                                return;
                            } catch (SecurityException e22) {
                                m = activity.uiHandler.obtainMessage(errorWhat);
                                res.success = true;
                                res.level = 0;
                                res.code = 0;
                                res.message = "Failed to open http url 3";
                                res.detail = e22.toString();
                                e22.printStackTrace();
                                m.obj = res;
                                activity.uiHandler.sendMessage(m);
                                activity.busy = false;
                                return;
                            } catch (ProtocolException e23) {
                                m = activity.uiHandler.obtainMessage(errorWhat);
                                res.success = true;
                                res.level = 0;
                                res.code = 0;
                                res.message = "Failed to open http url 4";
                                res.detail = e23.toString();
                                e23.printStackTrace();
                                m.obj = res;
                                activity.uiHandler.sendMessage(m);
                                activity.busy = false;
                                return;
                            } catch (SocketTimeoutException e24) {
                                m = activity.uiHandler.obtainMessage(errorWhat);
                                res.success = true;
                                res.level = 0;
                                res.code = 0;
                                res.message = "Failed to open http url 5(timeout)";
                                res.detail = e24.toString();
                                e24.printStackTrace();
                                m.obj = res;
                                activity.uiHandler.sendMessage(m);
                                activity.busy = false;
                                return;
                            } catch (IOException e2) {
                                m = activity.uiHandler.obtainMessage(errorWhat);
                                res.success = true;
                                res.level = 0;
                                res.code = 0;
                                res.message = "Failed to open http url 6";
                                res.detail = e2.toString();
                                e2.printStackTrace();
                                m.obj = res;
                                activity.uiHandler.sendMessage(m);
                                activity.busy = false;
                                return;
                            }
                            boolean good;
                            try {
                                // Only 200 and 206 count as a usable reply. Any other code stops
                                // the test below without reading the body.
                                int code = con.getResponseCode();
                                good = (code == HttpURLConnection.HTTP_PARTIAL) || (code == HttpURLConnection.HTTP_OK);
                            } catch (IOException ez) {
                                m = activity.uiHandler.obtainMessage(errorWhat);
                                res.success = true;
                                res.level = 0;
                                res.code = 0;
                                res.message = "Failed to get response code";
                                res.detail = ez.toString();
                                ez.printStackTrace();
                                m.obj = res;
                                activity.uiHandler.sendMessage(m);
                                activity.busy = false;
                                return;
                            }
                            if (!good) {
                                m = activity.uiHandler.obtainMessage(errorWhat);
                                res.success = true;
                                res.level = 0;
                                res.code = 0;
                                res.message = "Bad response code from server";
                                res.detail = "";
                                m.obj = res;
                                activity.uiHandler.sendMessage(m);
                                activity.busy = false;
                                return;
                            }
                            BufferedInputStream input;
                            try {
                                // The body is wrapped in a buffered stream and then read only for
                                // its byte count; disconnect() after the loop releases the
                                // connection.
                                input = new BufferedInputStream(con.getInputStream());
                            } catch (IOException e2) {
                                m = activity.uiHandler.obtainMessage(errorWhat);
                                res.success = true;
                                res.level = 0;
                                res.code = 0;
                                res.message = "Failed to get input stream";
                                res.detail = "";
                                e2.printStackTrace();
                                m.obj = res;
                                activity.uiHandler.sendMessage(m);
                                activity.busy = false;
                                return;
                            }
                            // One 512 KB buffer is reused for every read, and its contents are
                            // discarded, since only the count of bytes matters.
                            final int bufChunk = 512 * 1024;
                            final byte[] buffer = new byte[bufChunk];
                            long startTime = System.currentTimeMillis();
                            long totalBytesRead = 0;
                            int readSize;
                            long endTime = 0;
                            // the clock starts after the first small read; measuring stops after 30 s
                            do {
                                try {
                                    // The first read asks for at most 32 KB and then sets
                                    // startTime, so connection setup and first-byte delay stay out
                                    // of the timing. The bytes from that read are still added to
                                    // the total.
                                    if (totalBytesRead <= 0) {
                                        buffer[0] = 0;
                                        buffer[bufChunk - 1] = 0;
                                        readSize = input.read(buffer, 0, 32 * 1024);
                                        endTime = System.currentTimeMillis();
                                        startTime = endTime;
                                    } else {
                                        // Later reads may fill the whole buffer, so each loop pass
                                        // can add up to 512 KB.
                                        readSize = input.read(buffer, 0, bufChunk);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    break;
                                }
                                // End of stream before 30 s shortens the window, and the speed
                                // still divides by the real elapsed time.
                                if (readSize < 0) break;
                                totalBytesRead += readSize;
                                if (totalBytesRead >= 100000000000000000L) break;
                                endTime = System.currentTimeMillis();
                            } while ((endTime - startTime) < 30000);
                            con.disconnect();
                            final long elapsed = endTime - startTime;
                            // Speed in bytes per second is the total times 1000 over the elapsed
                            // milliseconds, with elapsed forced to at least 1. For example,
                            // 50,000,000 bytes in 20,000 ms gives 2,500,000 B/s. If the first read
                            // hits end of stream, the total is 0 and the speed is 0.
                            final long speed = (totalBytesRead * 1000L) / (elapsed <= 0 ? 1L : elapsed);
                            String speedText;
                            try {
                                // Below 1,048,576 B/s the text uses KB/s, otherwise MB/s, with
                                // 1024-based units, two decimals and the device locale's
                                // separator. So 2,500,000 B/s becomes "http :2.38 MB/s" and
                                // 300,000 B/s becomes "http :292.97 KB/s".
                                if (speed < (1024 * 1024)) {
                                    speedText = String.format(Locale.getDefault(), "%s :%.2f KB/s", "http", (float) speed / 1024);
                                } else {
                                    speedText = String.format(Locale.getDefault(), "%s :%.2f MB/s", "http", (float) speed / (1024 * 1024));
                                }
                            } catch (IllegalArgumentException e2) {
                                e2.printStackTrace();
                                speedText = "Format error!";
                            }
                            m = activity.uiHandler.obtainMessage(successWhat);
                            res.success = true;
                            res.level = 0;
                            res.code = 0;
                            // The raw bytes-per-second figure goes in bytes alongside the
                            // formatted text in message.
                            res.bytes = speed;
                            res.message = speedText;
                            res.detail = "";
                            m.obj = res;
                            activity.uiHandler.sendMessage(m);
                            activity.busy = false;
                            return;
                        }
                    }
                }
                // Reached when the connect, the RMAP call or the SNMF send fails; the session is
                // dropped and 80004 is posted with level 1.
                activity.session.disconnectQuietly();
                m = activity.uiHandler.obtainMessage(80004);
                res.success = true;
                res.level = 1;
                m.obj = res;
                activity.uiHandler.sendMessage(m);
                activity.busy = false;
                return;
            }
        }
    }

    /**
     * Uploads local photos, plus videos when the backup-video option is on, that the server does
     * not already hold. It gathers MediaStore entries, makes sure the backup dir and its picture
     * and video subdirs exist, and lists what is already there. It keeps only unmatched files,
     * then sends each group through a joint transfer keyed by a client key and the server's reply.
     * A failed send drops the session and posts 80004, while a non-2xx reply posts errorWhat with
     * the reply's code and message.
     */
    private void backup() {
        final OperationResult res = new OperationResult();
        res.success = false;
        // picstoCheck and videotoCheck hold every usable local entry; pictures and videos later
        // keep only the ones still to upload.
        final ArrayList<FileEntry> picstoCheck = new ArrayList<>();
        final ArrayList<FileEntry> videotoCheck = new ArrayList<>();
        final ArrayList<FileEntry> pictures = new ArrayList<>();
        final ArrayList<FileEntry> videos = new ArrayList<>();
        final ContentResolver cr = activity.getContentResolver();
        // The two projections list the same columns in different orders. Columns are looked up by
        // name below, so the order has no effect.
        final String[] videoProjection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATE_MODIFIED};
        final String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_MODIFIED};
        // Without a resolver or storage access nothing can be read, so the job stops before any
        // network work.
        if (cr == null || !FtpActivity.hasStorageAccess(activity)) {
            final Message m = FtpActivity.getHandler(activity).obtainMessage(errorWhat);
            res.success = true;
            res.level = 1;
            res.code = 0;
            res.message = "Failed to open mediastore or read local picture";
            m.obj = res;
            FtpActivity.getHandler(activity).sendMessage(m);
            activity.busy = false;
            return;
        }
        // No selection or sort order is given, so every external image row is read in whatever
        // order the provider returns.
        final Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if (null == c) {
            final Message m = FtpActivity.getHandler(activity).obtainMessage(errorWhat);
            res.success = true;
            res.level = 1;
            res.code = 0;
            res.message = "Failed to get mediastore cursor for picture";
            m.obj = res;
            FtpActivity.getHandler(activity).sendMessage(m);
            activity.busy = false;
            return;
        }
        // f is cleared only after an entry is added. A rejected row therefore leaves the same
        // object to be refilled by the next row rather than creating a new one.
        FileEntry f = null;
        while (c.moveToNext()) {
            if (null == f) {
                f = new FileEntry();
                f.local = false;
            }
            try {
                f.name = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
                // The uri is the external images URI with the row's _ID appended, stored as a
                // string; the ID is read as an int.
                f.uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(c.getInt(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID)))).toString();
                if (f.uri.isEmpty()) {
                    continue;
                }
                if ((f.name == null) || f.name.isEmpty()) {
                    continue;
                }
                // A missing size or date column is logged and the entry is still added, with those
                // fields left as they were.
                try {
                    f.size = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                    f.modified = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED));
                } catch (IllegalArgumentException gt) {
                    gt.printStackTrace();
                }
                picstoCheck.add(f);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                continue;
            }
            f = null;
        }
        c.close();
        // Videos are read the same way, but a null video cursor is not an error and the backup
        // goes on with pictures only. f may still hold an unused object from the image loop, and
        // it is refilled here.
        if (FtpActivity.isBackupAddVideo(activity)) {
            final Cursor cv = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, null, null, null);
            if (null != cv) {
                while (cv.moveToNext()) {
                    if (null == f) {
                        f = new FileEntry();
                        f.local = false;
                    }
                    try {
                        f.name = cv.getString(cv.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                        f.uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(cv.getInt(cv.getColumnIndexOrThrow(MediaStore.Video.Media._ID)))).toString();
                        if (f.uri.isEmpty()) {
                            continue;
                        }
                        if ((f.name == null) || f.name.isEmpty()) {
                            continue;
                        }
                        try {
                            f.size = cv.getLong(cv.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                            f.modified = cv.getLong(cv.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED));
                        } catch (IllegalArgumentException gt) {
                            gt.printStackTrace();
                        }
                        videotoCheck.add(f);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        continue;
                    }
                    f = null;
                }
                cv.close();
            }
        }
        // countTotal counts every local entry before matching against the server, so it includes
        // files that will later be skipped.
        final int countTotal = videotoCheck.size() + picstoCheck.size();
        // The session is connected only after the local scan, so a storage failure never opens a
        // connection.
        if (!activity.session.ensureConnected().success) {
            activity.session.disconnectQuietly();
            final Message m = FtpActivity.getHandler(activity).obtainMessage(80004);
            res.success = true;
            res.level = 1;
            m.obj = res;
            FtpActivity.getHandler(activity).sendMessage(m);
            activity.busy = false;
            return;
        }
        // The same one-time RMAP rule as the speed test applies, but here a failed RMAP call ends
        // the whole backup.
        if (GApplication.sessionTag != null && GApplication.sessionTag.length() > 16 && GApplication.sessionTag.length() < 160) {
            final String opt = GApplication.sessionTag.trim();
            GApplication.sessionTag = "";
            if (!activity.session.sendSimpleCommand("RMAP", opt).success) {
                activity.session.disconnectQuietly();
                final Message m = FtpActivity.getHandler(activity).obtainMessage(80004);
                res.success = true;
                res.level = 1;
                m.obj = res;
                FtpActivity.getHandler(activity).sendMessage(m);
                activity.busy = false;
                return;
            }
        } else {
            GApplication.sessionTag = "";
        }

        // CWD to the absolute backup path doubles as an existence check. A non-2xx reply leads to
        // MKD with the bare directory name, then CWD is sent again and must succeed before going
        // on.
        OperationResult op = activity.session.sendSimpleCommand("CWD", "/" + FtpActivity.getBackupDir(activity));
        if (!op.success) {
            activity.session.disconnectQuietly();
            final Message m = FtpActivity.getHandler(activity).obtainMessage(80004);
            res.success = true;
            res.level = 1;
            m.obj = res;
            FtpActivity.getHandler(activity).sendMessage(m);
            activity.busy = false;
            return;
        }
        if (op.code < 200 || op.code >= 300) {
            // Extended sessions send MKD through sendCommandWithData; other sessions use the plain
            // command, and both paths check the reply the same way.
            if (activity.session.isExtendedSession()) {
                op = activity.session.sendCommandWithData(3, "MKD", FtpActivity.getBackupDir(activity));
            } else {
                op = activity.session.sendSimpleCommand("MKD", FtpActivity.getBackupDir(activity));
            }
            if (!op.success) {
                activity.session.disconnectQuietly();
                final Message m = FtpActivity.getHandler(activity).obtainMessage(80004);
                res.success = true;
                res.level = 1;
                m.obj = res;
                FtpActivity.getHandler(activity).sendMessage(m);
                activity.busy = false;
                return;
            }
            if (op.code < 200 || op.code >= 300) {
                final Message m = FtpActivity.getHandler(activity).obtainMessage(errorWhat);
                res.success = true;
                res.level = 1;
                res.code = op.code;
                res.message = op.message;
                res.detail = "Error: failed to make backup dir";
                op.extra = "";
                m.obj = res;
                FtpActivity.getHandler(activity).sendMessage(m);
                activity.busy = false;
                return;
            }
        }
        // This second CWD runs on every path, so the session is always inside the backup dir
        // before the subdirectory checks that follow.
        op = activity.session.sendSimpleCommand("CWD", "/" + FtpActivity.getBackupDir(activity));
        if (!op.success) {
            activity.session.disconnectQuietly();
            final Message m = FtpActivity.getHandler(activity).obtainMessage(80004);
            res.success = true;
            res.level = 1;
            m.obj = res;
            FtpActivity.getHandler(activity).sendMessage(m);
            activity.busy = false;
            return;
        }
        if (op.code < 200 || op.code >= 300) {
            final Message m = FtpActivity.getHandler(activity).obtainMessage(errorWhat);
            res.success = true;
            res.level = 1;
            res.code = op.code;
            res.message = op.message;
            res.detail = "Error: failed to change to backup dir";
            op.extra = "";
            m.obj = res;
            FtpActivity.getHandler(activity).sendMessage(m);
            activity.busy = false;
            return;
        }

        // A non-2xx EDIR reply for "picture" is taken to mean the subdirectory is absent, so MKD
        // follows and must return 2xx.
        op = activity.session.sendSimpleCommand("EDIR", "picture");
        if (!op.success) {
            activity.session.disconnectQuietly();
            final Message m = FtpActivity.getHandler(activity).obtainMessage(80004);
            res.success = true;
            res.level = 1;
            m.obj = res;
            FtpActivity.getHandler(activity).sendMessage(m);
            activity.busy = false;
            return;
        }

        if (op.code < 200 || op.code >= 300) {
            if (activity.session.isExtendedSession()) {
                op = activity.session.sendCommandWithData(3, "MKD", "picture");
            } else {
                op = activity.session.sendSimpleCommand("MKD", "picture");
            }
            if (!op.success) {
                activity.session.disconnectQuietly();
                final Message m = FtpActivity.getHandler(activity).obtainMessage(80004);
                res.success = true;
                res.level = 1;
                m.obj = res;
                FtpActivity.getHandler(activity).sendMessage(m);
                activity.busy = false;
                return;
            }
            if (op.code < 200 || op.code >= 300) {
                final Message m = FtpActivity.getHandler(activity).obtainMessage(errorWhat);
                res.success = true;
                res.level = 1;
                res.code = op.code;
                res.message = op.message;
                res.detail = "Error: failed to make backup subdir 1";
                op.extra = "";
                m.obj = res;
                FtpActivity.getHandler(activity).sendMessage(m);
                activity.busy = false;
                return;
            }
        }

        // The video subdirectory is checked and created the same way even when videos are not
        // being backed up.
        op = activity.session.sendSimpleCommand("EDIR", "video");
        if (!op.success) {
            activity.session.disconnectQuietly();
            final Message m = FtpActivity.getHandler(activity).obtainMessage(80004);
            res.success = true;
            res.level = 1;
            m.obj = res;
            FtpActivity.getHandler(activity).sendMessage(m);
            activity.busy = false;
            return;
        }

        if (op.code < 200 || op.code >= 300) {
            if (activity.session.isExtendedSession()) {
                op = activity.session.sendCommandWithData(3, "MKD", "video");
            } else {
                op = activity.session.sendSimpleCommand("MKD", "video");
            }
            if (!op.success) {
                activity.session.disconnectQuietly();
                final Message m = FtpActivity.getHandler(activity).obtainMessage(80004);
                res.success = true;
                res.level = 1;
                m.obj = res;
                FtpActivity.getHandler(activity).sendMessage(m);
                activity.busy = false;
                return;
            }
            if (op.code < 200 || op.code >= 300) {
                final Message m = FtpActivity.getHandler(activity).obtainMessage(errorWhat);
                res.success = true;
                res.level = 1;
                res.code = op.code;
                res.message = op.message;
                res.detail = "Error: failed to make backup subdir 2";
                op.extra = "";
                m.obj = res;
                FtpActivity.getHandler(activity).sendMessage(m);
                activity.busy = false;
                return;
            }
        }
        // videoList stays empty when the video option is off; otherwise listFiles replaces both
        // lists with the server's entries for each subdirectory.
        ArrayList<FileEntry> fotoList = new ArrayList<>();
        List<FileEntry> videoList = new ArrayList<>();
        try {
            fotoList = activity.session.listFiles("/" + FtpActivity.getBackupDir(activity) + "/picture");
        } catch (IOException e) {
            e.printStackTrace();
            activity.session.disconnectQuietly();
            final Message m = FtpActivity.getHandler(activity).obtainMessage(80004);
            // Both listing failures leave res.success false and put -601 in level, unlike the
            // other disconnect reports, which set success true and level 1.
            res.message = e.toString();
            res.detail = " Failed to get backup list 1";
            res.level = -601;
            m.obj = res;
            FtpActivity.getHandler(activity).sendMessage(m);
            activity.busy = false;
            return;
        }
        if (FtpActivity.isBackupAddVideo(activity)) {
            try {
                videoList = activity.session.listFiles("/" + FtpActivity.getBackupDir(activity) + "/video");
            } catch (IOException e) {
                e.printStackTrace();
                activity.session.disconnectQuietly();
                final Message m = FtpActivity.getHandler(activity).obtainMessage(80004);
                res.message = e.toString();
                res.detail = " Failed to get backup list 2";
                res.level = -601;
                m.obj = res;
                FtpActivity.getHandler(activity).sendMessage(m);
                activity.busy = false;
                return;
            }
        }
        // a local file counts as already backed up when size, date and name match a remote entry
        boolean backedUp = false;
        int skipped = 0;
        // Each local picture is compared against every remote entry, so the cost grows with the
        // local count times the remote count. For example, a local "a.jpg" with size 2048 and
        // modified 5000 is skipped only if the listing has the same three values. DATE_MODIFIED is
        // in seconds, so matches need listFiles to report modified in the same unit.
        if ((!fotoList.isEmpty()) && (!picstoCheck.isEmpty())) {
            for (int i = 0; i < picstoCheck.size(); i++) {
                backedUp = false;
                for (int t = 0; t < fotoList.size(); t++) {
                    if ((picstoCheck.get(i).size == fotoList.get(t).size) && (picstoCheck.get(i).modified == fotoList.get(t).modified) && (picstoCheck.get(i).name.equals(fotoList.get(t).name))) {
                        backedUp = true;
                        break;
                    }
                }
                if (backedUp) skipped += 1;
                else pictures.add(picstoCheck.get(i));
            }
        } else {
            // With no remote pictures every local one is queued; with no local pictures nothing is
            // queued and skipped stays unchanged.
            if (fotoList.isEmpty() && (!picstoCheck.isEmpty())) pictures.addAll(picstoCheck);
        }
        // Videos go through the same matching, and skipped keeps counting across both groups.
        if (FtpActivity.isBackupAddVideo(activity)) {
            if ((!videoList.isEmpty()) && (!videotoCheck.isEmpty())) {
                for (int i = 0; i < videotoCheck.size(); i++) {
                    backedUp = false;
                    for (int t = 0; t < videoList.size(); t++) {
                        if ((videotoCheck.get(i).size == videoList.get(t).size) && (videotoCheck.get(i).modified == videoList.get(t).modified) && (videotoCheck.get(i).name.equals(videoList.get(t).name))) {
                            backedUp = true;
                            break;
                        }
                    }
                    if (backedUp) skipped += 1;
                    else videos.add(videotoCheck.get(i));
                }
            } else {
                if (videoList.isEmpty() && (!videotoCheck.isEmpty())) videos.addAll(videotoCheck);
            }
        }
        // Nothing new to send: success is reported with sent and failed as 0 and the skipped count
        // as level. The code is from the last reply, which came from the video subdirectory step.
        if (videos.isEmpty() && pictures.isEmpty()) {
            final Message m = FtpActivity.getHandler(activity).obtainMessage(successWhat);
            res.success = true;
            res.level = skipped;
            res.code = op.code;
            res.message = activity.getResources().getString(R.string.txt_transfersuccess) + "0 " +
                    activity.getResources().getString(R.string.txt_transferskip) + skipped + " " +
                    activity.getResources().getString(R.string.txt_transferfail) + "0";
            res.detail = "Done";
            op.extra = "";
            m.obj = res;
            FtpActivity.getHandler(activity).sendMessage(m);
            activity.busy = false;
            return;
        }
        // A relative CWD into picture, resolved against the backup dir entered earlier. It runs
        // even when only videos are new, in which case the picture transfer is set up with an
        // empty list.
        op = activity.session.sendSimpleCommand("CWD", "picture");
        if (!op.success) {
            activity.session.disconnectQuietly();
            final Message m = FtpActivity.getHandler(activity).obtainMessage(80004);
            res.success = true;
            res.level = 1;
            m.obj = res;
            FtpActivity.getHandler(activity).sendMessage(m);
            activity.busy = false;
            return;
        }
        if (op.code < 200 || op.code >= 300) {
            final Message m = FtpActivity.getHandler(activity).obtainMessage(errorWhat);
            res.success = true;
            res.level = 1;
            res.code = op.code;
            res.message = op.message;
            res.detail = "Error: failed to make backup subdir picture";
            op.extra = "";
            m.obj = res;
            FtpActivity.getHandler(activity).sendMessage(m);
            activity.busy = false;
            return;
        }
        // SecureRandom supplies the client half of the joint key: two random ints in fixed ranges,
        // written as lowercase hex and joined, giving 9 to 14 hex digits.
        final Random r = new SecureRandom();
        final String jointkey = Integer.toHexString(r.nextInt(80000000) + 9128) + Integer.toHexString(r.nextInt(70000000) + 180132);
        // JKEY sends the client key. The reply must be 2xx and non-empty before its text is parsed
        // for the server's part.
        op = activity.session.sendSimpleCommand("JKEY", jointkey);
        if (!op.success) {
            activity.session.disconnectQuietly();
            final Message m = FtpActivity.getHandler(activity).obtainMessage(80004);
            res.success = true;
            res.level = 1;
            m.obj = res;
            FtpActivity.getHandler(activity).sendMessage(m);
            activity.busy = false;
            return;
        }
        if (op.code < 200 || op.code >= 300) {
            final Message m = FtpActivity.getHandler(activity).obtainMessage(errorWhat);
            res.success = true;
            res.level = 1;
            res.code = op.code;
            res.message = op.message;
            res.detail = "Error: joint key failed";
            op.extra = "";
            m.obj = res;
            FtpActivity.getHandler(activity).sendMessage(m);
            activity.busy = false;
            return;
        }
        if ((null == op.message) || (op.message.isEmpty())) {
            final Message m = FtpActivity.getHandler(activity).obtainMessage(errorWhat);
            res.success = true;
            res.level = 1;
            res.code = op.code;
            res.message = op.message;
            res.detail = "Error: joint key failed";
            op.extra = "";
            m.obj = res;
            FtpActivity.getHandler(activity).sendMessage(m);
            activity.busy = false;
            return;
        }
        // the reply text after the 4-character code prefix is the server's part of the key
        String jointHdr = op.message.trim();
        // For example, "200 k93f" gives "k93f", while a bare "200" is not longer than four
        // characters and becomes null. A result over 16 characters is rejected too.
        if (jointHdr.length() > 4) jointHdr = jointHdr.substring(4).trim();
        else jointHdr = null;
        if ((jointHdr == null) || jointHdr.isEmpty() || (jointHdr.length() > 16)) {
            final Message m = FtpActivity.getHandler(activity).obtainMessage(errorWhat);
            res.success = true;
            res.level = 1;
            res.code = op.code;
            res.message = op.message;
            res.detail = "Error: joint key failed 2";
            op.extra = "";
            m.obj = res;
            FtpActivity.getHandler(activity).sendMessage(m);
            activity.busy = false;
            return;
        }
        // setJointTransfer loads the picture list and both key parts into the session.
        // prepareJointTransfer must then return 2xx before runJointTransfer sends the files.
        activity.session.setJointTransfer(pictures, jointkey, jointHdr);
        op = activity.session.prepareJointTransfer();
        if (!op.success) {
            activity.session.disconnectQuietly();
            final Message m = FtpActivity.getHandler(activity).obtainMessage(80004);
            res.success = true;
            res.level = 1;
            m.obj = res;
            FtpActivity.getHandler(activity).sendMessage(m);
            activity.busy = false;
            return;
        }
        if (op.code < 200 || op.code >= 300) {
            final Message m = FtpActivity.getHandler(activity).obtainMessage(errorWhat);
            res.success = true;
            res.level = 1;
            res.code = op.code;
            res.message = op.message;
            res.detail = "Error: joint transfer prepare failed 1";
            m.obj = res;
            FtpActivity.getHandler(activity).sendMessage(m);
            activity.busy = false;
            return;
        }
        // Only a failed run ends the job here; per-file outcomes are read later from the session's
        // sent, skipped and failed counts.
        final OperationResult transfer = activity.session.runJointTransfer();
        if (!transfer.success) {
            activity.session.disconnectQuietly();
            final Message m = FtpActivity.getHandler(activity).obtainMessage(80004);
            // A failed picture run reports this fixed text, whereas a failed video run below
            // passes on the session's own message.
            res.message = "Fatal error or disconnect";
            res.success = true;
            res.level = 1;
            m.obj = res;
            FtpActivity.getHandler(activity).sendMessage(m);
            activity.busy = false;
            return;
        }
        // The video pass clears the session's joint state, switches to the video dir by absolute
        // path, and repeats the key exchange.
        if (FtpActivity.isBackupAddVideo(activity) && (!videos.isEmpty())) {
            activity.session.setJointTransfer(null, null, null);
            op = activity.session.sendSimpleCommand("CWD", "/" + FtpActivity.getBackupDir(activity) + "/video");
            if (!op.success) {
                activity.session.disconnectQuietly();
                final Message m = FtpActivity.getHandler(activity).obtainMessage(80004);
                res.success = true;
                res.level = 1;
                m.obj = res;
                FtpActivity.getHandler(activity).sendMessage(m);
                activity.busy = false;
                return;
            }
            if (op.code < 200 || op.code >= 300) {
                final Message m = FtpActivity.getHandler(activity).obtainMessage(errorWhat);
                res.success = true;
                res.level = 1;
                res.code = op.code;
                res.message = op.message;
                res.detail = "Error: failed to swich to video dir";
                op.extra = "";
                m.obj = res;
                FtpActivity.getHandler(activity).sendMessage(m);
                activity.busy = false;
                return;
            }
            // A new client key from different ranges, again 9 to 14 hex digits, so the picture key
            // is not reused for the video transfer.
            final String jointkey2 = Integer.toHexString(r.nextInt(60000000) + 7132) + Integer.toHexString(r.nextInt(50000000) + 283359);
            op = activity.session.sendSimpleCommand("JKEY", jointkey2);
            if (!op.success) {
                activity.session.disconnectQuietly();
                final Message m = FtpActivity.getHandler(activity).obtainMessage(80004);
                res.success = true;
                res.level = 1;
                m.obj = res;
                FtpActivity.getHandler(activity).sendMessage(m);
                activity.busy = false;
                return;
            }
            if (op.code < 200 || op.code >= 300) {
                final Message m = FtpActivity.getHandler(activity).obtainMessage(errorWhat);
                res.success = true;
                res.level = 1;
                res.code = op.code;
                res.message = op.message;
                res.detail = "Error: joint key failed 2";
                op.extra = "";
                m.obj = res;
                FtpActivity.getHandler(activity).sendMessage(m);
                activity.busy = false;
                return;
            }
            if ((null == op.message) || (op.message.isEmpty())) {
                final Message m = FtpActivity.getHandler(activity).obtainMessage(errorWhat);
                res.success = true;
                res.level = 1;
                res.code = op.code;
                res.message = op.message;
                res.detail = "Error: joint key failed 2";
                op.extra = "";
                m.obj = res;
                FtpActivity.getHandler(activity).sendMessage(m);
                activity.busy = false;
                return;
            }
            jointHdr = op.message.trim();
            if (jointHdr.length() > 4) jointHdr = jointHdr.substring(4).trim();
            else jointHdr = null;
            if ((jointHdr == null) || jointHdr.isEmpty() || (jointHdr.length() > 16)) {
                final Message m = FtpActivity.getHandler(activity).obtainMessage(errorWhat);
                res.success = true;
                res.level = 1;
                res.code = op.code;
                res.message = op.message;
                res.detail = "Error: joint key failed 2";
                op.extra = "";
                m.obj = res;
                FtpActivity.getHandler(activity).sendMessage(m);
                activity.busy = false;
                return;
            }
            // The same set, prepare and run order as the picture pass, now with the video list and
            // the second key pair.
            activity.session.setJointTransfer(videos, jointkey2, jointHdr);
            op = activity.session.prepareJointTransfer();
            if (!op.success) {
                activity.session.disconnectQuietly();
                final Message m = FtpActivity.getHandler(activity).obtainMessage(80004);
                res.success = true;
                res.level = 1;
                m.obj = res;
                FtpActivity.getHandler(activity).sendMessage(m);
                activity.busy = false;
                return;
            }
            if (op.code < 200 || op.code >= 300) {
                final Message m = FtpActivity.getHandler(activity).obtainMessage(errorWhat);
                res.success = true;
                res.level = 1;
                res.code = op.code;
                res.message = op.message;
                res.detail = "Error: joint transfer prepare failed 2";
                m.obj = res;
                FtpActivity.getHandler(activity).sendMessage(m);
                activity.busy = false;
                return;
            }
            final OperationResult videoTransfer = activity.session.runJointTransfer();
            if (!videoTransfer.success) {
                activity.session.disconnectQuietly();
                final Message m = FtpActivity.getHandler(activity).obtainMessage(80004);
                res.message = videoTransfer.message;
                res.success = true;
                res.level = 1;
                m.obj = res;
                FtpActivity.getHandler(activity).sendMessage(m);
                activity.busy = false;
                return;
            }
            // Report after videos: level holds the locally skipped count, the skip figure in
            // message adds the session's skipped count to it, and "C:" shows countTotal. The code
            // comes from the video transfer.
            final Message m = FtpActivity.getHandler(activity).obtainMessage(successWhat);
            res.success = true;
            res.level = skipped;
            res.code = videoTransfer.code;
            res.message = activity.getResources().getString(R.string.txt_transfersuccess) + activity.session.getSentCount() + " " +
                    activity.getResources().getString(R.string.txt_transferskip) + (activity.session.getSkippedCount() + skipped) + " " +
                    activity.getResources().getString(R.string.txt_transferfail) + activity.session.getFailedCount() + " C:(" + countTotal + ") ";
            res.detail = res.bytes > 0 ? "Success" : "Done";
            m.obj = res;
            FtpActivity.getHandler(activity).sendMessage(m);
            activity.busy = false;
            return;
        }
        // Picture-only report: unlike the video branch, level holds countTotal rather than
        // skipped, and the code comes from the picture transfer.
        final Message m = FtpActivity.getHandler(activity).obtainMessage(successWhat);
        res.success = true;
        res.level = countTotal;
        res.code = transfer.code;
        res.message = activity.getResources().getString(R.string.txt_transfersuccess) + activity.session.getSentCount() + " " +
                activity.getResources().getString(R.string.txt_transferskip) + (activity.session.getSkippedCount() + skipped) + " " +
                activity.getResources().getString(R.string.txt_transferfail) + activity.session.getFailedCount() + " Count:(" + countTotal + ")";
        res.detail = res.bytes > 0 ? "Success" : "Done";
        m.obj = res;
        FtpActivity.getHandler(activity).sendMessage(m);
        activity.busy = false;
    }

}
