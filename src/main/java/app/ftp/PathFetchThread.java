/*
 * Runs a single GHOT or GTOP request on a background thread and passes the outcome to
 * activity.uiHandler as an OperationResult in msg.obj. The thread uses activity.session together
 * with the rest of the activity and writes activity.busy. Each path through run queues exactly one
 * message, and busy is reset only after that message is sent.
 */
package app.ftp;

import android.os.Message;

import com.meltanor.xfilea.FtpActivity;

/**
 * Asks the server for one path, with GHOT when hotOnly is set and GTOP otherwise. The path is
 * split into parent dir (detail) and name (extra). The thread posts successWhat, errorWhat,
 * or 80004 when the connection fails, then clears activity.busy.
 */
public final class PathFetchThread extends Thread {
    public final FtpActivity activity;
    /**
     * Message codes are fixed per instance. The connection-failure code 80004 is written directly
     * in run instead.
     */
    public final int errorWhat = 80016;
    public final boolean hotOnly;
    public final int successWhat = 80036;

    public PathFetchThread(final FtpActivity activity, final boolean hot) {
        super();
        this.activity = activity;
        hotOnly = hot;
    }

    @Override
    public void run() {
        Message msg;
        final OperationResult opResult = new OperationResult();

        // When the session cannot be connected, no command is sent and the connection is dropped
        // quietly.
        boolean connected = activity.session.ensureConnected().success;

        if (connected) {
            final String command = hotOnly ? "GHOT" : "GTOP";
            // Sent with a null argument, so the command carries no parameter.
            OperationResult cmdResult = activity.session.sendSimpleCommand(command, null);
            boolean ok = cmdResult.success;
            // A failed send is handled like a lost connection: the session is dropped and 80004 is
            // posted.
            if (!ok) {
                activity.session.disconnectQuietly();
                msg = activity.uiHandler.obtainMessage(80004);
                opResult.success = true;
                opResult.level = 1;
                msg.obj = opResult;
            } else if (cmdResult.code >= 200 && cmdResult.code < 300 && cmdResult.message.length() >= 5) {
                // For example, "250 /music/a.mp3" becomes "/music/a.mp3" once the code and
                // separator are dropped.
                opResult.message = cmdResult.message.trim().substring(4).trim();
                int slashIdx = opResult.message.lastIndexOf('/');
                // The path must be absolute, must not be a directory, and must not sit directly
                // under the root. "/a.mp3" is rejected because its last slash is at index 0.
                if (opResult.message.startsWith("/")
                        && !opResult.message.endsWith("/") && opResult.message.length() != 1
                        && slashIdx > 0) {
                    // For "/music/a.mp3", detail is "/music" and extra is "a.mp3".
                    opResult.detail = opResult.message.substring(0, slashIdx);
                    opResult.extra = opResult.message.substring(slashIdx + 1);
                    msg = activity.uiHandler.obtainMessage(successWhat);
                    opResult.success = true;
                    opResult.level = 1;
                    msg.obj = opResult;
                    activity.uiHandler.sendMessage(msg);
                    activity.busy = false;
                    // The early return keeps the shared send at the end from posting a second
                    // message.
                    return;
                } else {
                    msg = activity.uiHandler.obtainMessage(errorWhat);
                    opResult.success = true;
                    // Rejected replies are reported as code 500 whatever the server sent, with its
                    // raw text as message.
                    opResult.code = 500;
                    opResult.detail = "";
                    opResult.extra = "";
                    opResult.message = cmdResult.message;
                    msg.obj = opResult;
                }
            } else {
                // Non-2xx or too-short replies get the same error payload as rejected paths.
                msg = activity.uiHandler.obtainMessage(errorWhat);
                opResult.success = true;
                opResult.code = 500;
                opResult.detail = "";
                opResult.extra = "";
                opResult.message = cmdResult.message;
                msg.obj = opResult;
            }
        } else {
            activity.session.disconnectQuietly();
            msg = activity.uiHandler.obtainMessage(80004);
            opResult.success = true;
            opResult.level = 1;
            msg.obj = opResult;
        }

        activity.uiHandler.sendMessage(msg);
        // Cleared only after the message is queued, so busy stays set until the UI has been
        // notified.
        activity.busy = false;
    }
}
