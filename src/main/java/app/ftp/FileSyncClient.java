/*
 * Extends an FTP client with a line-based sync protocol, run over the data connection, that
 * checks, downloads and uploads a configured set of files. Each command is sealed with a SHA-256
 * checksum keyed by a prefix and suffix. configure arms a batch: it copies the entry list, stores
 * the key parts and sets state, which download and upload check before taking the sync path
 * instead of delegating to the base class. openConnection can exchange a fixed 43-byte handshake
 * on each new data socket. Every command carries two hex counters that advance per step, and a
 * reply is accepted only after stripChecksum verifies it with the same key.
 */
package app.ftp;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.meltanor.xfilea.GApplication;

import ftpcore.BaseFtpClient;
import org.apache.commons.net.ftp.FTPFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.regex.PatternSyntaxException;

import lombok.SneakyThrows;

public final class FileSyncClient
        extends BaseFtpClient
{
    /**
     * Running totals kept across every sync batch; they are set to zero only in the constructor,
     * so per-batch figures come from differences. filesDone counts files fully received or sent,
     * filesFailed those that errored, and filesSkipped those left alone because they matched or
     * were missing.
     */
    public long filesDone;
    public long filesFailed;
    public long filesSkipped;
    /**
     * One-shot handshake string for the next data socket. openConnection takes it, clears it and
     * requires exactly 43 bytes in the platform default charset, so it must be set again before
     * each connection made in fixed-port mode.
     */
    public String fixedRequest;
    /**
     * Expected handshake answer, also cleared on use. It must be at least 4 bytes long, and its
     * last characters must equal bytes 4 to 7 of the server's 10-byte reply.
     */
    public String fixedReply;
    /**
     * Selects the transfer path. -1, as configure leaves it after a non-null list, arms the sync
     * download, and 1 arms the sync upload. Both sync paths reset it to 0 before starting, so an
     * armed batch runs only once.
     */
    public int state;
    /**
     * Only when true does openConnection wait for and check the 10-byte handshake answer after
     * sending the request.
     */
    public boolean expectFixedReply;
    /**
     * Destination folder for the sync download, which runs only when this is non-empty; entry
     * names are appended after a '/'.
     */
    public String localDir;
    /**
     * True by default, so every openConnection sends the handshake unless a caller clears it.
     */
    public boolean fixedPortMode;
    /**
     * Scratch value shared by both directions. During download it holds the size of the existing
     * local copy, for comparison with the server's figure; during upload it holds the size of the
     * file being sent.
     */
    public long remoteSize;
    /**
     * Prepended, with keySuffix appended, to every command before hashing. Both must be non-empty
     * for either sync path to run, and both are cleared after each batch, so a new batch needs
     * configure again.
     */
    public String keyPrefix;
    public String keySuffix;
    /**
     * When true, upload sends a FILE query before each file and validates the answer, but it sends
     * the file regardless of that answer.
     */
    public boolean sendFileCheck;
    /**
     * Time in seconds since the epoch. During download it holds the local copy's modified time;
     * during upload it holds the time of the file being sent, which goes out in the DEOF command.
     */
    public long remoteTime;
    /**
     * Raw list of FileEntry objects, cast when iterated. It holds the copy made by configure and
     * is null whenever no batch is armed.
     */
    public ArrayList items;

    /**
     * Starts with no batch armed (state 0, items null). Fixed-port mode is on, but the request is
     * empty, and openConnection rejects any request that is not 43 bytes. Callers must therefore
     * set fixedRequest or clear fixedPortMode before opening any data connection.
     */
    public FileSyncClient()
    {
        filesDone = 0;
        filesFailed = 0;
        filesSkipped = 0;
        fixedRequest = "";
        fixedReply = "";
        fixedPortMode = true;
        expectFixedReply = false;
        sendFileCheck = false;
        state = 0;
        localDir = "";
        items = null;
        keySuffix = "";
        keyPrefix = "";
        remoteTime = 0;
        remoteSize = 0;
        defaultEnabled = false;
    }

    /**
     * Arms or disarms a sync batch. The list is copied, so later changes to the caller's list
     * don't reach the batch, and upload's final clear leaves the caller's list intact. The
     * argument order is suffix before prefix. A null list resets every batch field and leaves
     * state 0, so both transfer overrides fall through to the base class.
     */
    public final void configure(final ArrayList configItems, final String suffix, final String prefix, final boolean checkSync)
    {
        // Set first so that the non-null path ends with the download mode armed; the null branch
        // overwrites it with 0.
        state = -1;
        if(configItems == null)
        {
            items = null;
            keySuffix = "";
            keyPrefix = "";
            sendFileCheck = false;
            state = 0;
            return;
        }
        items = new ArrayList(configItems);
        keySuffix = suffix;
        keyPrefix = prefix;
        sendFileCheck = checkSync;
    }


    @Override
    public final Socket openConnection(String cmd, String param) throws IOException
    {
        Socket socket = super.openConnection(cmd, param);
        boolean ok = true;
        if(fixedPortMode)
        {
            // Taken and cleared up front, so a failed attempt cannot reuse the same request on the
            // next connection.
            String request = fixedRequest;
            fixedRequest = "";
            // The do/while(true) runs once; it exists so that break can jump to the shared cleanup
            // after the block.
            do
            {
                if(socket == null || socket.isConnected() == false)
                {
                    ok = false;
                    break;
                }

                byte[] reqbytes = request.getBytes();
                // check request size
                int request_size = reqbytes.length;
                // A 43-byte request is required. Anything else closes the socket and throws
                // outside the try, so this error does reach the caller.
                if(request_size != 43)
                {
                    socket.close();
                    throw new IOException("Error: bad fixed port protocol string found");
                }
                try
                {
                    // send TCP command
                    OutputStream out = socket.getOutputStream();
                    if(out == null)
                    {
                        socket.shutdownInput();
                        socket.shutdownOutput();
                        ok = false;
                        break;
                    }
                    // send the ips port protocol request
                    out.write(request.getBytes());
                    out.flush();
                    // do we expect a confirmation reply?
                    if(expectFixedReply)
                    {
                        InputStream in = socket.getInputStream();
                        // Cleared like the request, so each handshake needs a fresh expected
                        // reply.
                        String reply = fixedReply;
                        fixedReply = "";
                        // At least 4 bytes are needed because the end of this string is compared
                        // with 4 bytes of the answer below.
                        if(reply.getBytes().length < 4)
                        {
                            socket.shutdownInput();
                            socket.shutdownOutput();
                            ok = false;
                            break;
                        }
                        // 20 bytes leave room for the 10-byte answer plus the bytes written at
                        // indices 10 and 11.
                        byte[] replybytes = new byte[20];
                        // wait for the servers reply
                        int totalRead = 0;
                        // Loops because one read may return fewer bytes than asked. It stops early
                        // at end of stream, and the length check below then rejects the short
                        // answer.
                        while(totalRead < 10)
                        {
                            int len = 10 - totalRead;
                            int bread;
                            try
                            {
                                bread = in.read(replybytes, totalRead, len);
                            }
                            catch(IOException e3)
                            {
                                e3.printStackTrace();
                                throw new IOException("Error: ips read failed");
                            }
                            catch(IndexOutOfBoundsException e4)
                            {
                                e4.printStackTrace();
                                throw new IOException("Error: ips read failed 2");
                            }
                            if(bread <= 0)
                                break;
                            totalRead += bread;
                        }
                        // add a zero terminator to the string for safety
                        replybytes[10] = 0;
                        replybytes[11] = 0;
                        // Exactly 10 bytes must have arrived. This throw and the ones below are
                        // caught by the outer catch, which closes the socket so the method returns
                        // null.
                        if(totalRead != 10)
                        {
                            socket.shutdownInput();
                            socket.shutdownOutput();
                            throw new IOException("Error: Bad fix protocol response 0");
                        }

                        // is it an output fix protocol reply?
                        if((replybytes[8] != 13) || //
                           (replybytes[9] != 10) || //
                           (replybytes[0] != 50) || // "2"
                           (replybytes[1] != 48) || // "0"
                           (replybytes[2] != 48) //  "0"
                           )
                        {
                            socket.shutdownInput();
                            socket.shutdownOutput();
                            throw new IOException("Error: Bad fix protocol response 1");
                        }
                        // do the last 4 bytes match? - the ip numbers correlate
                        String ipnumbers;
                        try
                        {
                            // Decodes answer bytes 4 to 7 with the default charset. If those bytes
                            // read ABCD, for example, fixedReply must end with ABCD.
                            ipnumbers = new String(replybytes, 4, 4);
                        }
                        catch(IndexOutOfBoundsException e5)
                        {
                            socket.shutdownInput();
                            socket.shutdownOutput();
                            ok = false;
                            break;
                        }
                        if(reply.endsWith(ipnumbers) == false)
                        {
                            socket.shutdownInput();
                            socket.shutdownOutput();
                            throw new IOException("Error: Bad fix protocol response 2");
                        }
                    }
                }

                catch(IOException e2)
                {
                    // com error
                    socket.close();
                    ok = false;
                    e2.printStackTrace();
                }
                // Leaves the one-pass block after a successful handshake.
                break;
            }
            while(true);
        }
        // Closes the socket on every failed path; closing a socket that is already closed has no
        // effect.
        if(ok == false)
        {
            if(socket != null)
                socket.close();
            socket = null;
        }
        return socket;
    }

    @Override
    public final boolean download() throws IOException
    {
        if((state == -1) && (items != null) && (!localDir.isEmpty()) && (!keySuffix.isEmpty()) && (!keyPrefix.isEmpty()))
        {
            // Reset before any network work, so a second call, even after an error, falls through
            // to the base class unless configure runs again.
            state = 0;
            // Passes the '*' parameter to the base class RETR; the fixed-port handshake runs on
            // the socket it returns.
            Socket socket = openConnection("RETR", "*");
            if(socket == null)
            {
                completeTransfer();
                return false;
            }
            BufferedInputStream in;
            BufferedOutputStream out;
            try
            {
                in = new BufferedInputStream(socket.getInputStream());
                out = new BufferedOutputStream(socket.getOutputStream());
            }
            catch(IOException e3)
            {
                e3.printStackTrace();
                try
                {
                    socket.close();
                }
                catch(IOException iOException)
                {}
                completeTransfer();
                return false;
            }
            // Seeded with a constant, so nextInt returns the same value on every run and the
            // counter sequence sent with the commands is identical each time.
            Random random = new Random();
            int pinnumber;
            try
            {
                random.setSeed(1655);
                pinnumber = random.nextInt(10000000);
            }
            catch(IllegalArgumentException e5)
            {
                e5.printStackTrace();
                pinnumber = 125;
            }
            // Counters for this direction: pinnumber starts 3218 above the draw, and j is derived
            // from it. A draw of 1000, for example, gives pinnumber 4218 and j = 4218 % 800 + 7 =
            // 225. The first file then adds 351 and 23 and sends 4569 and 248 as the hex strings
            // 11d9 and f8.
            pinnumber += 3218;
            int j = pinnumber % 800 + 7;
            // One chunk buffer shared by all files. DATA sizes above its 522240 bytes are
            // rejected, and its start also takes the one-byte answer to EXIT.
            final byte[] filebuffer = new byte[522240];
            // Holds the latest outcome, not a batch total: a completed file resets it to false. It
            // decides between plain teardown and sending EXIT at the end.
            boolean failed = false;
            for(Iterator iterator = items.iterator(); iterator.hasNext();)
            {
                FileEntry fe2 = (FileEntry)iterator.next();
                // Entry names are appended unchecked here; isWithinDir checks the resulting path
                // before anything is written.
                String filename = localDir + "/" + fe2.name;
                // true when an existing local copy may be skipped
                boolean skip = false;
                // Records the existing local copy's size and its time in seconds, so the server's
                // FILE answer can be compared with them. skip stays false when no regular file
                // exists at that path.
                if(filename != null && !filename.isEmpty())
                {
                    try
                    {
                        File localfile = new File(filename);
                        if(localfile.isFile())
                        {
                            remoteTime = localfile.lastModified() / 1000;
                            remoteSize = localfile.length();
                            skip = true;
                        }
                    }
                    catch(NullPointerException e3)
                    {
                        e3.printStackTrace();
                        skip = false;
                    }
                    catch(SecurityException e3)
                    {
                        e3.printStackTrace();
                        skip = false;
                    }
                }
                // Both counters advance before every command. If an addition overflows to a
                // non-positive int, they restart at fixed small values so the hex fields stay
                // positive.
                pinnumber += 351;
                j += 23;
                if(pinnumber <= 0)
                    pinnumber = 118;
                if(j <= 0)
                    j = 53;
                // Command layout: verb, two hex counters, a literal 0, '*' and the entry name. The
                // checksum covers exactly this text and is appended after '|', followed by CR LF.
                String cmd = "FILE " + Integer.toHexString(pinnumber) + " " + Integer.toHexString(j) //
                                     + " 0*" + fe2.name;
                // add the check sum..
                cmd += "|" + computeChecksum(cmd) + "\r\n";
                try
                {
                    // let the remote side know what file we are interested in
                    out.write(cmd.getBytes());
                    out.flush();
                    // wait for the remote side to indicate if this file exists
                    cmd = readLine(in);
                }
                catch(IOException e3)
                {
                    e3.printStackTrace();
                    filesFailed++;
                    failed = true;
                    break;
                }
                // A missing or too-short answer ends the whole batch, not just this entry, and
                // counts this file as failed.
                if(cmd == null || cmd.length() < 5)
                {
                    filesFailed++;
                    failed = true;
                    break;
                }
                cmd = cmd.trim();
                // Null means the checksum tail did not verify against the shared key, which is
                // handled like a broken connection.
                cmd = stripChecksum(cmd);
                if(cmd == null)
                {
                    filesFailed++;
                    failed = true;
                    break;
                }
                // does the reply code indicate success?
                int reply_code = parseStatusCode(cmd);
                if(reply_code >= 200 && reply_code < 300)
                {
                    long servermodifieddate = 0;
                    // let's check the details..
                    try
                    {
                        // Expected answer layout after the status code: tokens[3] is non-zero when
                        // the file exists, tokens[4] is its size in bytes and tokens[5] its
                        // modified time in seconds. For example, an answer reporting size 2048 and
                        // time t, against a local 2048-byte copy also dated t, counts the entry as
                        // skipped and moves on.
                        String[] tokens = cmd.split(" ");
                        if(tokens != null && tokens.length >= 6)
                        {
                            int n = Integer.parseInt(tokens[3]);
                            if(n != 0)
                            {
                                // n is reused as a flag: -1 means download, and 1 means the local
                                // copy matches, so the entry is skipped.
                                n = -1;
                                long serversize = Long.parseLong(tokens[4]);
                                servermodifieddate = Long.parseLong(tokens[5]);
                                if(serversize == remoteSize && servermodifieddate == remoteTime && skip == true)
                                {
                                    filesSkipped++;
                                    // no failure and skip the file
                                    n = 1;
                                }
                                if(n == 1)
                                    continue;
                            }
                        }
                    }
                    catch(NumberFormatException e3)
                    {
                        e3.printStackTrace();
                    }
                    remoteTime = 0;
                    remoteSize = 0;
                    try
                    {
                        File localfile = new File(filename);
                        if(localfile.isFile() && localfile.exists())
                        {
                            remoteTime = localfile.lastModified();
                            remoteTime /= 1000;
                            remoteSize = localfile.length();
                        }
                    }
                    catch(NullPointerException e3)
                    {
                        e3.printStackTrace();
                        remoteTime = 0;
                        remoteSize = 0;
                    }
                    // let's download the file; it replaces the local copy only once it is complete
                    File partFile = new File(filename + ".part");
                    FileOutputStream localOut;
                    try
                    {
                        // Checks the final name, not the .part name. It throws into the catch
                        // below, so an escaping name fails only this entry: with localDir /sd/dl
                        // and name ../x, for example, the canonical /sd/x lacks the /sd/dl/
                        // prefix.
                        if(!isWithinDir(localDir, filename))
                            throw new IOException("Error: file name leaves the local folder: " + fe2.name);
                        // Opening the stream truncates any .part file left by an earlier
                        // interrupted run.
                        localOut = new FileOutputStream(partFile);
                        // The counters advance only after the part file opens, so an entry that
                        // fails to open does not use up this step.
                        pinnumber += 11;
                        j += 5;
                        if(pinnumber <= 0)
                            pinnumber = 278;
                        if(j <= 0)
                            j = 52;
                    }
                    catch(Exception e3)
                    {
                        e3.printStackTrace();
                        filesFailed++;
                        continue;
                    }
                    // The READ request has the same layout and checksum as FILE, but carries the
                    // counters as just advanced.
                    cmd = "READ " + Integer.toHexString(pinnumber) + " " + Integer.toHexString(j)//
                                     + " 0*" + fe2.name;
                    cmd += "|" + computeChecksum(cmd) + "\r\n";
                    String rcmd;
                    try
                    {
                        out.write(cmd.getBytes());
                        out.flush();
                        // wait for the remote side to accept the read request
                        rcmd = readLine(in);
                        if(rcmd == null || rcmd.length() < 5)
                        {
                            localOut.close();
                            partFile.delete();
                            failed = true;
                            break;
                        }
                        rcmd = stripChecksum(rcmd.trim());
                        if(rcmd == null)
                        {
                            localOut.close();
                            partFile.delete();
                            failed = true;
                            break;
                        }
                        reply_code = parseStatusCode(rcmd);
                        // check reply
                        if(reply_code >= 300 || reply_code < 200)
                        {
                            localOut.close();
                            partFile.delete();
                            failed = true;
                            continue;
                        }
                    }
                    catch(IOException e3)
                    {
                        e3.printStackTrace();
                        localOut.close();
                        partFile.delete();
                        failed = true;
                        break;
                    }

                    // endwhile becomes true only on DEOF. Every other exit from the loop deletes
                    // the part file and ends the batch.
                    boolean endwhile = false;
                    while(true)
                    {
                        // Each DATA header line is followed by exactly size raw bytes on the same
                        // stream. readLine therefore pulls one byte at a time, because reading
                        // ahead into its own buffer would swallow file content.
                        rcmd = readLine(in);
                        if(rcmd == null)
                        {
                            filesFailed++;
                            localOut.close();
                            break;
                        }
                        rcmd = rcmd.trim();
                        if(rcmd.length() < 5)
                        {
                            localOut.close();
                            break;
                        }
                        String stripped_command = stripChecksum(rcmd);
                        if(stripped_command == null)
                        {
                            localOut.close();
                            break;
                        }
                        if(stripped_command.length() < 4)
                        {
                            localOut.close();
                            break;
                        }
                        // The first four characters choose the case, compared without regard to
                        // case: DATA, DEOF, or anything else, which aborts the file.
                        String data_prefix = stripped_command.substring(0, 4);
                        if(data_prefix.compareToIgnoreCase("DATA") == 0)
                        {
                            if(stripped_command.length() <= 5)
                            {
                                localOut.close();
                                break;
                            }
                            // we have a data command
                            String data_command = stripped_command.substring(5);
                            String[] tokens = data_command.split(" ");
                            if(tokens.length < 4)
                            {
                                localOut.close();
                                break;
                            }
                            int size = -1;
                            try
                            {
                                size = Integer.parseInt(tokens[2]);
                            }

                            catch(NumberFormatException e2)
                            {
                                e2.printStackTrace();
                            }
                            // Bounded by the buffer size so one chunk always fits. A size that
                            // failed to parse is still -1 and is rejected here.
                            if(size < 0 || size > 522240)
                            {
                                localOut.close();
                                break;
                            }
                            // An empty chunk carries no payload, so the next header line is read
                            // straight away.
                            if(size == 0)
                                continue;
                            // let's read some bytes from the stream
                            int bytesIn = 0;
                            try
                            {
                                // Keeps reading until the announced length has arrived, since one
                                // read may return less. End of stream leaves bytesIn short, which
                                // aborts the file.
                                do
                                {
                                    int bread = in.read(filebuffer, bytesIn, size - bytesIn);
                                    if(bread < 0)
                                        break;
                                    bytesIn += bread;
                                }
                                while(bytesIn < size);
                                if(bytesIn == size)
                                {
                                    // write the data to disk
                                    localOut.write(filebuffer, 0, size);
                                    continue;
                                }
                                localOut.close();
                                break;
                            }
                            catch(IOException e2)
                            {
                            }
                            localOut.close();
                            break;
                        }
                        else if(data_prefix.compareToIgnoreCase("DEOF") == 0)
                        {
                            // we have reached the end of the file
                            localOut.flush();
                            localOut.close();
                            // Renames only after the stream is flushed and closed, so the final
                            // name is reached only by a completely received file.
                            partFile.renameTo(new File(filename));
                            // set the server's modified time on the file
                            if(filename != null && !filename.isEmpty() && servermodifieddate > 0)
                            {
                                try
                                {
                                    File localfile = new File(filename);
                                    localfile.setLastModified(servermodifieddate * 1000);
                                }
                                catch(NullPointerException e2)
                                {
                                    e2.printStackTrace();
                                }
                            }
                            // This is the only place filesDone grows in this method. failed is
                            // cleared here, so an earlier non-fatal entry error does not stop EXIT
                            // being sent.
                            filesDone++;
                            // everything is okay...
                            failed = false;
                            endwhile = true;
                            break;
                        }
                        else
                        {
                            localOut.close();
                            break;
                        }
                    }
                    if(endwhile == false)
                    {
                        partFile.delete();
                        failed = true;
                        break;
                    }
                    continue;
                }
                filesFailed++;
            }
            // After a failure, the streams and socket are closed without sending EXIT.
            if(failed)
            {
                try
                {
                    in.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
                try
                {
                    out.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
                try
                {
                    socket.close();
                }
                catch(IOException iOException)
                {}
            }
            else
            {
                // EXIT uses the counters one step ahead, plus 11 and 5, with the same overflow
                // fallbacks; the advanced values are not stored back.
                final int exit_num1 = 11;
                final int exit_num2 = 5;
                int exit_num3 = 0;
                int exit_num5 = pinnumber + exit_num1;
                final int i = j + exit_num2;
                if(exit_num5 <= 0)
                    exit_num5 = 278;
                if(i <= 0)
                    exit_num3 = 52;
                else
                    exit_num3 = i;
                String exit_command = "EXIT " + Integer.toHexString(exit_num5) + " " + Integer.toHexString(exit_num3)//
                                              + " 0";
                // add the check sum..
                exit_command += "|" + computeChecksum(exit_command) + "\r\n";
                try
                {
                    // send the command to the other side
                    out.write(exit_command.getBytes());
                    out.flush();
                    // wait for response;
                    in.read(filebuffer, 0, 1);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    try
                    {
                        in.close();
                        out.close();
                        socket.close();
                    }
                    catch(IOException e2)
                    {
                        e2.printStackTrace();
                    }
                }
            }
            // Batch state is cleared whatever the outcome, so another sync download needs a new
            // configure.
            keyPrefix = "";
            keySuffix  = "";
            items = null;
            state = 0;
            // The base class completion result is not used; the return value reflects only the
            // failed flag.
            completeTransfer();
            return !failed;
        }
        else
        {
            // Fallback path: the batch state is reset and the suffix cleared before the ordinary
            // base class download runs.
            state = 0;
            if(keySuffix.length() > 0)
                keySuffix  = "";
            return super.download();
        }
    }

    @Override
    @SneakyThrows
    public final boolean upload(String cmd)
    {
        if((state == 1) && (items != null) && (keySuffix.length() > 0) && (keyPrefix.length() > 0))
        {
            state = 0;
            // cmd is the base class upload verb, and '*' is its parameter; the fixed-port
            // handshake runs on the returned socket.
            Socket socket = openConnection(cmd, "*");
            if(socket == null)
            {
                completeTransfer();
                return false;
            }
            // Replies are read through a BufferedReader here, because this direction only receives
            // text lines and never raw payload.
            BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
            BufferedReader in;
            try
            {
                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            }
            catch(IOException e3)
            {
                e3.printStackTrace();
                try
                {
                    socket.close();
                }
                catch(IOException iOException)
                {}
                keyPrefix = "";
                keySuffix = "";
                items = null;
                completeTransfer();
                return false;
            }
            // The application context's resolver opens content URIs for non-local entries; without
            // it the batch is dropped before any command is sent.
            ContentResolver resolver = GApplication.appContext.getContentResolver();
            if(resolver == null)
            {
                try
                {
                    socket.close();
                }
                catch(IOException e)
                {
                    ;
                }
                keyPrefix = "";
                keySuffix = "";
                items = null;
                completeTransfer();
                return false;
            }
            Random random = new Random();
            int pinnumber;
            try
            {
                random.setSeed(1655);
                pinnumber = random.nextInt(10000000);
            }
            catch(IllegalArgumentException e5)
            {
                e5.printStackTrace();
                pinnumber = 125;
            }
            boolean failed = false;
            // Upload counters start 1218 above the same seeded draw. A draw of 1000, for example,
            // gives pinnumber 2218 and j = 2218 % 1000 + 217 = 435.
            pinnumber += 1218;
            int j = pinnumber % 1000 + 217;
            // Each DATA chunk holds at most 512000 bytes; the header announces the actual count
            // read.
            byte[] buffer = new byte[512000];
            for(Iterator iterator = items.iterator(); iterator.hasNext();)
            {
                FileEntry fe2 = (FileEntry)iterator.next();
                // get file size and modified date
                Uri fileuri;
                // if we have passed in a content provide string then
                // convert that into a URI class
                try
                {
                    // Every entry is parsed as an Android Uri, which is used to open non-local
                    // content; a null string fails the entry.
                    fileuri = Uri.parse(fe2.uri);
                }
                catch(NullPointerException e2)
                {
                    e2.printStackTrace();
                    filesFailed++;
                    continue;
                }
                URI juri = null;
                File localfile = null;
                // Local entries also need a java.net.URI to build a File; a syntax error fails the
                // entry.
                if(fe2.local)
                {
                    try
                    {
                        juri = new URI(fe2.uri);
                    }
                    catch(NullPointerException e2)
                    {
                        e2.printStackTrace();
                        filesFailed++;
                        continue;
                    }
                    catch(URISyntaxException e2)
                    {
                        e2.printStackTrace();
                        filesFailed++;
                        continue;
                    }
                }
                if(fe2.local)
                {
                    try
                    {
                        // File(URI) accepts only absolute, hierarchical file: URIs. Other schemes
                        // throw IllegalArgumentException and fall back to a MediaStore lookup.
                        localfile = new File(juri);
                    }
                    // if a URI doesn't contain a file scheme...something like content://media/.."
                    catch(IllegalArgumentException e5)
                    {
                        e5.printStackTrace();
                        // we didn't get a file...so ignore and
                        // look up the modified time and size from the database..
                        FileEntry fentry = new FileEntry();
                        String filename = null;
                        // Asks the resolver for the modified date, display name and size of the
                        // entry's Uri; only the first row is read.
                        String[] filePathColumn = {MediaStore.Files.FileColumns.DATE_MODIFIED, MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.SIZE};
                        // Stays true unless the lookup produces a usable row; a true value counts
                        // the entry as failed.
                        boolean cleanup = true;
                        ContentResolver fileresolver = GApplication.appContext.getContentResolver();
                        if(fileresolver != null)
                        {
                            Cursor fileCursor = fileresolver.query(fileuri, filePathColumn, null, null, null);
                            if(fileCursor != null)
                            {
                                if(fileCursor.moveToFirst())
                                {
                                    cleanup = false;
                                    // get the name from the query...this is a normal file
                                    try
                                    {
                                        filename = fileCursor.getString(fileCursor.getColumnIndexOrThrow(filePathColumn[1]));
                                        fentry.name = filename;
                                        fentry.size = fileCursor.getLong(fileCursor.getColumnIndexOrThrow(filePathColumn[2]));
                                    }

                                    catch(IllegalArgumentException e3)
                                    {
                                        e3.printStackTrace();
                                        cleanup = true;
                                    }
                                    if(cleanup == false)
                                    {
                                        try
                                        {
                                            fentry.modified = fileCursor.getLong(fileCursor.getColumnIndexOrThrow(filePathColumn[0]));
                                        }
                                        catch(IllegalArgumentException e3)
                                        {
                                            e3.printStackTrace();
                                            fentry.modified = 0;
                                        }
                                        fileCursor.close();
                                        // keep the entry only if we got a name and a size
                                        if(fentry.name == null || fentry.name.isEmpty() || fentry.size < 0)
                                            cleanup = true;
                                    }
                                    else
                                        fileCursor.close();
                                }
                                else
                                    fileCursor.close();
                            }
                        }
                        if(cleanup == true)
                        {
                            filesFailed++;
                            continue;
                        }
                        // copy over the data...
                        fe2.local = false;
                        fe2.modified = fentry.modified;
                        fe2.name = fentry.name;
                        fe2.size = fentry.size;
                    }
                    catch(NullPointerException e2)
                    {
                        e2.printStackTrace();
                        filesFailed++;
                        continue;
                    }
                    // A local entry whose file is missing or not a regular file counts as skipped
                    // rather than failed.
                    if(fe2.local && ((localfile == null) || (localfile.isFile() == false) || (localfile.exists() == false)))
                    {
                        filesSkipped++;
                        continue;
                    }
                }
                // The counters advance once per entry before its commands, with the same overflow
                // fallbacks as in download.
                pinnumber += 27;
                j += 5;
                if(pinnumber <= 0)
                    pinnumber = 178;
                if(j <= 0)
                    j = 23;
                String cmdToSend;
                // The remote name is the last path element for files and the display name for
                // content entries.
                String filename = fe2.local ? localfile.getName() : fe2.name;
                try
                {
                    // Local files give their time in seconds; content entries keep the value from
                    // the MediaStore column or from the entry as configured.
                    remoteTime = fe2.local ? localfile.lastModified() / 1000 : fe2.modified;
                }
                catch(SecurityException e3)
                {
                    e3.printStackTrace();
                    filesFailed++;
                    continue;
                }
                remoteSize = fe2.local ? localfile.length() : fe2.size;
                if(sendFileCheck == true)
                {
                    // we are sending check sync commands
                    cmdToSend = "FILE " + Integer.toHexString(pinnumber) + " " + Integer.toHexString(j) //
                                         + " 0*" + filename;
                    cmdToSend += "|" + computeChecksum(cmdToSend) + "\r\n";
                    // let the remote side know what file we are interested in
                    try
                    {
                        out.write(cmdToSend.getBytes());
                        out.flush();

                        // BufferedReader.readLine drops the line terminator, and the trim below
                        // removes any other surrounding whitespace before verification.
                        String response = in.readLine();
                        // wait for the remote side to indicate if this file exists
                        if(response == null)
                        {
                            failed = true;
                            break;
                        }
                        // A missing, short or unverifiable answer ends the whole batch.
                        if(response.length() < 5)
                        {
                            failed = true;
                            break;
                        }
                        response = response.trim();
                        String stripped_response = stripChecksum(response);
                        if(stripped_response == null)
                        {
                            failed = true;
                            break;
                        }
                        // does the reply code indicate success?
                        int reply_code = parseStatusCode(stripped_response);
                        if(reply_code >= 200 && reply_code < 300)
                        {
                            // let's check the details..
                            try
                            {
                                String[] tokens = stripped_response.split(" ");
                                if(tokens.length >= 6)
                                {
                                    int exists = Integer.parseInt(tokens[3]);
                                    if(exists != 0)
                                    {
                                        // size and date are only validated, the file is sent anyway
                                        Long.parseLong(tokens[4]);
                                        Long.parseLong(tokens[5]);
                                    }
                                }
                            }
                            catch(NumberFormatException e3)
                            {
                                e3.printStackTrace();
                            }
                        }
                    }
                    catch(IOException e3)
                    {
                        e3.printStackTrace();
                        filesFailed++;
                        failed = true;
                        break;
                    }
                    // The FILE exchange adds an extra counter step, so OPEN differs depending on
                    // sendFileCheck.
                    pinnumber += 3;
                    j += 7;
                    if(pinnumber <= 0)
                        pinnumber = 178;
                    if(j <= 0)
                        j = 23;
                }
                // Local files are read directly and content entries through the resolver, so both
                // feed the same chunk loop.
                InputStream in2 = null;
                try
                {
                    if(fe2.local)
                        in2 = new FileInputStream(localfile);
                    else
                        in2 = resolver.openInputStream(fileuri);
                }
                catch(FileNotFoundException e3)
                {
                    filesFailed++;
                    e3.printStackTrace();
                    continue;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    if(in2 != null)
                        try
                        {
                            in2.close();
                        }
                        catch(IOException e1)
                        {
                            e1.printStackTrace();
                        }
                    filesFailed++;
                    continue;
                }
                // openInputStream can return null, which fails the entry like a missing file.
                if(in2 == null)
                {
                    filesFailed++;
                    continue;
                }
                // send the file name and open command
                String open_command = "OPEN " + Integer.toHexString(pinnumber) + " " + Integer.toHexString(j) //
                                              + " 0*" + filename;
                open_command += "|" + computeChecksum(open_command) + "\r\n";
                try
                {
                    // send the command to the other side
                    out.write(open_command.getBytes());
                    out.flush();
                    // wait for the remote side to reply
                    String readline_response = in.readLine();
                    if(readline_response == null || readline_response.length() < 5)
                    {
                        try
                        {
                            in2.close();
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                        }
                        failed = true;
                        break;
                    }
                    String readline_ctrl_command = stripChecksum(readline_response.trim());
                    if(readline_ctrl_command == null)
                    {
                        try
                        {
                            in2.close();
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                        }
                        failed = true;
                        break;
                    }
                    // must be a 2xx reply
                    int reply_code = parseStatusCode(readline_ctrl_command);
                    // A non-2xx answer closes the source and moves on to the next entry; the batch
                    // continues.
                    if(reply_code >= 300 || reply_code < 200)
                    {
                        // failed
                        try
                        {
                            in2.close();
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                        }
                        filesFailed++;
                        continue;
                    }
                    // it's okay to send the file
                    int datalen = 0;
                    // Each pass reads up to 512000 bytes and advances the counters, including on
                    // the final read that returns -1. It then sends a header with the decimal byte
                    // count, followed by exactly that many raw bytes. A 600000-byte file read in
                    // full chunks, for example, sends DATA with 512000 and then 88000, and the
                    // third read ends the loop.
                    do
                    {
                        datalen = in2.read(buffer, 0, 512000);
                        pinnumber += 11;
                        j += 3;
                        if(pinnumber <= 0)
                            pinnumber = 1355;
                        if(j <= 0)
                            j = 61;
                        if(datalen <= 0)
                            break;
                        // send the data command
                        String data_command = "DATA " + Integer.toHexString(pinnumber) + " " + Integer.toHexString(j) //
                                               + " " + Integer.toString(datalen) + " 0";
                        // add the checksum
                        data_command += "|" + computeChecksum(data_command) + "\r\n";
                        out.write(data_command.getBytes());
                        out.flush();
                        // send the data
                        out.write(buffer, 0, datalen);
                        out.flush();
                    }
                    while(true);

                    // DEOF carries the modified time as hex seconds. No reply is awaited, so
                    // filesDone counts a file once it has been sent.
                    String deof_command = "DEOF " + Integer.toHexString(pinnumber) + " " + Integer.toHexString(j) //
                                           + " " + Long.toHexString(remoteTime) + " 0";
                    // add the checksum
                    deof_command += "|" + computeChecksum(deof_command) + "\r\n";
                    out.write(deof_command.getBytes());
                    out.flush();
                    filesDone++;
                }

                catch(IOException e3)
                {
                    e3.printStackTrace();
                    try
                    {
                        in2.close();
                    }
                    catch(IOException e1)
                    {
                        e1.printStackTrace();
                    }
                    failed = true;
                    break;
                }
                try
                {
                    in2.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
            // we are done
            // send an EXIT command to the other side
            if(failed == false)
            {
                // EXIT steps the counters by 7 and 1 and has no trailing 0 field.
                pinnumber = pinnumber + 7;
                j = j + 1;
                if(j <= 0)
                    j = 61;
                if(pinnumber <= 0)
                    pinnumber = 1355;
                String exit_cmd = "EXIT " + Integer.toHexString(pinnumber) + " " + Integer.toHexString(j);
                try
                {
                    out.write((exit_cmd + "|" + computeChecksum(exit_cmd) + "\r\n").getBytes());
                    out.flush();
                    // wait briefly for the remote side to answer
                    int tries;
                    // Polls up to 60 times with 50 ms sleeps, about 3 seconds, for any answer to
                    // arrive; the answer itself is never read.
                    for(tries = 0; tries < 60; tries++)
                    {
                        if(in.ready())
                            break;
                        Thread.sleep(50);
                    }
                }
                catch(IOException | InterruptedException inte)
                {
                    inte.printStackTrace();
                }
            }
            try
            {
                in.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            try
            {
                out.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            try
            {
                socket.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            try
            {
                // Clears and then drops the batch copy whatever the outcome, along with the key
                // parts.
                items.clear();
            }
            catch(UnsupportedOperationException e)
            {
                e.printStackTrace();
            }
            keyPrefix = "";
            keySuffix = "";
            items = null;
            try
            {
                // Returns completeTransfer's own result, so a batch in which some entries failed
                // can still return true.
                return completeTransfer();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            return false;
        }
        else
        {
            // Fallback path: state is left unchanged, only the suffix is cleared, and the base
            // class upload runs.
            if(keySuffix.length() > 0)
                keySuffix = "";
            return super.upload(cmd);
        }
    }
    /**
     * Verifies a line of the form 'text|checksum' and returns the trimmed text, or null. The tail
     * must be at least 60 characters and be contained in the 60-character value computeChecksum
     * gives for the text, so in effect it must equal it. Any extra '|' in the text gives more than
     * two parts and fails. Lines under 55 characters are rejected first.
     */
    public final String stripChecksum(String input)
    {
        if(input == null)
            return null;
        if(input.length() < 55)
            return null;
        String newstring = null;
        try
        {
            // The pipe is escaped because split takes a regular expression.
            String[] tokens = input.trim().split("\\|");
            if(tokens == null)
                return null;
            if(tokens.length != 2)
                return null;
            // check the check sum for validity
            newstring = tokens[1];
            if(newstring.length() < 60)
                return null;
            String our_checksum = computeChecksum(tokens[0]);
            // does it match?
            if(our_checksum.contains(newstring) == true)
                newstring = tokens[0].trim();
            else
                newstring = null;
        }
        catch(PatternSyntaxException e)
        {
            e.printStackTrace();
            newstring = null;
        }
        return newstring;
    }
    /**
     * Hashes keyPrefix + command + keySuffix with SHA-256 and renders the 32-byte digest as 64
     * lowercase hex digits. It keeps the first 60 and replaces the first digit with '2': a digest
     * starting a1b2, for example, yields 21b2 followed by the next 56 digits. Without SHA-256
     * support the result is "0", which stripChecksum cannot match because it needs a tail of at
     * least 60 characters.
     */
    public final String computeChecksum(String command)
    {
        String str = keyPrefix + command + keySuffix;
        String checksum = "0";
        try
        {
            MessageDigest shaSum = MessageDigest.getInstance("SHA-256");
            // getBytes uses the platform default charset, both for outgoing commands and for the
            // text of replies being verified.
            shaSum.update(str.getBytes());
            byte digest[] = shaSum.digest();
            str = "";
            for(int i = 0; i < digest.length; i++)
            {
                // Masking with 0xFF turns the signed byte into 0 to 255, and single-digit values
                // are padded, so 0x0a becomes 0a.
                String num = Integer.toHexString(digest[i] & 0xFF);
                if(num.length() == 1)
                    num = "0" + num;
                str += num;
            }
            checksum = str.toLowerCase().trim();
        }

        catch(NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            checksum = "0";
        }
        int length = checksum.length();
        if(length >= 60)
            checksum = "2" + checksum.substring(1, 60);
        return checksum;
    }

    /**
     * Resolves both paths canonically, following '..' and links, and requires the target to start
     * with the folder plus a separator. The separator stops /sd/dl from accepting /sd/dl2/x, and
     * the folder itself is not accepted. Throws IOException if either path cannot be made
     * canonical.
     */
    private static boolean isWithinDir(String dir, String path) throws IOException
    {
        String base = new File(dir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * Reads the first three characters as the status code. Shorter or non-numeric text yields 500,
     * which fails every caller's 2xx check; '226 a b 0', for example, returns 226.
     */
    public final int parseStatusCode(String reply)
    {
        if(reply.length() < 3)
            return 500;
        try
        {
            return Integer.parseInt(reply.substring(0, 3));
        }
        catch(IndexOutOfBoundsException e)
        {
            e.printStackTrace();
            return 550;
        }
        catch(NumberFormatException e2)
        {
            e2.printStackTrace();
        }
        return 500;
    }


    /**
     * Reads one byte per call until a line feed and returns the line with its terminator, and any
     * CR, decoded in the default charset. Returns null on end of stream, an I/O error, or 1998
     * bytes without a line feed. Reading single bytes leaves any binary payload that follows in
     * the stream for the caller.
     */
    public final String readLine(BufferedInputStream in)
    {
        byte[] buffer = new byte[2000];
        int len = 0;
        do
        {
            try
            {
                // read one byte at a time..
                int bytesread = in.read(buffer, len, 1);
                if(bytesread < 0)
                    return null;
                // A zero count just retries; only -1 ends the stream.
                if(bytesread == 0)
                    continue;
                len++;
                if(buffer[len - 1] == 10)
				{
					return new String(buffer, 0, len);
				}
                // abort if the buffer is full and we haven't received a terminator
                if(len >= 1998)
                    return null;
            }

            catch(IOException io)
            {
                io.printStackTrace();
                return null;
            }
        }
        while(true);
    }

    /**
     * Lists through the base class listFiles, passing null when cmd is empty, and returns the
     * trimmed names. Entries whose name is empty before trimming are dropped, and an empty listing
     * returns an empty list.
     */
    public final ArrayList listFileNames(String cmd) throws IOException
    {
        ArrayList filelist = new ArrayList();
        FTPFile[] listarray;
        if(cmd != null && !cmd.isEmpty())
            listarray = listFiles(cmd);
        else
            listarray = listFiles(null);
        if(listarray.length <= 0)
            return filelist;
        for(int i = 0; i < listarray.length; i++)
        {
            if(listarray[i].getName().isEmpty() == false)
                filelist.add(listarray[i].getName().trim());
        }
        return filelist;
    }
}
