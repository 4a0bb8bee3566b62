/*
 * Keeps one FTP login alive for the file browser and sends every command, listing and checked
 * transfer through the client that tlsLogin selects, so all paths share replyCode, replyText and
 * lastCommandTime. ensureConnected is the gate each task calls first: from idle time and
 * checkConnection it decides whether to reuse the connection, probe it with NOOP, or log in anew
 * through logIn, which also reads the FEAT features and restores currentDir. Listings and
 * transfers call setFixedRequest before any data connection opens. Uploads go in order
 * setJointTransfer, prepareJointTransfer, runJointTransfer, with the counters read afterwards. The
 * static fields outlive the instance so the screen can restore its state.
 */
package app.ftp;

import android.os.Environment;
import android.util.Base64;

import com.meltanor.xfilea.GApplication;

import ftpcore.BaseFtpClient;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.util.TrustManagerUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The file browser's FTP session. It logs in with the client that tlsLogin picks (tlsClient,
 * explicit TLS, or plainClient), learns from the server's FEAT reply what it offers (version,
 * administrator, HTTP link port and scheme, link signing key), keeps the current folder, sends
 * commands and returns their replies as OperationResult (code the reply code, message the
 * reply text), lists folders into FileEntry lists and runs the checked transfers through the
 * client. Every data connection first gets the fixed-port request built from the user name and
 * the handshake code (see fixedRequest). The tasks call it
 * from their own threads, one task at a time.
 */
public final class FtpSession {
    /** Sort type kept in the screen's saved state ("Lastsorttype"). */
    public static int lastSortType = 0;
    /** Folder offered again after the screen was recreated ("Lastdir"); each listing sets it. */
    public static String lastDir = "";
    /** User name of the last login. */
    public static String cachedUsername = "";
    /** Base URL of the last login's links ("Lasturl"); the screen keeps its state only when set. */
    public static String lastUrl = "";

    /**
     * Connection settings that logIn reads on every login, so a change takes effect only at the
     * next login; buildBaseUrl treats an address containing ':' as IPv6.
     */
    public String serverAddress = "";
    public int port = 21;
    public String userName = "";
    public String password = "";
    /** Handshake code, part of the fixed-port request of every data connection. */
    public int shakeCode = 0;
    /** Response code; its last four characters come back when fixCheckResponse is set. */
    public String responseCode = "";
    public String backupDir = "";
    public boolean backupEnabled = false;
    /**
     * Chooses tlsClient over plainClient in every method, so it must not change while a connection
     * is open: closeClient, the counters and the fixed-port request all act on the client it
     * currently names.
     */
    public boolean tlsLogin = false;
    /** PROT P instead of PROT C after a TLS login. */
    public boolean dataSsl = false;
    /** Trust only the system's certificates on a TLS login. */
    public boolean sslSystemOnly = false;
    /** Take the HTTPS link port when the server offers both. */
    public boolean httpsFirst = false;
    public boolean httpExtendPass = false;
    /** Send protected commands with their retries (extendedSession after the login). */
    public boolean cmdProtect = false;
    public boolean fixedPortEnabled = true;
    /**
     * Goes into the fixed-port request as its flag (1 or 0), so toggling it changes the request
     * sent for every data connection.
     */
    public boolean fixCheckResponse = false;
    /** Connect and socket timeout in milliseconds. */
    public int tcpTimeout = 32000;
    /** After this many milliseconds without a command the connection is checked before use. */
    public long innerTimeout = 35000L;
    /** After this many milliseconds without a command the session logs in again; 0 never. */
    public long reconnectTimeout = 0L;

    /**
     * Only the client that tlsLogin names is used. ensureConnected returns level -1 when it is
     * null, but sendSimpleCommand, listFiles and the counter getters use it directly, so the
     * client for the current mode must be set before they run.
     */
    public SyncClient tlsClient = null;
    public FileSyncClient plainClient = null;

    /** Server version as major * 100 + minor. */
    public int serverVersion = 0;
    /** The user is the server's administrator. */
    public boolean adminUser = false;
    /** Links are https rather than http. */
    public boolean useHttps = false;
    /**
     * Both are set by readFeatures from the trimmed XLNK value; signLinks is true exactly when
     * that key is non-empty.
     */
    public boolean signLinks = false;
    public String linkKey = "";
    /** Hash function number the server reports. */
    public int hashFunction = 0;
    /** Protected commands go through sendCommandWithData with their retries. */
    public boolean extendedSession = false;
    /** Absolute path of the current remote folder. */
    public String currentDir = "/";
    /** Set when the link may have been lost (the app was in the background): checked before use. */
    public volatile boolean checkConnection = false;
    /** Check the link with checkStatus before a download runs. */
    public boolean checkBeforeTransfer = false;

