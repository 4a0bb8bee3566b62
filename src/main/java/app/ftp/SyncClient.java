/*
 * Runs an FTP session whose control connection is upgraded to TLS after AUTH, and whose data
 * connection carries a signed line protocol for moving many files in one transfer. configure
 * stores a copy of the file list and the salts and arms the state. download then sends FILE and
 * READ requests and writes DATA blocks into .part files, while upload sends optional FILE checks,
 * then OPEN, DATA blocks and DEOF for each entry. Every line carries a salted SHA-256 signature
 * from sign, and every received line must pass verifyLine before it is used. Both transfers clear
 * the salts and the list afterwards, and openConnection exchanges a one-shot fixed request and
 * reply on each new data socket.
 */
package app.ftp;

import android.content.ContentResolver;
import android.database.Cursor;

import com.meltanor.xfilea.GApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * FTPS client with a signed, line based file transfer protocol on the data connection.
 */
public final class SyncClient extends ftpcore.BaseFtpClient
{
    /**
     * The PROT arguments that setProtection accepts; any other string is rejected before a command
     * is sent.
     */
    public static final String[] protectionLevels = new String[]{ "C", "E", "S", "P" };

    /**
     * Entries not sent because the local source was missing or the server already reported the
     * same size and time; like the other counters it accumulates across transfers, as nothing here
     * resets it.
     */
    public long skippedCount = 0;
    /**
     * Incremented once per file that reached DEOF, on both download and upload.
     */
    public long transferredCount = 0;

    /** Argument of the AUTH command */
    public final String authMethod = "TLS";
    /**
     * Applied together with clientMode to the control socket in upgradeToTls and to each TLS data
     * socket in openConnection.
     */
    public final boolean sessionCreation = true;
    /**
     * When false, the TLS sockets also get need and want client authentication switched off.
     */
    public boolean clientMode = true;
    /**
     * Seconds since the epoch. On upload it is the source's modification time, compared with the
     * server's FILE reply and sent in DEOF; on download it holds the local copy's time.
     */
    public long remoteModified = 0;
    /**
     * Byte count paired with remoteModified: the source length on upload, the existing local file
     * length on download.
     */
    public long remoteSize = 0;
    /**
     * Mode flag. configure sets -1, the only value download accepts for a sync transfer, while
     * upload accepts only 1; both methods reset it to 0 before any work, so each arming serves one
     * transfer.
     */
    public int state = 0;
    /**
     * Entries to move. download reads fe.name; upload reads fe.uri and fe.local, and for content
     * URIs the name, size and modification time it fills in itself.
     */
    public java.util.ArrayList<FileEntry> fileList = null;
    /**
     * Put before every line when it is hashed in sign; an empty prefix or suffix makes download
     * and upload fall back to the base transfer.
     */
    public String saltPrefix = "";
    public String saltSuffix = "";
    /**
     * When true, upload asks the server with FILE before each entry and skips files it already
     * has.
     */
    public boolean checksumFirst = false;
    /**
     * Root directory for downloaded files. Empty disables the sync download, and every target path
     * must resolve below it.
     */
    public String localDir = "";

    /**
     * Counts entries that could not be resolved, opened or answered, plus download protocol
     * failures that ended the loop.
     */
    public long failedCount = 0;

    /**
     * One-shot string written to each new data socket when fixedPortEnabled is true.
     * openConnection clears it after reading it, and any length other than 43 bytes makes
     * openConnection close the socket and throw, so it must be set before every data connection.
     */
    public String fixedRequest = "";
    /**
     * One-shot expected reply; only its last four characters are compared, against bytes 4 to 7 of
     * the server's ten byte answer.
     */
    public String fixedReply  = "";
    /**
     * Defaults to true, so the fixed request exchange is required unless a caller turns it off.
     */
    public boolean fixedPortEnabled = true;
    /**
     * When false, openConnection accepts the socket right after sending fixedRequest without
     * reading anything back.
     */
    public boolean fixedReplyExpected = false;

    /** TLS protocol used for the SSL context */
    public final String sslProtocol = "TLS";
    /**
     * Always false, so _connectAction_ always takes the AUTH path and upgradeToTls runs after the
     * base greeting.
     */
    public final boolean implicitTls = false;
    /**
     * Created from sslProtocol and trustManager the first time upgradeToTls or setProtection needs
     * it, then reused for the control and data sockets.
     */
    public SSLContext sslContext = null;
    /**
     * Checks the server certificate chain when the TLS context is built.
     */
    public TrustManager trustManager = org.apache.commons.net.util.TrustManagerUtils.getValidateServerCertificateTrustManager();
    /**
     * The control socket as it was before the TLS upgrade. CCC switches back to it and reset
     * closes it, because the TLS wrapper is created with autoClose false and so does not close it.
     */
    public Socket plainSocket = null;

    /**
     * Copies fileList, so later changes to the caller's list do not affect the transfer. A null
     * list clears the salts and the checksum flag and returns with state 0, which leaves both
     * transfers on the base implementation; otherwise state stays -1, which meets download's
     * precondition only.
     */
    public final void configure(java.util.ArrayList<FileEntry> fileList, String saltSuffix, String saltPrefix, boolean useChecksum)
    {
        state = -1;
        if(fileList == null)
        {
            this.fileList = null;
            this.saltSuffix = "";
            this.saltPrefix = "";
            this.checksumFirst = false;
            state = 0;
            return;
        }

        this.fileList = new java.util.ArrayList<>(fileList);
        this.saltSuffix = saltSuffix;
        this.saltPrefix = saltPrefix;
        this.checksumFirst = useChecksum;
    }

