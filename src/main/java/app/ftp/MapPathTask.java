/*
 * Worker thread that, once the session is connected, first releases any mapped path kept in
 * GApplication.sessionTag with RMAP. It then maps the list entry at index with MAPF and posts the
 * returned path, signed when required, with activity.savedText in front. The labelled block lets a
 * connection or RMAP failure break out to the shared tail, which drops the session and posts
 * 80004; every other outcome posts its own message and returns. sessionTag is shared state: it is
 * cleared here and refilled from a 2xx MAPF reply.
 */
package app.ftp;

import android.os.Message;

import com.meltanor.xfilea.FtpActivity;
import com.meltanor.xfilea.GApplication;

/**
 * Maps the selected remote file with MAPF and posts the resulting link.
 *
 * A previously mapped path kept in GApplication.sessionTag is released with RMAP first.
 * When the session signs links, a short hash of the file name parts and the session key
 * is inserted into the mapped path.
 */
public final class MapPathTask extends Thread {
    public final FtpActivity activity;
    public final int index;
    public final int errorCode;
    public final int successCode;

    public MapPathTask(FtpActivity activity, int index, int successCode) {
        this.activity = activity;
        this.index = index;
        // Range errors and rejected MAPF replies are always posted under 80016; only a successful
        // mapping uses the caller's code.
        this.errorCode = 80016;
        this.successCode = successCode;
    }

    @Override
    public final void run() {
        OperationResult operationResult_MAP = new OperationResult();
        operationResult_MAP.success = false;
        Message MAP;
        mapping:
        {
            if (activity.session.ensureConnected().success) {
                String previousTag = GApplication.sessionTag;
                // Only a tag of 17 to 159 characters is released. The tag is cleared either way,
                // before RMAP is sent, so a failed RMAP leaves nothing to release on the next run.
                if (previousTag != null && previousTag.length() > 16 && GApplication.sessionTag.length() < 160) {
                    String mappedPathQuery = GApplication.sessionTag.trim();
                    GApplication.sessionTag = "";
                    if (!activity.session.sendSimpleCommand("RMAP", mappedPathQuery).success) {
                        break mapping;
                    }
                } else {
                    GApplication.sessionTag = "";
                }
                // Index 0 is rejected, as is any index at or past the list size. The error carries
                // code 500 and the session stays open.
                if (index <= 0 || index >= activity.items.size()) {
                    MAP = activity.uiHandler.obtainMessage(errorCode);
                    operationResult_MAP.success = true;
                    operationResult_MAP.level = 1;
                    operationResult_MAP.code = 500;
                    operationResult_MAP.message = "Out of range error";
                    MAP.obj = operationResult_MAP;
                    activity.uiHandler.sendMessage(MAP);
                    activity.busy = false;
                    return;
                }
                // selectedPosition is updated only after the index has passed the range check.
                activity.selectedPosition = index;
                String logicalPath = activity.items.get(index).uri;
                FtpSession session = activity.session;
                OperationResult mapfResponse = (session.extendedSession)
                        ? session.sendCommandWithData(4, "MAPF", logicalPath)
                        : session.sendSimpleCommand("MAPF", logicalPath);
                if (mapfResponse.success) {
                    // A reply counts only when its code is 2xx and its text is longer than 15
                    // characters; anything else falls through to the errorCode branch below.
                    if (mapfResponse.code >= 200 && mapfResponse.code < 300 && mapfResponse.message.length() > 15) {
                        // The first four characters of the trimmed reply are dropped. For example,
                        // "257 files/xyz_1_2.txt" gives "files/xyz_1_2.txt".
                        String path1 = mapfResponse.message.trim().substring(4).trim();
                        // The path is stored before signing, so the next RMAP receives the
                        // unsigned form.
                        GApplication.sessionTag = path1;
                        FtpSession signingSession = activity.session;
                        if (path1 != null && signingSession.signLinks && signingSession.linkKey.length() >= 36
                                && path1.length() > 16) {
                            // expects "<dir>/<name>"; name parts 1 and 2 (split on '_') are hashed with the key
                            String[] pathParts = path1.trim().split("/");
                            // Signing needs exactly two parts, so a path such as "a/b/c", which
                            // splits into three parts, is posted unsigned.
                            if (pathParts.length == 2) {
                                String fileName = pathParts[1];
                                // The name is cut at its first dot unless that dot is the first
                                // character, then split on '_'. For example, "xyz_1_2.txt" gives
                                // xyz, 1 and 2, and the hash input becomes "1_" + linkKey + "_2",
                                // with both name parts lowercased.
                                String[] nameParts = (fileName.indexOf(".") > 0
                                        ? fileName.substring(0, fileName.indexOf(".")) : fileName).trim().split("_");
                                if (nameParts.length >= 3) {
                                    String signature = FtpSession.hash(nameParts[1].toLowerCase() + "_"
                                            + signingSession.linkKey + "_" + nameParts[2].toLowerCase()).substring(0, 10);
                                    // The first ten characters of the hash are appended to the
                                    // folder part, e.g. "files_<signature>/xyz_1_2.txt".
                                    path1 = pathParts[0] + "_" + signature + "/" + pathParts[1];
                                }
                            }
                        }
                        // savedText is prepended to the path unchanged and sent as both message
                        // and detail.
                        String finalPathQuery = activity.savedText + path1;
                        MAP = activity.uiHandler.obtainMessage(successCode);
                        operationResult_MAP.success = true;
                        operationResult_MAP.level = 1;
                        operationResult_MAP.code = mapfResponse.code;
                        operationResult_MAP.message = finalPathQuery;
                        operationResult_MAP.detail = finalPathQuery;
                        mapfResponse.extra = "";
                        MAP.obj = operationResult_MAP;
                        activity.uiHandler.sendMessage(MAP);
                        activity.busy = false;
                        return;
                    }
                    // A non-2xx or too-short reply is posted under errorCode with the server's
                    // code and text, and the session stays open.
                    MAP = activity.uiHandler.obtainMessage(errorCode);
                    operationResult_MAP.success = true;
                    operationResult_MAP.level = 1;
                    operationResult_MAP.code = mapfResponse.code;
                    operationResult_MAP.message = mapfResponse.message;
                    MAP.obj = operationResult_MAP;
                    activity.uiHandler.sendMessage(MAP);
                    activity.busy = false;
                    return;
                }
            }
        }
        // Reached by a failed connection check, a failed RMAP, or an unsuccessful MAPF send.
        activity.session.disconnectQuietly();
        MAP = activity.uiHandler.obtainMessage(80004);
        operationResult_MAP.success = true;
        operationResult_MAP.level = 1;
        MAP.obj = operationResult_MAP;
        activity.uiHandler.sendMessage(MAP);
        activity.busy = false;
    }
}
