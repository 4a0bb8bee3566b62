/*
 * Routes every data-connection opening of the library through a public method that subclasses can
 * override. The protected library hook calls openConnection, which applies the defaultEnabled flag
 * to remote verification just before delegating to the library's own implementation. download,
 * upload and completeTransfer give the subclasses a common surface for their transfers.
 */
package ftpcore;

import java.io.IOException;
import java.net.Socket;

import org.apache.commons.net.ftp.FTPClient;

/**
 * FTP client base of SyncClient and FileSyncClient: commons-net's FTPClient with the hooks the two
 * clients override for their checked transfers on the data connection.
 */
public class BaseFtpClient extends FTPClient
{
    /**
     * The library's remote verification of data connections (on by default): a data connection
     * must come from the control connection's host. The clients turn it off.
     */
    public boolean defaultEnabled = true;

    /**
     * Runs the queued download. The base client has no queue of its own, so it moves nothing and
     * returns false; the clients override it.
     */
    public boolean download() throws IOException
    {
        return false;
    }

    /**
     * Runs the queued upload with the given store command. The base client has no queue of its
     * own, so it moves nothing and returns false; the clients override it.
     */
    public boolean upload(String command) throws IOException
    {
        return false;
    }

    /**
     * Opens the data connection for command with argument arg (PASV/PORT, then the command, which
     * must get a 1xx reply). Every data connection of the library (LIST too) goes through here.
     * Returns null when the server refused the command.
     */
    public Socket openConnection(String command, String arg) throws IOException
    {
        // Applied on every opening, so a change to defaultEnabled between transfers takes effect
        // on the next data connection.
        setRemoteVerificationEnabled(defaultEnabled);
        return super._openDataConnection_(command, arg);
    }

    @Override
    protected Socket _openDataConnection_(String command, String arg) throws IOException
    {
        // openConnection calls the superclass method, not this override, so there is no recursion.
        return openConnection(command, arg);
    }

    /**
     * Reads the control connection's reply that ends a transfer; true for a positive completion.
     */
    public boolean completeTransfer() throws IOException
    {
        // Reads the server's final reply to a transfer, e.g. 226, which counts as a positive
        // completion.
        return completePendingCommand();
    }
}