    /**
     * Link port chosen by readFeatures: the XHTS port when useHttps is set, else the XHTP port. It
     * is 0 when the server reports neither, and buildBaseUrl then writes ":0" into the URL.
     */
    private int httpPort = 0;
    /**
     * Last reply code and trimmed text, overwritten by every command, listing, login and transfer;
     * getReplyCode and getReplyText expose them.
     */
    private int replyCode = 0;
    private String replyText = "";
    /**
     * Milliseconds of the last command that got a reply. It stays 0 until the first login, so idle
     * time reads as very large.
     */
    private long lastCommandTime = 0L;
    private int reconnectCount = 0;
    /**
     * Set after the first successful login and never cleared here, so every later logIn returns to
     * currentDir with CWD instead of asking for PWD.
     */
    private boolean loggedIn = false;
    private String downloadDir = "";
    /**
     * Written by the task thread and read by cancelTransfer on the UI thread, hence volatile. It
     * is true only from prepareJointTransfer until runJointTransfer ends or the next
     * ensureConnected or prepareTransfer.
     */
    private volatile boolean transferRunning = false;

    /**
     * SHA-256 of the text's UTF-8 bytes as 64 lowercase hex digits.
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte value : digest) {
                // value & 0xFF turns the signed byte into 0..255 so that -1 prints as "ff", and
                // %02x keeps the leading zero, e.g. 10 becomes "0a".
                hex.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this only wraps a checked exception
            // that is not expected into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the client that tlsLogin names; it is null when that field is unset.
     */
    private BaseFtpClient client() {
        return tlsLogin ? tlsClient : plainClient;
    }

    /**
     * Makes sure the session is logged in: the first call logs in; later calls log in again when
     * the connection is gone or idle past reconnectTimeout, and check it with NOOP first when
     * checkConnection is set or it was idle past innerTimeout. success false means no connection,
     * with the reason in message.
     */
    public OperationResult ensureConnected() {
        // A new connection cycle closes the window in which cancelTransfer may abort;
        // prepareJointTransfer opens it again.
        transferRunning = false;
        BaseFtpClient client = client();
        if (client == null) {
            OperationResult result = new OperationResult();
            result.level = -1;
            result.message = "Error: no client";
            return result;
        }
        // Idle time in milliseconds, e.g. with innerTimeout 35000 and the last command 40 s ago,
        // idle is 40000 and the NOOP check runs.
        long idle = System.currentTimeMillis() - lastCommandTime;
        boolean check = checkConnection || ((innerTimeout > 0L) && (idle >= innerTimeout));
        // Cleared before use, so one return from the background causes only one check.
        checkConnection = false;
        if (client.isConnected()) {
            // reconnectTimeout takes precedence over the NOOP check: a connection idle that long
            // is dropped and rebuilt even if it would still answer.
            if ((reconnectTimeout > 0L) && (idle >= reconnectTimeout)) {
                disconnectQuietly();
            } else if (!check) {
                OperationResult result = new OperationResult();
                result.success = true;
                return result;
            } else {
                // A 2xx NOOP reply keeps the connection, and that reply is returned as the result
                // with lastCommandTime refreshed.
                OperationResult result = sendSimpleCommand("NOOP", null);
                if (result.success && FTPReply.isPositiveCompletion(result.code)) {
                    return result;
                }
                // A lost connection or a non-2xx NOOP reply drops the client before the fresh
                // login below.
                closeClient();
            }
            // Counted only when a live connection is replaced; a first login, or one after the
            // socket had already closed, is not counted.
            reconnectCount++;
        }
        // Reached on the first call, when the connection is gone, or after one of the two drops
        // above.
        return logIn(client);
    }

