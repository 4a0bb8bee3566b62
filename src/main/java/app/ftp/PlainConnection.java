package app.ftp;

import java.net.Socket;

import org.apache.commons.net.pop3.POP3Client;

/**
 * 純 POP3 連線（無 SSL/TLS）。
 */
public final class PlainConnection extends POP3Client {

    /**
     * The connected socket, or null. FtpActivity's Back handling shuts it down to stop a blocked
     * mail read.
     */
    public Socket socket() {
        return _socket_;
    }
}
