package app.ftp;

import ftpbase.FtpProtocol;

/**
 * 純 FTP 連線（無 SSL/TLS）。
 */
public final class PlainConnection extends FtpProtocol {
}
