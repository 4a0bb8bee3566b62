package app.ftp;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.net.pop3.POP3Client;
import org.apache.commons.net.util.SSLContextUtils;
import org.apache.commons.net.util.SSLSocketUtils;

/**
 * 以 SSL/TLS 建立的連線，預設使用 TLS。
 */
public final class SslConnection extends POP3Client {

    public final String protocol;
    public final boolean secure;
    public SSLContext sslContext;

    public SslConnection() {
        this.protocol = "TLS";
        this.secure = true;
        this.sslContext = null;
    }

    @Override
    protected final void _connectAction_() throws IOException {
        // The only constructor sets secure to true, so this wrap runs before every
        // super.connectAction(). TLS is therefore negotiated before any FTP reply is read.
        if (secure) {
            // The timeout is set on the plain socket before the handshake, so handshake reads are
            // bounded by the same timeout.
            _socket_.setSoTimeout(_timeout_);
            // The context is created once and reused by later connects on this object.
            if (sslContext == null) {
                sslContext = SSLContextUtils.createSSLContext(protocol, null, (TrustManager) null);
            }
            SSLSocketFactory factory = sslContext.getSocketFactory();
            String hostname = _hostname_ != null ? _hostname_ : getRemoteAddress().getHostAddress();
            int port = _socket_.getPort();
            // With autoClose true, closing the SSL socket also closes the wrapped plain socket.
            SSLSocket sslSocket = (SSLSocket) factory.createSocket(_socket_, hostname, port, true);
            sslSocket.setEnableSessionCreation(true);
            sslSocket.setUseClientMode(true);
            // The server's certificate must name the host that was asked for.
            SSLSocketUtils.enableEndpointNameVerification(sslSocket);
            sslSocket.startHandshake();
            _socket_ = sslSocket;
            // The streams, reader and writer must be rebuilt on the SSL socket. The old ones would
            // still read and write the raw socket.
            _input_ = _socket_.getInputStream();
            _output_ = _socket_.getOutputStream();
            // POP3's _connectAction_() below builds its CRLF line reader and writer on these streams.
        }
        super._connectAction_();
    }

    /**
     * The connected socket, or null. FtpActivity's Back handling shuts it down to stop a blocked
     * mail read.
     */
    public Socket socket() {
        return _socket_;
    }
}