    /**
     * Connects, logs in, reads FEAT, and goes to the start folder (PWD) or, after a reconnect, back
     * to currentDir.
     */
    private OperationResult logIn(BaseFtpClient client) {
        OperationResult result = new OperationResult();
        try {
            // Encoding and timeouts are applied before connect so the connect itself uses
            // tcpTimeout; the data timeout takes the same milliseconds as a Duration.
            client.setControlEncoding("UTF-8");
            client.setConnectTimeout(tcpTimeout);
            client.setDefaultTimeout(tcpTimeout);
            client.setDataTimeout(Duration.ofMillis(tcpTimeout));
            // With sslSystemOnly the TLS client trusts only the platform's default trust store,
            // which is what a null key store asks TrustManagerUtils for.
            if (tlsLogin && sslSystemOnly) {
                tlsClient.trustManager = TrustManagerUtils.getDefaultTrustManager(null);
            }
            client.connect(serverAddress, port);
            // The socket timeout needs an open socket, so it comes after connect.
            client.setSoTimeout(tcpTimeout);
            // A non-2xx greeting ends the login; failLogin records that reply and closes the
            // client.
            if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
                return failLogin(client, result, "Error: connect refused, ");
            }
            if (!client.login(userName, password)) {
                return failLogin(client, result, "Error: login failed, ");
            }
            // PBSZ 0 has to come before PROT on a TLS session. PROT P encrypts the data channel
            // and PROT C leaves it clear.
            if (tlsLogin) {
                tlsClient.sendCommand("PBSZ", "0");
                tlsClient.setProtection(dataSsl ? "P" : "C");
            }
            // Passive mode makes the client open each data connection itself.
            client.enterLocalPassiveMode();
            // Features are read on every login, so a change in the server's ports or link key is
            // picked up after a reconnect.
            readFeatures(client);
            // After a reconnect the user stays in the folder they were in; if CWD is refused the
            // session falls back to the root.
            if (loggedIn) {
                if (!FTPReply.isPositiveCompletion(client.sendCommand("CWD", currentDir))) {
                    currentDir = "/";
                }
            } else {
                String dir = client.printWorkingDirectory();
                // A null or empty PWD answer is taken as the root.
                currentDir = (dir == null) || dir.isEmpty() ? "/" : dir;
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            e.printStackTrace();
            closeClient();
            result.level = 1;
            result.message = "Error: " + e;
            return result;
        }
        loggedIn = true;
        // extendedSession follows cmdProtect only once a login has succeeded.
        extendedSession = cmdProtect;
        cachedUsername = userName;
        // lastUrl is rebuilt from the port and scheme just read from FEAT.
        lastUrl = buildBaseUrl();
        lastCommandTime = System.currentTimeMillis();
        // The result carries the reply to the last command sent during the login, CWD or PWD, not
        // the reply to the login itself.
        replyCode = client.getReplyCode();
        replyText = client.getReplyString().trim();
        result.success = true;
        result.code = replyCode;
        result.message = replyText;
        return result;
    }

    /**
     * Copies the reply before closeClient resets the client, so the message keeps the server's own
     * reason after the given prefix.
     */
    private OperationResult failLogin(BaseFtpClient client, OperationResult result, String reason) {
        replyCode = client.getReplyCode();
        replyText = client.getReplyString().trim();
        closeClient();
        result.level = 1;
        result.code = replyCode;
        result.message = reason + replyText;
        return result;
    }

    private void readFeatures(BaseFtpClient client) throws IOException {
        // Missing or unparsable numbers read as 0 through featureNumber, so a server without these
        // features gives version 0 and no link ports.
        serverVersion = featureNumber(client, "XVER");
        adminUser = client.hasFeature("XADM");
        int plainPort = featureNumber(client, "XHTP");
        int securePort = featureNumber(client, "XHTS");
        // HTTPS is chosen when the server offers an HTTPS port and either httpsFirst is set or no
        // HTTP port is offered. For example, XHTP 8080 with XHTS 8443 gives HTTP on 8080 unless
        // httpsFirst is set, while XHTS 8443 alone gives HTTPS on 8443.
        useHttps = (securePort > 0) && (httpsFirst || (plainPort <= 0));
        httpPort = useHttps ? securePort : plainPort;
        String key = client.featureValue("XLNK");
        linkKey = key == null ? "" : key.trim();
        signLinks = !linkKey.isEmpty();
        hashFunction = featureNumber(client, "XHSH");
    }

