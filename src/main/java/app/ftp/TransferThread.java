package app.ftp;

import com.meltanor.xfilea.FtpActivity;

/**
 * The screen's long jobs off the UI thread. Mode 0 logs in and lists the first folder, 1
 * disconnects and returns to the main screen, 2 finds the server's IPv6 address in the mailbox, 3
 * sends a Wake-on-LAN packet. Each reports through activity.handler and then clears activity.busy.
 */
public final class TransferThread extends Thread {
    public final FtpActivity activity;
    public final int mode;

    public TransferThread(final FtpActivity activity, final int mode) {
        super();
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                login();
                break;
            case 1:
                disconnect();
                break;
            case 2:
                mailLookup();
                break;
            default:
                wakeUp();
                break;
        }
        activity.busy = false;
    }

    private void login() {
        // TODO(ftp core helper)
    }

    private void disconnect() {
        // TODO(ftp core helper)
    }

    private void mailLookup() {
        // TODO(mail helper)
    }

    private void wakeUp() {
        // TODO(mail helper)
    }
}
