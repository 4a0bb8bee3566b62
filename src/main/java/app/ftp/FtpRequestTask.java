/*
 * Worker thread that sends one command through the activity's session and reports the reply to the
 * UI as a single Handler message. When the session is extended it calls sendCommandWithData with
 * the kind value; otherwise it calls sendSimpleCommand. The reply code then picks successCode or
 * failCode. The two mode branches share these steps and differ only in closing the session after
 * the reply, and in each one busy is cleared as the last step.
 */
package app.ftp;

import android.os.Handler;
import android.os.Message;

import com.meltanor.xfilea.FtpActivity;

/**
 * Sends a single command and reports the reply to the activity.
 *
 * 1) session.ensureConnected().success, then sendCommandWithData(kind, command, argument)
 *    when the session is extended, else sendSimpleCommand(command, argument)
 * 2) ok (code 200~299) -> uiHandler.obtainMessage(successCode) + OperationResult
 * 3) otherwise -> uiHandler.obtainMessage(failCode)
 * 4) connect or send failure -> 80004
 * 5) busy=false
 *
 * Mode 0 keeps the connection open, other modes close it after the reply.
 */
public final class FtpRequestTask extends Thread {
    public final FtpActivity activity;
    public final String command;
    public final String argument;
    /**
     * Passed only to sendCommandWithData, so it has no effect when the session is not extended.
     */
    public final int kind;
    public final int successCode;
    public final int failCode;
    public final int mode;

    public FtpRequestTask(FtpActivity activity, String command, String argument, int kind,
                          int successCode, int failCode, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.command = command;
        this.argument = argument;
        this.kind = kind;
        this.successCode = successCode;
        this.failCode = failCode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:

                Message request_mode_0;
                OperationResult result_operation;
                Handler activity_uiHandler_request_mode_0;
                int code_mode_0;
                result_operation = new OperationResult();
                OperationResult response;
                // A connection failure and an unsuccessful send both skip this block and reach the
                // 80004 tail below, so the posted result cannot tell them apart.
                if (activity.session.ensureConnected().success) {
                    if (activity.session.extendedSession) {
                        response = activity.session.sendCommandWithData(kind, command, argument);
                    } else {
                        response = activity.session.sendSimpleCommand(command, argument);
                    }
                    if (response.success) {
                        // Codes 200 to 299 choose successCode. For example, 226 is accepted, while
                        // 450 goes to failCode.
                        if (response.code >= 200 && response.code < 300) {
                            activity_uiHandler_request_mode_0 = activity.uiHandler;
                            code_mode_0 = successCode;
                        } else {
                            activity_uiHandler_request_mode_0 = activity.uiHandler;
                            code_mode_0 = failCode;
                        }
                        request_mode_0 = activity_uiHandler_request_mode_0.obtainMessage(code_mode_0);
                        result_operation.success = true;
                        result_operation.level = 1;
                        // Message, detail, code and count are copied from the reply, so the
                        // receiver sees the server's answer for both outcomes.
                        result_operation.message = response.message;
                        result_operation.detail = response.detail;
                        result_operation.code = response.code;
                        result_operation.count = response.count;
                        request_mode_0.obj = result_operation;
                        activity.uiHandler.sendMessage(request_mode_0);
                        activity.busy = false;
                        return;
                    }
                }
                // Reached on a connection failure or an unsuccessful send: the session is dropped
                // and an empty result marked success with level 1 is posted under 80004.
                activity.session.disconnectQuietly();
                request_mode_0 = activity.uiHandler.obtainMessage(80004);
                result_operation.success = true;
                result_operation.level = 1;
                request_mode_0.obj = result_operation;
                activity.uiHandler.sendMessage(request_mode_0);
                activity.busy = false;
                return;
            // Identical to mode 0, except that the session is closed once a reply has been
            // received.
            default:

                Message request_default;
                OperationResult result_operation1;
                Handler activity_uiHandler_request_default;
                int code_default;
                OperationResult request_result2;
                result_operation1 = new OperationResult();
                if (activity.session.ensureConnected().success) {
                    if (activity.session.extendedSession) {
                        request_result2 = activity.session.sendCommandWithData(kind, command, argument);
                    } else {
                        request_result2 = activity.session.sendSimpleCommand(command, argument);
                    }
                    if (request_result2.success) {
                        if (request_result2.code >= 200 && request_result2.code < 300) {
                            activity_uiHandler_request_default = activity.uiHandler;
                            code_default = successCode;
                        } else {
                            activity_uiHandler_request_default = activity.uiHandler;
                            code_default = failCode;
                        }
                        request_default = activity_uiHandler_request_default.obtainMessage(code_default);
                        // The session is closed after the message is obtained and before it is
                        // posted, so the connection is already gone when the message is queued.
                        activity.session.disconnectQuietly();
                        result_operation1.success = true;
                        result_operation1.level = 1;
                        result_operation1.message = request_result2.message;
                        result_operation1.detail = request_result2.detail;
                        result_operation1.code = request_result2.code;
                        result_operation1.count = request_result2.count;
                        request_default.obj = result_operation1;
                        activity.uiHandler.sendMessage(request_default);
                        activity.busy = false;
                        return;
                    }
                }
                // Failures in this branch end the same way as in mode 0, with an 80004 message.
                activity.session.disconnectQuietly();
                request_default = activity.uiHandler.obtainMessage(80004);
                result_operation1.success = true;
                result_operation1.level = 1;
                request_default.obj = result_operation1;
                activity.uiHandler.sendMessage(request_default);
                activity.busy = false;
                return;
        }
    }
}