    /**
     * Downloads every entry in fileList over one data connection opened with RETR *. For each
     * entry it sends FILE to read the remote size and time, then READ, and copies the DATA blocks
     * that follow into name.part until DEOF renames it over the local file. A missing, unsigned or
     * malformed line breaks the loop and drops the connection without EXIT; otherwise EXIT is sent
     * and one byte awaited. The salts, the list and the state are cleared on every path that
     * reaches the end.
     */
    @Override
    public final boolean download() throws IOException
    {
        // Not configured for a sync download: fall back to the base implementation
        if(state != -1 || fileList == null || localDir.isEmpty() || saltSuffix.isEmpty() || saltPrefix.isEmpty())
        {
            // State is reset before delegating, so a stale -1 never survives to a later call.
            state = 0;
            if(saltSuffix.length() > 0)
            {
                saltSuffix = "";
            }
            return super.download();
        }

        // State leaves as 0 whatever the result is
        state = 0;

        // A null socket means the data connection or the fixed port exchange failed;
        // completeTransfer is still called on this path, as it is at the end of the method.
        java.net.Socket sock = openConnection("RETR", "*");
        if(sock == null)
        {
            completeTransfer();
            return(false);
        }

        java.io.BufferedInputStream lin = null;
        java.io.BufferedOutputStream lout = null;

        // Get data streams
        try
        {
            // readLine and the raw DATA payload reads share lin, so no bytes are lost between a
            // header line and the block that follows it.
            lin = new java.io.BufferedInputStream(sock.getInputStream());
            lout = new java.io.BufferedOutputStream(sock.getOutputStream());
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            try
            {
                sock.close();
            }
            catch(IOException ce) {}
            completeTransfer();
            return(false);
        }

        // Request id needed
        java.util.Random rand = new java.util.Random();
        // req_1 and req_2 are the two hex request ids placed in every line; they grow by fixed
        // steps per line and are reset to a small constant if they wrap to zero or below.
        int req_1;
        int req_2;
        try
        {
            // With a fixed seed, nextInt returns the same value on every call, so req_1 starts
            // from the same number for every download.
            rand.setSeed(1655L);
            req_1 = rand.nextInt(10000000);
        }
        catch(IllegalArgumentException ex)
        {
            ex.printStackTrace();
            req_1 = 125;
        }
        req_1 += 3218;
        // req_2 is derived from req_1: if req_1 were 5000, for example, req_2 would be 7 + 5000 %
        // 800 = 207.
        req_2 = 7 + (req_1 % 800);

        // 522240 bytes equals 0x7F800, the largest DATA block length accepted below, so a whole
        // block always fits.
        byte[] bb = new byte[522240];
        String fline;
        boolean err = false;
        for (FileEntry fe : fileList)
        {
            // fe.name comes from the list and may contain separators or .. segments, hence the
            // containment check before anything touches the file system.
            String localName = localDir + "/" + fe.name;

            // With localDir /sdcard/sync, for example, the name ../other/a.txt resolves outside it
            // and is counted as failed without contacting the server.
            if (!isInsideDir(localDir, localName))
            {
                failedCount++;
                continue;
            }

            if (!(localName == null || localName.isEmpty()))
            {
                try
                {
                    File lf = new File(localName);
                    if (lf.isFile())
                    {
                        // remoteModified and remoteSize are read again from the same file once
                        // FILE is answered with a 2xx code.
                        remoteModified = lf.lastModified() / 1000;
                        remoteSize = lf.length();
                    }
                }
                catch (NullPointerException | SecurityException e)
                {
                    e.printStackTrace();
                }
            }

            // Ids advance before each FILE request; the <= 0 checks catch int overflow after many
            // files.
            req_1 += 351;
            req_2 += 23;
            if(req_1 <= 0) req_1 = 118;
            if(req_2 <= 0) req_2 = 53;

            // Request line layout: the command, two hex ids, a flag, and the name after 0*, then |
            // and the 60 character signature of everything before it, ended by CRLF.
            fline = "FILE " + Integer.toHexString(req_1) + " " + Integer.toHexString(req_2) + " 0*" + fe.name;
            fline += "|" + sign(fline) + "\r\n";

            try
            {
                lout.write(fline.getBytes());
                lout.flush();

                // readLine returns the line including its CRLF, or null on end of stream, on an
                // error, or for a line of 1998 bytes without a newline.
                fline = readLine(lin);
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
                err = true;
                failedCount++;
                break;
            }

            if(fline == null)
            {
                err = true;
                failedCount++;
                break;
            }

            // Text shorter than five characters cannot hold a reply code and a signature, so the
            // loop ends before verifyLine is called.
            if (fline.length() < 5)
            {
                err = true;
                failedCount++;
                break;
            }

            // verifyLine returns the unsigned text only when the signature matches, so
            // parseReplyCode and the split below never see unsigned data.
            fline = verifyLine(fline.trim());
            if (fline == null)
            {
                err = true;
                failedCount++;
                break;
            }

            // A FILE reply outside 200 to 299 counts the entry as failed and moves to the next one
            // without reading anything else.
            int replyCode = parseReplyCode(fline);

            if (replyCode >= 200 && replyCode < 300)
            {
                // Get remote file modification time
                String[] sp = null;
                long newtime = 0;

                try
                {
                    // Reply fields used here: index 3 is non-zero when the remote file exists,
                    // index 4 is its size and index 5 its modification time in seconds; with
                    // fields 1 4096 86400 at those positions, newtime becomes 86400.
                    sp = fline.split(" ");
                    if (sp != null && sp.length >= 6)
                    {
                        // A zero flag or a malformed number leaves newtime at 0, which later skips
                        // setting the time.
                        if (Integer.parseInt(sp[3]) != 0)
                        {
                            long remsize = Long.parseLong(sp[4]);
                            newtime = Long.parseLong(sp[5]);
                        }
                    }
                }
                catch (NumberFormatException e1)
                {
                    e1.printStackTrace();
                }

                // Reset first, so a missing local file leaves both values at zero.
                remoteModified = 0L;
                remoteSize = 0L;
                try
                {
                    File lf = new File(localName);
                    if (lf.isFile() && lf.exists())
                    {
                        remoteModified = lf.lastModified() / 1000;
                        remoteSize = lf.length();
                    }
                }
                catch (NullPointerException e2)
                {
                    e2.printStackTrace();
                }

                // File transfer; it replaces the local copy only once it is complete
                File partFile = new File(localName + ".part");
                // FileOutputStream truncates the .part file, so a leftover from an earlier attempt
                // is overwritten.
                FileOutputStream fout;
                try
                {
                    // If the .part file cannot be created, the ids are not advanced and the entry
                    // is counted as failed, but the connection stays in use for the next entry.
                    fout = new FileOutputStream(partFile);

                    req_1 += 11;
                    req_2 += 5;
                    if(req_1 <= 0) req_1 = 278;
                    if(req_2 <= 0) req_2 = 52;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    failedCount++;
                    continue;
                }

                // READ asks for the content of the same name; its reply must be 2xx before any
                // DATA lines are read.
                fline = "READ " + Integer.toHexString(req_1) + " " + Integer.toHexString(req_2) + " 0*" + fe.name;
                fline += "|" + sign(fline) + "\r\n";
                try
                {
                    lout.write(fline.getBytes());
                    lout.flush();

                    fline = readLine(lin);

                    // A missing or short reply discards the part file and ends the loop with err
                    // set.
                    if (fline == null || (fline != null && fline.length() < 5))
                    {
                        fout.close();
                        partFile.delete();
                        err = true;
                        break;
                    }

                    fline = verifyLine(fline.trim());
                    if (fline == null)
                    {
                        fout.close();
                        partFile.delete();
                        err = true;
                        break;
                    }

                    replyCode = parseReplyCode(fline);
                    // A non-2xx READ reply discards this part file and continues with the next
                    // entry; err stays set unless a later entry reaches DEOF, which clears it.
                    if (replyCode >= 300 || replyCode < 200)
                    {
                        fout.close();
                        partFile.delete();
                        err = true;
                        continue;
                    }
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                    fout.close();
                    partFile.delete();
                    err = true;
                    break;
                }

                int readCount = 0;
                int mustReadCount = 0;
                boolean corruption = false;

                // Each pass reads one signed header. DATA announces a raw block of the stated
                // length that follows at once, DEOF ends the file, and anything else counts as
                // corruption.
                while (true)
                {
                    // Read next file line
                    fline = readLine(lin);
                    if(fline == null)
                    {
                        failedCount++;
                        corruption = true;
                        break;
                    }

                    // Trim received line
                    fline = fline.trim();

                    if (fline.length() < 5)
                    {
                        corruption = true;
                        break;
                    }

                    // Check the response is valid
                    fline = verifyLine(fline);
                    if (fline == null)
                    {
                        corruption = true;
                        break;
                    }

                    // After verifyLine has removed the signature, at least four characters are
                    // needed for the command word.
                    if(fline.length() < 4)
                    {
                        corruption = true;
                        break;
                    }

                    String command = fline.substring(0, 4);

                    // For a header such as DATA 1a2 b3 4096 0, the split after index 5 gives four
                    // fields, and field 2, 4096, is the byte count.
                    if (command.compareToIgnoreCase("DATA") == 0 && fline.length() > 5)
                    {
                        String[] data = fline.substring(5).split(" ");

                        if(data.length < 4)
                        {
                            corruption = true;
                            break;
                        }

                        try
                        {
                            readCount = Integer.parseInt(data[2]);
                        }
                        catch (NumberFormatException e)
                        {
                            e.printStackTrace();
                            corruption = true;
                            break;
                        }

                        // 0x7F800 equals bb's length, 522240, so a single block never runs past
                        // the buffer; larger or negative counts are corruption.
                        if (readCount < 0 || readCount > 0x7F800)
                        {
                            corruption = true;
                            break;
                        }

                        // An empty block carries no payload, so the next header is read at once.
                        if(readCount == 0)
                        {
                            continue;
                        }

                        mustReadCount = 0;
                        // Loops because a socket read may return fewer bytes than asked. It stops
                        // on end of stream or an error, and the length check after it turns a
                        // short block into corruption.
                        while (true)
                        {
                            try
                            {
                                int rcount = lin.read(bb, mustReadCount, readCount - mustReadCount);
                                if (rcount < 0)
                                {
                                    break;
                                }
                                else if (rcount > 0)
                                {
                                    mustReadCount += rcount;
                                    if (mustReadCount >= readCount)
                                    {
                                        break;
                                    }
                                }
                            }
                            catch (IOException e) { break; }
                        }
                        if(mustReadCount != readCount)
                        {
                            corruption = true;
                            break;
                        }
                        try
                        {
                            // Only the announced count is written, so bytes left in bb from an
                            // earlier, larger block are never copied.
                            fout.write(bb, 0, readCount);
                        }
                        catch (IOException e)
                        {
                            corruption = true;
                            break;
                        }
                    }
                    else if (command.compareToIgnoreCase("DEOF") == 0)
                    {
                        // The stream is flushed and closed before the rename, so all content has
                        // been written when the .part name is replaced by the final one.
                        fout.flush();
                        fout.close();
                        partFile.renameTo(new File(localName));
                        // File is received successfully. Time synchronize
                        if (localName != null)
                        {
                            // newtime is in seconds from the FILE reply and setLastModified takes
                            // milliseconds, so 86400 becomes 86400000.
                            if (!localName.isEmpty() && newtime > 0L)
                            {
                                try
                                {
                                    File lf = new File(localName);
                                    lf.setLastModified(newtime * 1000L);
                                }
                                catch (NullPointerException e3)
                                {
                                    e3.printStackTrace();
                                }
                            }
                        }
                        transferredCount++;
                        // A successful DEOF clears any err left by an earlier non-2xx READ reply.
                        err = false;
                        break;
                    }
                    else
                    {
                        corruption = true;
                        break;
                    }
                }

                // After corruption the stream position is unknown, so the part file is removed and
                // the connection is abandoned instead of reading on.
                if(corruption)
                {
                    fout.close();
                    partFile.delete();
                    err = true;
                    break;
                }
            }
            else
            {
                failedCount++;
            }
        }

        // On error no EXIT is sent, since the data stream may be out of step; the streams and the
        // socket are closed directly.
        if(err)
        {
            try {lin.close();} catch(IOException ce) {ce.printStackTrace();}
            try {lout.close();} catch(IOException ce) {ce.printStackTrace();}
            try {sock.close();} catch(IOException ce) {}
        }
        else
        {
            req_1 += 11;
            req_2 += 5;
            if(req_1 <= 0) req_1 = 278;
            if(req_2 <= 0) req_2 = 52;

            // The download EXIT carries a trailing 0 flag; the upload EXIT does not.
            fline = "EXIT " + Integer.toHexString(req_1) + " " + Integer.toHexString(req_2) + " 0";
            fline += "|" + sign(fline) + "\r\n";

            try
            {
                lout.write(fline.getBytes());
                lout.flush();
                // Waits for one byte, or end of stream, from the server before closing; the byte's
                // value is not checked.
                lin.read(bb, 0, 1);
            }
            catch (IOException e5)
            {
                e5.printStackTrace();
            }
            finally
            {
                try
                {
                    lin.close();
                    lout.close();
                    sock.close();
                }
                catch(IOException e6)
                {
                    e6.printStackTrace();
                }
            }
        }

        // Clean state information
        saltPrefix = "";
        // Clearing the salts and the list means configure must run again before the next sync
        // transfer.
        saltSuffix = "";
        fileList = null;
        state = 0;
        // Reads the control connection reply after the transfer
        completeTransfer();

        // True when the loop ended without an error or corruption, or when the last failed READ
        // was followed by an entry that completed.
        return(!err);
    }