    /**
     * Trims and parses the FEAT value; an absent feature or non-numeric text gives 0 instead of an
     * error.
     */
    private static int featureNumber(BaseFtpClient client, String feature) throws IOException {
        String value = client.featureValue(feature);
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Sends QUIT and closes the connection, ignoring every error. The next ensureConnected logs
     * in again.
     */
    public void disconnectQuietly() {
        BaseFtpClient client = client();
        if (client == null) {
            return;
        }
        try {
            // logout sends QUIT only on a live connection; its errors are logged and closeClient
            // runs anyway.
            if (client.isConnected()) {
                client.logout();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        closeClient();
    }

    /**
     * Closes the client that tlsLogin names: the TLS client is reset and the plain client
     * disconnected. A null client is skipped and errors are only logged.
     */
    private void closeClient() {
        try {
            if (tlsLogin) {
                if (tlsClient != null) {
                    tlsClient.reset();
                }
            } else if (plainClient != null) {
                plainClient.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one command. success true means a reply came (code its code, message the
     * whole reply text, e.g. "250 \"/music\" is current directory"); false means the connection
     * failed, with the error in message.
     */
    public OperationResult sendSimpleCommand(String command, String argument) {
        OperationResult result = new OperationResult();
        BaseFtpClient client = client();
        try {
            // A reply with any code counts as success here, so callers check the code themselves,
            // as ensureConnected and checkStatus do with isPositiveCompletion.
            replyCode = client.sendCommand(command, argument);
            replyText = client.getReplyString().trim();
            // Only a command that got a reply refreshes the idle clock.
            lastCommandTime = System.currentTimeMillis();
            result.success = true;
            result.code = replyCode;
            result.message = replyText;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result.level = -1;
            result.message = "Error: " + e;
        }
        return result;
    }

    /**
     * A protected command: sent like sendSimpleCommand, and when the connection fails, sent again
     * after a new login, up to retries times.
     */
    public OperationResult sendCommandWithData(int retries, String command, String argument) {
        // The first send does not count against retries.
        OperationResult result = sendSimpleCommand(command, argument);
        // retries 0 sends once. retries 2 allows at most three sends, each retry closing the
        // client and logging in again; a failed login uses up an attempt and the earlier error
        // result is kept.
        for (int attempt = 0; !result.success && (attempt < retries); attempt++) {
            closeClient();
            reconnectCount++;
            if (ensureConnected().success) {
                result = sendSimpleCommand(command, argument);
            }
        }
        return result;
    }

    /**
     * Checks the connection with NOOP; level is 0 for a positive reply and -1 otherwise. kind
     * 1 is the check before a transfer.
     */
    public OperationResult checkStatus(int kind) {
        OperationResult result = sendSimpleCommand("NOOP", null);
        // A reply that came but was not 2xx is marked level -1 while success stays true; a lost
        // connection already has level -1 from sendSimpleCommand.
        if (result.success && !FTPReply.isPositiveCompletion(result.code)) {
            result.level = -1;
        }
        return result;
    }

    /**
     * The entries of a remote folder (MLSD; path null lists the server's current folder), without
     * "." and "..". A folder the server refuses gives an empty list, its reply in getReplyCode;
     * a data connection that fails its check throws.
     */
    public ArrayList<FileEntry> listFiles(String path) throws IOException {
        BaseFtpClient client = client();
        // The fixed-port request must be on the client before mlistDir opens the data connection.
        setFixedRequest();
        FTPFile[] files = client.mlistDir(path);
        // After the server's 1xx reply the client drops a data connection that fails its
        // fixed-port check: its reply is read and the listing fails.
        if (FTPReply.isPositivePreliminary(client.getReplyCode())) {
            client.completePendingCommand();
            throw new IOException("Error: data connection check failed");
        }
        // Read after the 1xx check, so these hold the MLSD completion or the refusal.
        replyCode = client.getReplyCode();
        replyText = client.getReplyString().trim();
        lastCommandTime = System.currentTimeMillis();
        ArrayList<FileEntry> list = new ArrayList<>();
        // Skips null entries, nameless entries and the empty, "." and ".." names.
        for (FTPFile file : files) {
            if ((file == null) || (file.getName() == null)) {
                continue;
            }
            String name = file.getName();
            if (name.isEmpty() || name.equals(".") || name.equals("..")) {
                continue;
            }
            FileEntry entry = new FileEntry();
            entry.name = name;
            entry.uri = name;
            entry.isDirectory = file.isDirectory();
            // Folders get type 0 and size 0; a file's negative (unknown) size is clamped to 0, and
            // its type comes from its name.
            entry.fileType = entry.isDirectory ? 0 : FileEntry.typeOfName(name);
            entry.size = entry.isDirectory ? 0L : Math.max(file.getSize(), 0L);
            Calendar time = file.getTimestamp();
            // Stored in seconds since the epoch; a missing timestamp becomes 0.
            entry.modified = time == null ? 0L : time.getTimeInMillis() / 1000L;
            list.add(entry);
        }
        return list;
    }

    /**
     * The listing the screen shows: entry 0 stands for the folder itself ("/" at the root) or its
     * parent (".."), then the entries of path, or of currentDir when path is null.
     */
    public ArrayList<FileEntry> listDirectory(String path) throws IOException {
        // With path null, currentDir is passed to listFiles as an explicit path rather than null.
        String folder = path == null ? currentDir : path;
        ArrayList<FileEntry> list = listFiles(folder);
        FileEntry folderEntry = new FileEntry();
        folderEntry.folderEntry = true;
        folderEntry.isDirectory = true;
        folderEntry.fileType = 0;
        // Any folder longer than one character counts as below the root: "/music" gives "..",
        // while "/" or an empty path gives "/".
        folderEntry.name = folder.length() > 1 ? ".." : "/";
        folderEntry.uri = folderEntry.name;
        // Inserted after the listing, so it is always at index 0, even for an empty folder.
        list.add(0, folderEntry);
        // lastDir takes currentDir, not path, so listing another folder by path does not change
        // the folder that is restored.
        lastDir = currentDir;
        return list;
    }

    /**
     * Every data connection starts with the fixed-port request: the Base64 (no padding) of
     * SHA-256(userName:shakeCode:flag), 43 characters, flag 1 when the reply with the last four
     * characters of responseCode is expected.
     */
    private void setFixedRequest() {
        // For example, user "u", shakeCode 7 and fixCheckResponse false hash the text "u:7:0".
        String text = userName + ":" + shakeCode + ":" + (fixCheckResponse ? 1 : 0);
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // A 32-byte digest in Base64 without padding or line breaks gives the 43 characters.
        String request = Base64.encodeToString(digest, Base64.NO_PADDING | Base64.NO_WRAP);
        // The request and the expected reply go to the client that tlsLogin names, which must
        // exist, since neither branch checks for null.
        if (tlsLogin) {
            tlsClient.fixedRequest = request;
            tlsClient.fixedReply = responseCode;
        } else {
            plainClient.fixedRequest = request;
            plainClient.fixedReply = responseCode;
        }
    }

    /**
     * Queues files for the next runJointTransfer into the server's current folder, with the JKEY
     * argument as the checksum prefix and the server's pin as its suffix. null clears the queue.
     */
    public void setJointTransfer(List files, String key, String pin) {
        // The list is copied, so later changes to the caller's list do not reach the client; null
        // passes through and clears the queue.
        ArrayList list = files == null ? null : new ArrayList(files);
        if (tlsLogin) {
            tlsClient.configure(list, pin, key, true);
            if (list != null) {
                // state is set to 1 only when a list is queued; a null list leaves state as it
                // was.
                tlsClient.state = 1;
            }
        } else {
            plainClient.configure(list, pin, key, true);
            if (list != null) {
                plainClient.state = 1;
            }
        }
    }

    /**
     * Readies the data connection of the next checked transfer (download queued on the client,
     * or upload queued by setJointTransfer): binary type and the fixed-port request. The reply of
     * TYPE I is returned.
     */
    public OperationResult prepareJointTransfer() {
        // The request is set before TYPE I, so it is in place for the transfer's data connection;
        // from here on cancelTransfer may send ABOR.
        setFixedRequest();
        transferRunning = true;
        return sendSimpleCommand("TYPE", "I");
    }

    /**
     * Runs the queued upload (STOR *). success true when the server confirmed the transfer,
     * code the number of files sent by this run.
     */
    public OperationResult runJointTransfer() {
        OperationResult result = new OperationResult();
        BaseFtpClient client = client();
        // Taken before the run so code is this run's difference, e.g. 5 before and 8 after gives
        // 3.
        long sentBefore = getSentCount();
        try {
            result.success = client.upload("STOR");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result.message = "Error: " + e;
        }
        // Runs whether the upload returned or threw, which ends the window for cancelTransfer.
        transferRunning = false;
        replyCode = client.getReplyCode();
        // A null reply string after a failed transfer becomes empty text.
        replyText = client.getReplyString() == null ? "" : client.getReplyString().trim();
        lastCommandTime = System.currentTimeMillis();
        result.code = (int) (getSentCount() - sentBefore);
        // Exception text set in the catch is kept; otherwise the reply text becomes the message.
        if (result.message == null) {
            result.message = replyText;
        }
        return result;
    }

    /**
     * Back pressed while a task runs: a running checked transfer is aborted with ABOR, sent off the
     * UI thread; the server closes the data connection and the transfer ends with what it has done.
     */
    public void cancelTransfer() {
        BaseFtpClient client = client();
        if (transferRunning && (client != null)) {
            // abort runs on a new thread so the UI thread never waits on the network; it acts on
            // the client that was current when Back was pressed.
            new Thread(() -> {
                try {
                    client.abort();
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /** Zeroes the done, skipped and failed file counts of the client. */
    public void resetCounters() {
        // The two clients name their counters differently; only the active client's counters are
        // zeroed.
        if (tlsLogin) {
            tlsClient.transferredCount = 0L;
            tlsClient.skippedCount = 0L;
            tlsClient.failedCount = 0L;
        } else {
            plainClient.filesDone = 0L;
            plainClient.filesSkipped = 0L;
            plainClient.filesFailed = 0L;
        }
    }

    /** Called before a download or a backup starts: fresh counts, nothing to cancel yet. */
    public void prepareTransfer() {
        resetCounters();
        transferRunning = false;
    }

    /** Files transferred since resetCounters. */
    public long getSentCount() {
        return tlsLogin ? tlsClient.transferredCount : plainClient.filesDone;
    }

    /** Files skipped since resetCounters. */
    public long getSkippedCount() {
        return tlsLogin ? tlsClient.skippedCount : plainClient.filesSkipped;
    }

    /** Files failed since resetCounters. */
    public long getFailedCount() {
        return tlsLogin ? tlsClient.failedCount : plainClient.filesFailed;
    }

    /**
     * Chooses the download folder: the public Download folder when special, else the app's own
     * Download folder under its external files dir.
     */
    public void setSpecialDownloadDir(boolean special) {
        // getExternalFilesDir returns null when shared storage is unavailable; downloadDir is then
        // empty, and prepareDownloadDir reports false.
        File dir = special ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                : GApplication.appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        downloadDir = dir == null ? "" : dir.getAbsolutePath();
    }

    /**
     * Chooses the download folder (see setSpecialDownloadDir), creates it when missing and gives
     * it to the client as its target; false when there is none.
     */
    public boolean prepareDownloadDir(boolean special) {
        setSpecialDownloadDir(special);
        if (downloadDir.isEmpty()) {
            return false;
        }
        File dir = new File(downloadDir);
        try {
            // An existing folder is used as it is; otherwise mkdirs must create it. A refusal or a
            // SecurityException returns false without touching the client's localDir.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        }
        // Only the active client's localDir is set, so switching tlsLogin afterwards needs another
        // call.
        if (tlsLogin) {
            tlsClient.localDir = downloadDir;
        } else {
            plainClient.localDir = downloadDir;
        }
        return true;
    }

    public String getDownloadDir() {
        return downloadDir;
    }

    /**
     * Start of every link: scheme, server address (IPv6 in brackets), HTTP port, "/".
     */
    public String buildBaseUrl() {
        // Any colon in the address is taken as an IPv6 literal and wrapped as [host]; the port is
        // written even when it is 0.
        String host = serverAddress.contains(":") ? "[" + serverAddress + "]" : serverAddress;
        return (useHttps ? "https" : "http") + "://" + host + ":" + httpPort + "/";
    }

    public int getHttpPort() {
        return httpPort;
    }

    /** Code of the last reply. */
    public int getReplyCode() {
        return replyCode;
    }

    /** Text of the last reply. */
    public String getReplyText() {
        return replyText;
    }

    public int getSocketTimeout() {
        return tcpTimeout;
    }

    /** innerTimeout in milliseconds. */
    public long getInnerTimeout() {
        return innerTimeout;
    }

    /** reconnectTimeout in seconds. */
    public long getIdleTimeoutSeconds() {
        // Integer division drops the remainder, e.g. 90500 ms reads as 90 seconds.
        return reconnectTimeout / 1000L;
    }

    /** How often the session logged in again. */
    public int getReconnectCount() {
        return reconnectCount;
    }

    /** The user is the server's administrator. */
    public boolean isAdmin() {
        return adminUser;
    }

    /** Logged in for backup mode. */
    public boolean isAltLogin() {
        return backupEnabled;
    }

    /** The control connection runs over TLS. */
    public boolean isCommandTls() {
        return tlsLogin;
    }

    public boolean isExtendedSession() {
        return extendedSession;
    }

    public boolean isUseHttps() {
        return useHttps;
    }
}
