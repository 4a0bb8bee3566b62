/*
 * Worker thread that sends one command through the activity's session and turns the reply into a
 * single Handler message for the UI. Both branches of run follow the same order: check the
 * connection, send the command, choose successCode or failCode from the reply code, copy the reply
 * into a fresh OperationResult, post it, and clear activity.busy. They differ only in whether the
 * session is closed after the reply.
 */
package app.ftp;

import android.os.Handler;
import android.os.Message;

import com.meltanor.xfilea.FtpActivity;

/**
 * FtpCommandTask: sends a single command and reports the reply to the activity.
 *
 * 1) session.ensureConnected().success && session.sendSimpleCommand(command, argument)
 * 2) ok (code 200~299) -> uiHandler.obtainMessage(successCode)
 * 3) otherwise -> uiHandler.obtainMessage(failCode)
 * 4) connect or send failure -> 80004
 * 5) busy=false
 *
 * Mode 0 keeps the connection open, other modes close it after the reply.
 */
public final class FtpCommandTask extends Thread {
    public final FtpActivity activity;
    public final String command;
    public final String argument;
    public final int successCode;
    public final int failCode;
    /**
     * Only the value 0 is matched, so negative values take the closing branch too.
     */
    public final int mode;

    public FtpCommandTask(FtpActivity activity, String command, String argument, int successCode, int failCode, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.command = command;
        this.argument = argument;
        this.successCode = successCode;
        this.failCode = failCode;
    }

    /**
     * Every path through run posts exactly one message and then sets activity.busy to false before
     * returning.
     */
    @Override
    public final void run() {
        switch (mode) {
            case 0:

                OperationResult operationResult_cmd_mode_0;
                OperationResult command_result1;
                Message command_mode_0;
                Handler activity_uiHandler_cmd_mode_0;
                int code_mode_0;
                operationResult_cmd_mode_0 = new OperationResult();
                // A failed connection check drops the session and posts 80004. The result is still
                // marked success with level 1, so only the message code 80004 sets this case apart
                // from a real reply.
                if (!activity.session.ensureConnected().success) {
                    activity.session.disconnectQuietly();
                    command_mode_0 = activity.uiHandler.obtainMessage(80004);
                    operationResult_cmd_mode_0.success = true;
                    operationResult_cmd_mode_0.level = 1;
                    command_mode_0.obj = operationResult_cmd_mode_0;
                    activity.uiHandler.sendMessage(command_mode_0);
                    activity.busy = false;
                    return;
                }
                command_result1 = activity.session.sendSimpleCommand(command, argument);
                // A false success from sending is handled the same way as a failed connection: the
                // same 80004 message with an empty result.
                if (!command_result1.success) {
                    activity.session.disconnectQuietly();
                    command_mode_0 = activity.uiHandler.obtainMessage(80004);
                    operationResult_cmd_mode_0.success = true;
                    operationResult_cmd_mode_0.level = 1;
                    command_mode_0.obj = operationResult_cmd_mode_0;
                    activity.uiHandler.sendMessage(command_mode_0);
                    activity.busy = false;
                    return;
                }
                // Only codes 200 to 299 count as accepted. For example, 250 picks successCode,
                // while 350 or 550 picks failCode.
                if (command_result1.code >= 200 && command_result1.code < 300) {
                    activity_uiHandler_cmd_mode_0 = activity.uiHandler;
                    code_mode_0 = successCode;
                } else {
                    activity_uiHandler_cmd_mode_0 = activity.uiHandler;
                    code_mode_0 = failCode;
                }
                command_mode_0 = activity_uiHandler_cmd_mode_0.obtainMessage(code_mode_0);
                operationResult_cmd_mode_0.success = true;
                operationResult_cmd_mode_0.level = 1;
                // The reply's message, detail, code and count are copied into the new result, so
                // the server's text reaches the UI under both successCode and failCode.
                operationResult_cmd_mode_0.message = command_result1.message;
                operationResult_cmd_mode_0.detail = command_result1.detail;
                operationResult_cmd_mode_0.code = command_result1.code;
                operationResult_cmd_mode_0.count = command_result1.count;
                command_mode_0.obj = operationResult_cmd_mode_0;
                activity.uiHandler.sendMessage(command_mode_0);
                activity.busy = false;
                return;
            // Any mode other than 0 runs the same steps as mode 0 up to the choice of message
            // code.
            default:

                OperationResult operationResult_cmd_default;
                OperationResult command_result2;
                Message command_default;
                Handler activity_uiHandler_cmd_default;
                int code_default;
                operationResult_cmd_default = new OperationResult();
                // Failures here behave as in mode 0: the session is dropped and an empty result
                // marked success with level 1 is posted under 80004.
                if (!activity.session.ensureConnected().success) {
                    activity.session.disconnectQuietly();
                    command_default = activity.uiHandler.obtainMessage(80004);
                    operationResult_cmd_default.success = true;
                    operationResult_cmd_default.level = 1;
                    command_default.obj = operationResult_cmd_default;
                    activity.uiHandler.sendMessage(command_default);
                    activity.busy = false;
                    return;
                }
                command_result2 = activity.session.sendSimpleCommand(command, argument);
                if (!command_result2.success) {
                    activity.session.disconnectQuietly();
                    command_default = activity.uiHandler.obtainMessage(80004);
                    operationResult_cmd_default.success = true;
                    operationResult_cmd_default.level = 1;
                    command_default.obj = operationResult_cmd_default;
                    activity.uiHandler.sendMessage(command_default);
                    activity.busy = false;
                    return;
                }
                // The same 200 to 299 rule decides between successCode and failCode.
                if (command_result2.code >= 200 && command_result2.code < 300) {
                    activity_uiHandler_cmd_default = activity.uiHandler;
                    code_default = successCode;
                } else {
                    activity_uiHandler_cmd_default = activity.uiHandler;
                    code_default = failCode;
                }
                command_default = activity_uiHandler_cmd_default.obtainMessage(code_default);
                // The session is closed after the message is obtained but before it is posted, so
                // the connection is already gone when the message is queued.
                activity.session.disconnectQuietly();
                operationResult_cmd_default.success = true;
                operationResult_cmd_default.level = 1;
                operationResult_cmd_default.message = command_result2.message;
                operationResult_cmd_default.detail = command_result2.detail;
                operationResult_cmd_default.code = command_result2.code;
                operationResult_cmd_default.count = command_result2.count;
                command_default.obj = operationResult_cmd_default;
                activity.uiHandler.sendMessage(command_default);
                // busy is cleared last, after the message has been queued.
                activity.busy = false;
                return;
        }
    }
}