    /**
     * Sends each entry of fileList over one data connection opened with the given command and the
     * argument *. For each entry it resolves a File or a content URI, may ask FILE whether the
     * file can be skipped, opens the source, sends OPEN and, after a 2xx reply, streams DATA
     * blocks and DEOF without waiting for replies. Only a lost or unsigned reply or an I/O error
     * ends the loop early. The result is completeTransfer's outcome, so per-file failures show
     * only in the counters.
     */
    @Override
    public final boolean upload(String command)
    {
        try
        {
            // A sync upload needs state 1 and both salts; otherwise the suffix is cleared and the
            // base upload runs with the command unchanged.
            if(state != 1 || fileList == null || saltSuffix.length() <= 0 || saltPrefix.length() <= 0)
            {
                // Not configured for a sync upload: fall back to the base implementation
                if(saltSuffix.length() > 0)
                {
                    saltSuffix = "";
                }

                return super.upload(command);
            }

            // State is reset before the connection attempt, so every exit below leaves it at 0.
            state = 0;

            java.net.Socket sock = openConnection(command, "*");
            if(sock == null)
            {
                completeTransfer();
                return(false);
            }

            // Replies are read as text lines through nin, while requests and raw blocks go out
            // through ns; download instead reads bytes.
            java.io.BufferedOutputStream ns = new java.io.BufferedOutputStream(sock.getOutputStream());
            java.io.BufferedReader nin = null;
            try
            {
                nin = new java.io.BufferedReader(new java.io.InputStreamReader(sock.getInputStream()));
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                try
                {
                    sock.close();
                }
                catch(IOException ce) {}
                // Every early return clears the salts and the list as the normal path does, so a
                // retry needs a new configure.
                saltPrefix = "";
                saltSuffix = "";
                fileList = null;
                completeTransfer();
                return(false);
            }

            // Get an instance of ContentResolver from application context
            android.content.ContentResolver cres = GApplication.appContext.getContentResolver();
            // Without a resolver, content URIs cannot be opened, so the transfer is abandoned
            // before any request is sent.
            if(cres == null)
            {
                try
                {
                    sock.close();
                }
                catch(IOException ce) {}
                saltPrefix = "";
                saltSuffix = "";
                fileList = null;
                completeTransfer();
                return(false);
            }

            // Same fixed seed as download but different offsets: 1218 is added to req_1, and req_2
            // is 217 plus req_1 % 1000.
            java.util.Random rand = new java.util.Random();
            int req_1;
            int req_2;
            try
            {
                rand.setSeed(1655L);
                req_1 = rand.nextInt(10000000);
            }
            catch(IllegalArgumentException ex)
            {
                ex.printStackTrace();
                req_1 = 125;
            }
            req_1 += 1218;
            // If req_1 were 5000, for example, req_2 would start at 217 + 0 = 217.
            req_2 = 217 + (req_1 % 1000);

            // Blocks of up to 512000 bytes are read at a time, below the 0x7F800 (522240) limit
            // that download accepts.
            byte[] bb = new byte[512000];
            String fline;
            java.io.InputStream local = null;
            boolean err = false;
            for (FileEntry fe : fileList)
            {
                // Parse filename
                android.net.Uri uri = null;
                try
                {
                    // The Android Uri is kept for the resolver: it opens content entries and
                    // serves the metadata fallback for local entries.
                    uri = android.net.Uri.parse(fe.uri);
                }
                catch(NullPointerException ex)
                {
                    ex.printStackTrace();
                    failedCount++;
                    continue;
                }

                java.net.URI fileUri = null;
                if(fe.local)
                {
                    try
                    {
                        // new File(URI) needs an absolute hierarchical file URI; other schemes
                        // throw IllegalArgumentException and go through the content resolver
                        // fallback below.
                        fileUri = new java.net.URI(fe.uri);
                    }
                    catch(NullPointerException | java.net.URISyntaxException ex)
                    {
                        ex.printStackTrace();
                        failedCount++;
                        continue;
                    }
                }

                File localFile = null;
                if(fe.local)
                {
                    try
                    {
                        localFile = new File(fileUri);
                    }
                    catch(IllegalArgumentException ex)
                    {
                        ex.printStackTrace();

                        // Not usable as a File: query name, size and time from the content resolver
                        FileEntry res = new FileEntry();
                        // The name and size columns are required, while a missing date_modified
                        // column only sets the time to 0.
                        String[] projection = {"date_modified", "_display_name", "_size"};
                        ContentResolver cr = GApplication.appContext.getContentResolver();
                        if(cr != null)
                        {
                            Cursor c = cr.query(uri, projection, null, null, null);
                            if(c != null)
                            {
                                if(c.moveToFirst())
                                {
                                    try
                                    {
                                        res.name = c.getString(c.getColumnIndexOrThrow ("_display_name"));
                                        res.size = c.getLong(c.getColumnIndexOrThrow ("_size"));
                                    }
                                    catch (IllegalArgumentException ii)
                                    {
                                        ii.printStackTrace();
                                        // Information request failed
                                        res = null;
                                    }

                                    if(res != null)
                                    {
                                        // Get modification unix timestamp
                                        try
                                        {
                                            res.modified = c.getLong(c.getColumnIndexOrThrow ("date_modified"));
                                        }
                                        catch (IllegalArgumentException ex2)
                                        {
                                            ex2.printStackTrace();
                                            res.modified = 0L;
                                        }
                                    }
                                }
                                c.close();

                                if(res != null)
                                {
                                    // An empty name or a negative size counts as unusable
                                    // metadata, so the entry fails instead of being sent under a
                                    // bad name.
                                    if(res.name == null || res.name.isEmpty() || res.size < 0L)
                                    {
                                        res = null;
                                    }
                                }
                            }
                            else
                            {
                                res = null;
                            }
                        }
                        else
                        {
                            res = null;
                        }

                        // A usable result turns the entry into a content entry, so the rest of the
                        // loop takes name, size and time from fe instead of a File.
                        if(res != null)
                        {
                            // Entry is sent through the content resolver from now on
                            fe.local = false;
                            fe.modified = res.modified;
                            fe.name = res.name;
                            fe.size = res.size;
                            localFile = null;
                        }
                        else
                        {
                            failedCount++;
                            continue;
                        }
                    }
                    catch (NullPointerException ex)
                    {
                        ex.printStackTrace();
                        failedCount++;
                        continue;
                    }
                }

                // Local files must exist
                if(fe.local)
                {
                    // A missing local file is counted as skipped, not failed, and no request is
                    // sent for it.
                    if(localFile == null || !localFile.isFile() || !localFile.exists())
                    {
                        skippedCount++;
                        continue;
                    }
                }

                // Ids advance once for each entry that reaches the request stage; the fallback
                // constants after overflow differ from download's.
                req_1 += 27;
                req_2 += 5;
                if(req_1 <= 0) req_1 = 178;
                if(req_2 <= 0) req_2 = 23;

                // Get information
                String name;
                // Local files are sent under their last path segment only, while content entries
                // use the display name from the resolver.
                if(fe.local)
                {
                    name = localFile.getName();
                }
                else
                {
                    name = fe.name;
                }

                try
                {
                    if(fe.local)
                    {
                        // File time is in milliseconds; dividing by 1000 gives the seconds used in
                        // the FILE comparison and in DEOF.
                        remoteModified = localFile.lastModified() / 1000;
                    }
                    else
                    {
                        remoteModified = fe.modified;
                    }
                }
                catch (SecurityException ex)
                {
                    ex.printStackTrace();
                    failedCount++;
                    continue;
                }
                if(fe.local)
                {
                    remoteSize = localFile.length();
                }
                else
                {
                    remoteSize = fe.size;
                }

                if(checksumFirst)
                {
                    // FILE command for size and time comparison
                    fline = "FILE " + Integer.toHexString(req_1) + " " + Integer.toHexString(req_2) + " 0*" + name;
                    fline += "|" + sign(fline) + "\r\n";

                    try
                    {
                        ns.write(fline.getBytes());
                        ns.flush();

                        fline = nin.readLine();
                        if (fline == null)
                        {
                            err = true;
                            break;
                        }
                        else if (fline.length() < 5)
                        {
                            err = true;
                            break;
                        }
                        else
                        {
                            fline = verifyLine(fline.trim());
                            if (fline == null)
                            {
                                err = true;
                                break;
                            }
                            else
                            {
                                int replyCode = parseReplyCode(fline);
                                // Only a 2xx reply can lead to a skip; any other reply falls
                                // through to the normal OPEN.
                                if (replyCode >= 200 && replyCode < 300)
                                {
                                    // Equal size and modification time: no transfer needed
                                    try
                                    {
                                        String[] sp0 = fline.split(" ");
                                        if (sp0.length >= 6)
                                        {
                                            if (Integer.parseInt(sp0[3]) != 0)
                                            {
                                                long rsize = Long.parseLong(sp0[4]);
                                                long rdate = Long.parseLong(sp0[5]);
                                                // Skips when the sizes match and either the times
                                                // match or the source time is unknown (0); a 4096
                                                // byte source with time 0, for example, is skipped
                                                // whenever the server reports 4096 bytes.
                                                if (rsize == remoteSize && (rdate == remoteModified || remoteModified == 0))
                                                {
                                                    skippedCount++;
                                                    // This continue also skips the id increments below,
                                                    // so the next entry starts from the ids used for
                                                    // this FILE.
                                                    continue;
                                                }
                                            }
                                        }
                                    }
                                    catch (NumberFormatException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                        failedCount++;
                        err = true;
                        break;
                    }
                    // A FILE exchange that did not lead to a skip advances the ids again before
                    // OPEN.
                    req_1 += 3;
                    req_2 += 7;
                    if(req_1 <= 0) req_1 = 178;
                    if(req_2 <= 0) req_2 = 23;
                }

                // Open the source
                try
                {
                    // The stream is closed at the end of each pass or on each error path below.
                    if(fe.local)
                    {
                        local = new java.io.FileInputStream(localFile);
                    }
                    else
                    {
                        local = cres.openInputStream(uri);
                    }
                }
                catch(java.io.FileNotFoundException ex)
                {
                    failedCount++;
                    ex.printStackTrace();
                    continue;
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    if(local != null)
                    {
                        try
                        {
                            local.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    failedCount++;
                    continue;
                }
                if(local == null)
                {
                    failedCount++;
                    continue;
                }

                // OPEN announces the file under name, and the server's signed reply decides
                // whether the content follows.
                fline = "OPEN " + Integer.toHexString(req_1) + " " + Integer.toHexString(req_2) + " 0*" + name;
                fline += "|" + sign(fline) + "\r\n";
                try
                {
                    ns.write(fline.getBytes());
                    ns.flush();

                    fline = nin.readLine();
                    if (fline == null)
                    {
                        // Reply is missing
                        try
                        {
                            local.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        err = true;
                        break;
                    }

                    if (fline.length() < 5)
                    {
                        // Reply is too short
                        try
                        {
                            local.close();
                        }
                        catch (IOException e2)
                        {
                            e2.printStackTrace();
                        }
                        err = true;
                        break;
                    }

                    fline = verifyLine(fline.trim());
                    if (fline == null)
                    {
                        // Reply line signature problem
                        try
                        {
                            local.close();
                        }
                        catch (IOException e2)
                        {
                            e2.printStackTrace();
                        }
                        err = true;
                        break;
                    }

                    int replyCode = parseReplyCode(fline);

                    if (replyCode < 300 && replyCode >= 200)
                    {
                        // Remote open succeeded: send DATA blocks
                        int readCount = 0;

                        // Each block is a signed DATA header with the byte count, followed at once
                        // by exactly that many raw bytes, the layout that download's reader
                        // expects.
                        while (true)
                        {
                            // The ids advance on every read, including the last one that returns
                            // -1, so DEOF carries ids one step past the final DATA.
                            readCount = local.read(bb, 0, bb.length);

                            req_1 += 11;
                            req_2 += 3;
                            if(req_1 <= 0) req_1 = 1355;
                            if(req_2 <= 0) req_2 = 61;

                            if (readCount <= 0)
                            {
                                break;
                            }

                            fline = "DATA " + Integer.toHexString(req_1) + " " + Integer.toHexString(req_2) + " " + Integer.toString(readCount) + " 0";
                            fline += "|" + sign(fline) + "\r\n";

                            ns.write(fline.getBytes());
                            ns.flush();
                            ns.write(bb, 0, readCount);
                            ns.flush();
                        }

                        // DEOF carries the source modification time as hex seconds; 86400, for
                        // example, is sent as 15180.
                        fline = "DEOF " + Integer.toHexString(req_1) + " " + Integer.toHexString(req_2) + " " + Long.toHexString(remoteModified) + " 0";
                        fline += "|" + sign(fline) + "\r\n";

                        ns.write(fline.getBytes());
                        ns.flush();

                        // The file is counted as transferred once everything is written; no
                        // per-file acknowledgement is read.
                        transferredCount++;
                    }
                    else
                    {
                        try
                        {
                            local.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        // A refused OPEN counts as failed, but the connection is kept for the next
                        // entry.
                        failedCount++;
                        continue;
                    }
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                    try
                    {
                        local.close();
                    }
                    catch (IOException e2)
                    {
                        e2.printStackTrace();
                    }
                    // An I/O error on the data connection ends the loop and suppresses EXIT.
                    err = true;
                    break;
                }

                try
                {
                    local.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            if(!err)
            {
                try
                {
                    // Send close operation
                    req_1 += 7;
                    req_2 += 1;
                    if(req_1 <= 0) req_1 = 1355;
                    if(req_2 <= 0) req_2 = 61;

                    // Unlike the download EXIT, this line has no trailing flag field.
                    fline = "EXIT " + Integer.toHexString(req_1) + " " + Integer.toHexString(req_2);
                    fline += "|" + sign(fline) + "\r\n";
                    ns.write(fline.getBytes());
                    ns.flush();
                    // Wait up to 3000 ms for the remote side to answer
                    for(int i = 0; i < 60; i++)
                    {
                        // ready only reports that input is available; the reply itself is never
                        // read before the streams are closed.
                        if(nin.ready())
                        {
                            break;
                        }
                        Thread.sleep(50);
                    }
                }
                catch (IOException | InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            try
            {
                nin.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            try
            {
                ns.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            try
            {
                sock.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            // Clean state data
            try
            {
                // clear empties the list held in fileList; after configure that list is a copy, so
                // the caller's list is unaffected.
                fileList.clear();
            }
            catch (UnsupportedOperationException ex)
            {
                ex.printStackTrace();
            }
            saltPrefix = "";
            saltSuffix = "";
            fileList = null;

            // Reads the control connection reply after the transfer
            try
            {
                // The result is completeTransfer's outcome, whatever happened to individual
                // entries.
                return (completeTransfer());
            }
            catch (IOException e5) { e5.printStackTrace(); }
            return(false);
        }
        catch (IOException e)
        {
            // rethrow passes the IOException on, even though upload does not declare it.
            throw rethrow(e);
        }
    }

    // Tells whether path resolves to a location below baseDir
    private static boolean isInsideDir(String baseDir, String path)
    {
        // Canonical paths resolve . and .. segments and symbolic links before the comparison. The
        // separator is appended so that /data/sync does not accept /data/sync2/x, and the base
        // directory itself never counts as inside. Any failure to resolve returns false, which
        // download treats as a failed entry.
        try
        {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        }
        catch (IOException | SecurityException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    // Passes checked exceptions on without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast is unchecked and erased, so the original checked exception is thrown as it is;
        // the RuntimeException return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }

    /**
     * Splits a received line on | into text and signature and returns the trimmed text only if
     * sign(text) contains the signature. sign returns exactly 60 characters and the signature must
     * be at least 60 long, so in effect they must be equal. A line shorter than 55 characters,
     * with no | or more than one |, or with a short signature gives null, and every caller treats
     * null as a protocol error.
     */
    public final String verifyLine(String input)
    {
        if(input == null) { return(null); }
        if(input.length() < 55)
        {
            return(null);
        }
        String[] lines = null;
        try
        {
            lines = input.trim().split("\\|");
            if (lines == null)
            {
                return(null);
            }
            if(lines.length != 2)
            {
                return(null);
            }

            if(lines[1].length() < 60)
            {
                return(null);
            }
            // If SHA-256 is unavailable, sign returns "0", which never contains a 60 character
            // signature, so every line is rejected.
            if (sign(lines[0]).contains(lines[1]))
            {
                return(lines[0].trim());
            }
            else
            {
                return(null);
            }
        }
        catch (java.util.regex.PatternSyntaxException e)
        {
            e.printStackTrace();
            return(null);
        }
    }

    /**
     * Hashes saltPrefix + plain + saltSuffix with SHA-256, using the platform default charset, and
     * returns lowercase hex. The 64 hex digits are cut to the first 60 and the first digit is
     * replaced by 2, so both sides must use the same salts and the same cut for the signatures to
     * agree.
     */
    public final String sign(String plain)
    {
        plain = saltPrefix + plain + saltSuffix;

        java.security.MessageDigest md = null;
        try
        {
            md = java.security.MessageDigest.getInstance("SHA-256");
            md.update(plain.getBytes());
            byte[] digest = md.digest();
            String hexString = "";
            String hvar;
            for (int i = 0; i < digest.length; i++)
            {
                // 0xff masks the sign extension of negative bytes, so each byte becomes one or two
                // hex digits: -1 gives ff, and 10 gives a, which is padded to 0a.
                hvar = Integer.toHexString(0xff & digest[i]);
                // Pad single digit values
                if(hvar.length() == 1)
                {
                    hvar = "0" + hvar;
                }
                hexString += hvar;
            }
            String mix = hexString.toLowerCase().trim();
            // Signature is cut to 60 characters starting with '2'
            if(mix.length() >= 60)
            {
                mix = "2" + mix.substring(1, 60);
            }
            return(mix);
        }
        catch (java.security.NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            return("0");
        }
    }

    /**
     * Reads the first three characters as the reply code; a shorter or non-numeric reply maps to
     * 500, so 226 done gives 226 and OK gives 500. Callers pass text already returned by
     * verifyLine, so the code is covered by the signature.
     */
    public final int parseReplyCode(String reply)
    {
        if(reply.length() < 3)
        {
            return(500);
        }
        else
        {
            try
            {
                return(Integer.parseInt(reply.substring(0, 3)));
            }
            catch (IndexOutOfBoundsException e)
            {
                e.printStackTrace();
                return(550);
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
                return(500);
            }
        }
    }

    /**
     * Reads one byte at a time so it never takes bytes past the end of the line, which matters
     * because raw DATA payload follows a header on the same stream. It returns the line with its
     * terminator, decoded in the default charset. End of stream, an IOException, or 1998 bytes
     * without a newline all give null.
     */
    public final String readLine(java.io.BufferedInputStream bis)
    {
        int readed = 0;
        int position = 0;

        byte[] buffer = new byte[2000];

        do
        {
            try
            {
                // A zero-byte read leaves position unchanged and the read is tried again.
                readed = bis.read(buffer, position, 1);

                if(readed < 0)
                {
                    return(null);
                }
                else if(readed == 0)
                {
                    // Skip variable increment instruction
                    continue;
                }
            }
            catch (IOException e4)
            {
                e4.printStackTrace();
                return(null);
            }

            position++;

            if(buffer[position - 1] == '\n')
            {
                // Line is found at buffer converted to string
                return(new String(buffer, 0, position));
            }
        } while (position < 1998);
        return(null);
    }

    // Returns only the file names of a remote listing
    public final ArrayList<String> listFileNames(String path) throws IOException
    {
        // Empty names are dropped and the others trimmed, in the order that listFiles returns
        // them.
        ArrayList<String> names = new ArrayList<>();
        // No argument LIST for an empty path
        org.apache.commons.net.ftp.FTPFile[] files = null;

        if (path == null || path.isEmpty())
        {
            files = listFiles(null);
        }
        else
        {
            files = listFiles(path);
        }

        // An empty listing gives an empty list.
        if (files.length > 0)
        {
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].getName().isEmpty())
                {
                    continue;
                }

                names.add(files[i].getName().trim());
            }
        }
        return names;
    }

    /**
     * defaultEnabled is inherited and switched off here; the transfer counters and the file list
     * keep their field defaults.
     */
    public SyncClient()
    {
        defaultEnabled = false;
        remoteModified = 0;
        remoteSize = 0;

        // Transfers are denied until the local directory is set
        localDir = "";
    }

    /**
     * Runs the base connection steps, then sends AUTH TLS and accepts 234 or 334 before upgrading
     * the control socket; any other reply throws SSLException with the server's text. Because
     * implicitTls is final and false, the upgrade always happens after the base greeting.
     */
    @Override
    public final void _connectAction_() throws IOException
    {

        if(implicitTls)
        {
            // Implicit TLS: negotiate before anything else
            _socket_.setSoTimeout(_timeout_);
            upgradeToTls();
        }

        super._connectAction_();

        if(!implicitTls)
        {
            // Explicit TLS: AUTH, then negotiate on the control connection
            int reply = sendCommand("AUTH", authMethod);
            if (334 != reply && 234 != reply)
            {
                throw new SSLException(getReplyString());
            }
            upgradeToTls();
        }
    }

    /**
     * Wraps the current control socket in a TLS socket with the same host and port and runs the
     * handshake. Only then are _socket_ and the control reader and writer replaced, so a failed
     * handshake leaves the earlier streams in place. The wrapper is created with autoClose false,
     * which is why reset has to close plainSocket separately.
     */
    public final void upgradeToTls() throws IOException
    {
        // Keep the plain socket for a later CCC or close
        plainSocket = _socket_;

        if (sslContext == null)
        {
            sslContext = org.apache.commons.net.util.SSLContextUtils.createSSLContext(sslProtocol, null, trustManager);
        }

        Socket plain = _socket_;
        SSLSocket s2sock = null;
        if(plain != null)
        {
            s2sock = (SSLSocket) sslContext.getSocketFactory().createSocket(plain, _hostname_, plain.getPort(), false);
        }

        s2sock.setEnableSessionCreation(sessionCreation);
        s2sock.setUseClientMode(clientMode);
        if (!clientMode)
        {
            s2sock.setNeedClientAuth(false);
            s2sock.setWantClientAuth(false);
        }

        // startHandshake blocks until the negotiation completes or throws.
        s2sock.startHandshake();

        _socket_ = s2sock;
        _controlInput_ = new BufferedReader(new InputStreamReader(s2sock.getInputStream(), _controlEncoding));
        _controlOutput_ = new BufferedWriter(new OutputStreamWriter(s2sock.getOutputStream(), _controlEncoding));
    }

    // Use reset() instead; it calls the base implementation
    @Override
    public final void disconnect()
    {
        throw null;
    }

    /**
     * Closes the base connection, then the saved plain socket, and restores the default socket
     * factories, so data connections use plain sockets until setProtection is called again.
     */
    public final void reset() throws IOException
    {
        super.disconnect();
        if(plainSocket != null)
        {
            plainSocket.close();
        }

        _socketFactory_ = javax.net.SocketFactory.getDefault();
        _serverSocketFactory_ = javax.net.ServerSocketFactory.getDefault();
    }

    /**
     * Accepts only C, E, S or P and throws IllegalArgumentException for anything else before a
     * command is sent. The server must answer PROT with 200; after that, C selects plain data
     * sockets and every other level selects TLS socket factories built on sslContext.
     */
    public final void setProtection(String prot) throws IOException
    {
        boolean found = false;
        for(int i = 0; i<4; i++) if(protectionLevels[i].equals(prot)) found = true;

        if(found != true) throw new IllegalArgumentException();

        if (200 != sendCommand("PROT", prot))
        {
            throw new SSLException(getReplyString());
        }

        if ("C".equals(prot))
        {
            _socketFactory_ = javax.net.SocketFactory.getDefault();
            _serverSocketFactory_ = javax.net.ServerSocketFactory.getDefault();
        }
        else
        {
            _socketFactory_ = new org.apache.commons.net.ftp.FTPSSocketFactory(sslContext);
            _serverSocketFactory_ = new org.apache.commons.net.ftp.FTPSServerSocketFactory(sslContext);

            if (sslContext == null)
            {
                sslContext = org.apache.commons.net.util.SSLContextUtils.createSSLContext(sslProtocol, null, trustManager);
            }
        }
    }

    /**
     * Opens the data connection, finishes the TLS handshake and, in fixed port
     * mode, sends the fixed request and checks the optional reply.
     */
    @Override
    public final Socket openConnection(String command, String arg) throws IOException
    {
        // The base call opens the data socket for the command. A TLS socket gets the same mode and
        // session settings as the control socket and an explicit handshake before any byte is
        // written.
        Socket socket = super.openConnection(command, arg);
        boolean ok = false;

        if (socket instanceof SSLSocket)
        {
            SSLSocket sslSocket = (SSLSocket) socket;

            sslSocket.setUseClientMode(clientMode);
            sslSocket.setEnableSessionCreation(sessionCreation);
            if (!clientMode)
            {
                sslSocket.setNeedClientAuth(false);
                sslSocket.setWantClientAuth(false);
            }
            sslSocket.startHandshake();
        }

        if(!fixedPortEnabled)
        {
            ok = true;
        }
        else
        {
            // fixedRequest is read and cleared first, so each value serves one connection only,
            // even when the checks below fail.
            String localpf = fixedRequest;
            fixedRequest = "";
            if (socket != null)
            {
                // This length check sits outside the try, so a wrong length closes the socket and
                // throws to the caller, while the errors thrown inside the try are caught below
                // and become a null return.
                if (localpf.getBytes().length != 43)
                {
                    socket.close();
                    throw new IOException("Error: bad fixed port protocol string found");
                }

                try
                {
                    OutputStream localControlOut = socket.getOutputStream();
                    if (localControlOut == null)
                    {
                        socket.close();
                    }
                    else
                    {
                        localControlOut.write(localpf.getBytes());
                        localControlOut.flush();

                        if (!fixedReplyExpected)
                        {
                            ok = true;
                        }
                        else
                        {
                            InputStream localControlIn = socket.getInputStream();

                            // fixedReply is used up the same way; a value shorter than four bytes
                            // closes the socket and returns null.
                            localpf = fixedReply;
                            fixedReply = "";

                            if (localpf.getBytes().length < 4)
                            {
                                socket.close();
                            }
                            else
                            {
                                // Ten byte reply: reply code, four check characters at offset 4, CRLF
                                byte[] ips = new byte[20];
                                int bytesRead = 0;
                                int totalRead = 0;

                                // Reads exactly ten bytes, looping over short reads; end of stream
                                // stops early and is rejected below.
                                while (totalRead < 10)
                                {
                                    try
                                    {
                                        bytesRead = localControlIn.read(ips, totalRead, 10 - totalRead);
                                    }
                                    catch (IOException e)
                                    {
                                        e.printStackTrace();
                                        throw new IOException("Error: ips read failed");
                                    }
                                    catch (IndexOutOfBoundsException e)
                                    {
                                        e.printStackTrace();
                                        throw new IOException("Error: ips read failed 2");
                                    }
                                    if (bytesRead <= 0)
                                    {
                                        break;
                                    }
                                    totalRead += bytesRead;
                                }
                                ips[10] = 0;
                                ips[11] = 0;

                                if (totalRead != 10)
                                {
                                    socket.close();
                                    throw new IOException("Error: Bad fix protocol response 0");
                                }

                                // Accepted codes have digits 2, then 0 or 3, then 0 or 4, that is
                                // 200, 204, 230 or 234, with CR and LF at offsets 8 and 9; 230
                                // abcd followed by CRLF passes when fixedReply ends in abcd.
                                if (ips[8] == '\r' && ips[9] == '\n' && ips[0] == '2' && (ips[1] == '0' || ips[1] == '3') && (ips[2] == '0' || ips[2] == '4'))
                                {
                                    String lastfour = null;
                                    try
                                    {
                                        lastfour = new String(ips, 4, 4);
                                    }
                                    catch (IndexOutOfBoundsException eoc)
                                    {
                                        socket.close();
                                    }

                                    if (lastfour != null)
                                    {
                                        // Bytes 4 to 7 are decoded in the default charset and must
                                        // equal the last four characters of fixedReply.
                                        if (!localpf.endsWith(lastfour))
                                        {
                                            socket.close();
                                            throw new IOException("Error: Bad fix protocol response 2");
                                        }
                                        ok = true;
                                    }
                                }
                                else
                                {
                                    socket.close();
                                    throw new IOException("Error: Bad fix protocol response 1");
                                }
                            }
                        }
                    }
                }
                catch (IOException e)
                {
                    // Any IOException in the exchange, including those thrown just above, closes
                    // the socket and yields null instead of propagating.
                    socket.close();
                    e.printStackTrace();
                    ok = false;
                }
            }
        }

        // Each rejected path that did not throw ends here, so the caller receives null, never a
        // socket that failed the exchange.
        if(!ok)
        {
            if (socket != null)
            {
                socket.close();
            }
            socket = null;
        }

        return socket;
    }

    /**
     * Passes every command to the base class. For CCC it also swaps the control connection back to
     * plainSocket after a 200 reply and rebuilds the reader and writer on it; since the TLS socket
     * was created with autoClose false, closing it leaves plainSocket open. A refused CCC throws
     * SSLException with the server's text.
     */
    @Override
    public final int sendCommand(String cmd, String arg) throws IOException
    {
        int response = super.sendCommand(cmd, arg);

        // CCC: go back to the plain control connection
        if ("CCC".equals(cmd))
        {
            if(200 == response)
            {
                _socket_.close();
                _socket_ = plainSocket;

                _controlInput_ = new BufferedReader(new InputStreamReader(_socket_.getInputStream(), super._controlEncoding));
                _controlOutput_ = new BufferedWriter(new OutputStreamWriter(_socket_.getOutputStream(), super._controlEncoding));
            }
            else
            {
                throw new SSLException(getReplyString());
            }
        }

        return response;
    }
}
