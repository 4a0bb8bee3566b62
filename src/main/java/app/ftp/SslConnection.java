package app.ftp;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import ftpbase.FtpProtocol;
import lineio.LineReader;
import netutil.ResponseCheck;

/**
 * 以 SSL/TLS 建立的連線，預設使用 TLS。
 */
public final class SslConnection extends FtpProtocol {

    public final String protocol;
    public final boolean secure;
    public SSLContext sslContext;

    public SslConnection() {
        this.protocol = "TLS";
        this.secure = true;
        this.sslContext = null;
    }

    @Override
    public final void connectAction() throws IOException {
        // The only constructor sets secure to true, so this wrap runs before every
        // super.connectAction(). TLS is therefore negotiated before any FTP reply is read.
        if (secure) {
            // The timeout is set on the plain socket before the handshake, so handshake reads are
            // bounded by the same timeout.
            socket.setSoTimeout(timeout);
            // The context is created once and reused by later connects on this object.
            if (sslContext == null) {
                sslContext = ResponseCheck.createSslContext(protocol, null);
            }
            SSLSocketFactory factory = sslContext.getSocketFactory();
            String hostname = host != null ? host : getRemoteAddress().getHostAddress();
            int port = socket.getPort();
            // With autoClose true, closing the SSL socket also closes the wrapped plain socket.
            SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, hostname, port, true);
            sslSocket.setEnableSessionCreation(true);
            sslSocket.setUseClientMode(true);
            sslSocket.startHandshake();
            socket = sslSocket;
            // The streams, reader and writer must be rebuilt on the SSL socket. The old ones would
            // still read and write the raw socket.
            input = socket.getInputStream();
            output = socket.getOutputStream();
            controlInput = new LineReader(new InputStreamReader(input, controlCharset));
            controlOutput = new BufferedWriter(new OutputStreamWriter(output, controlCharset));
        }
        super.connectAction();
    }
}
