package stubserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.CRC32;

import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the real file server (which is not to be had): one FTP control session. It reads
 * commands from one client and answers them from the served folder and the server's shared state:
 * the standard FTP part (explicit TLS, passive data connections, MLSD listings), the product's own verbs
 * and the checked transfer protocol that `RETR *` and `STOR *` run on the data connection.
 */
final class StubFtpSession implements Runnable
{
    private static final int LONGEST_DATA_BLOCK = 65536;

    private final StubFileServer server;
    private final String address;
    private Socket socket;
    private BufferedReader reader;
    private Writer writer;

    private String pendingUser = null;
    private StubFileServer.User user = null;
    private String cwd = "/";
    private boolean tls = false;
    private boolean protectData = false;
    private ServerSocket passive = null;
    private String jointKey = null;
    private String jointPin = null;
    /** Salts of the running checked transfer, taken from the last JKEY */
    private String transferKey = null;
    private String transferPin = null;
    /** The running checked transfer and its data connection, for ABOR */
    private Thread transfer = null;
    private Socket transferData = null;

    StubFtpSession(StubFileServer server, Socket socket)
    {
        this.server = server;
        this.socket = socket;
        this.address = socket.getInetAddress().getHostAddress();
    }

    @Override
    public void run()
    {
        synchronized (server)
        {
            server.openSessions++;
        }
        server.record("connect", address, "connected");
        try
        {
            socket.setSoTimeout(10 * 60 * 1000);
            useStreams();
            reply(220, "Stand-in file server " + (server.version / 100) + "." + (server.version % 100) + " ready");
            String line;
            while ((line = reader.readLine()) != null)
            {
                String verb = line;
                String argument = null;
                int space = line.indexOf(' ');
                if (space >= 0)
                {
                    verb = line.substring(0, space);
                    argument = line.substring(space + 1);
                    if (argument.isEmpty())
                    {
                        argument = null;
                    }
                }
                if (!handle(verb.toUpperCase(Locale.ROOT), argument))
                {
                    break;
                }
            }
        }
        catch (IOException e)
        {
            // The client went away
        }
        finally
        {
            closePassive();
            try
            {
                if (transferData != null)
                {
                    transferData.close();
                }
                socket.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            synchronized (server)
            {
                server.openSessions--;
            }
            server.record("disconnect", user != null ? user.name : address, "disconnected");
        }
    }

    private void useStreams() throws IOException
    {
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
    }

    private synchronized void reply(int code, String text) throws IOException
    {
        writer.write(code + " " + text + "\r\n");
        writer.flush();
    }

    /** Multi-line reply: the first line and the lines between carry "code-" or a space, the last "code ". */
    private synchronized void replyLines(int code, List<String> lines) throws IOException
    {
        if (lines.size() <= 1)
        {
            reply(code, lines.isEmpty() ? "" : lines.get(0));
            return;
        }
        StringBuilder text = new StringBuilder();
        text.append(code).append('-').append(lines.get(0)).append("\r\n");
        for (int i = 1; i < lines.size() - 1; i++)
        {
            text.append(' ').append(lines.get(i)).append("\r\n");
        }
        text.append(code).append(' ').append(lines.get(lines.size() - 1)).append("\r\n");
        writer.write(text.toString());
        writer.flush();
    }

    /** Handles one command; false ends the session. */
    private boolean handle(String verb, String argument) throws IOException
    {
        switch (verb)
        {
            case "USER":
                pendingUser = argument;
                user = null;
                reply(331, "Password required for " + argument);
                return true;
            case "PASS":
                login(argument);
                return true;
            case "AUTH":
                if (argument == null || !(argument.equalsIgnoreCase("TLS") || argument.equalsIgnoreCase("SSL")))
                {
                    reply(504, "AUTH " + argument + " not supported");
                    return true;
                }
                reply(234, "AUTH " + argument + " accepted, start the TLS handshake");
                SSLSocket secure = (SSLSocket) server.certificate.sslContext.getSocketFactory()
                        .createSocket(socket, address, socket.getPort(), true);
                secure.setUseClientMode(false);
                secure.startHandshake();
                socket = secure;
                tls = true;
                useStreams();
                return true;
            case "PBSZ":
                reply(tls ? 200 : 503, tls ? "PBSZ=0" : "PBSZ needs AUTH first");
                return true;
            case "PROT":
                if ("C".equalsIgnoreCase(argument))
                {
                    protectData = false;
                    reply(200, "Protection level set to C");
                }
                else if ("P".equalsIgnoreCase(argument) && tls)
                {
                    protectData = true;
                    reply(200, "Protection level set to P");
                }
                else
                {
                    reply(tls ? 504 : 503, "Protection level " + argument + " not supported here");
                }
                return true;
            case "FEAT":
            {
                // XVER version, XADM for an admin, XHTP HTTP port, XLNK link signing key, XHSH hash function
                List<String> lines = new ArrayList<>(Arrays.asList("Features:", "AUTH TLS", "PBSZ", "PROT", "EPSV", "PASV",
                        "MLST type*;size*;modify*;perm*;", "UTF8", "XVER " + server.version));
                if (user != null && user.admin)
                {
                    lines.add("XADM");
                }
                lines.addAll(Arrays.asList("XHTP " + server.getHttpPort(), "XLNK " + server.linkKey, "XHSH 256", "End"));
                replyLines(211, lines);
                return true;
            }
            case "NOOP":
                reply(200, "NOOP ok");
                return true;
            // QUIT ends the loop at once, and run() then closes any running checked transfer's
            // data connection in its finally block; RFC 959 instead keeps the connection open
            // until a running transfer has sent its result.
            case "QUIT":
                reply(221, "Goodbye");
                return false;
            default:
                break;
        }
        if (user == null)
        {
            reply(530, "Please log in with USER and PASS");
            return true;
        }
        switch (verb)
        {
            case "TYPE":
                // Any TYPE argument is answered 200 and then ignored, so every transfer in this
                // stub moves raw bytes; RFC 959 instead answers 504 for a type the server does not
                // implement.
                reply(200, "Type set to " + argument);
                return true;
            case "PWD":
                reply(257, quoted(cwd) + " is the current directory");
                return true;
            case "CWD":
                changeDirectory(argument == null ? "/" : argument);
                return true;
            case "CDUP":
                changeDirectory("..");
                return true;
            case "MKD":
                makeDirectory(argument);
                return true;
            case "RMD":
                removeDirectory(argument);
                return true;
            case "DELE":
                deleteFile(argument);
                return true;
            case "PASV":
            {
                openPassive();
                int port = passive.getLocalPort();
                reply(227, "Entering Passive Mode (127,0,0,1," + (port >> 8) + "," + (port & 0xFF) + ")");
                return true;
            }
            case "EPSV":
                openPassive();
                reply(229, "Entering Extended Passive Mode (|||" + passive.getLocalPort() + "|)");
                return true;
            case "MLSD":
                list(argument);
                return true;
            case "RETR":
                checkedTransfer(false);
                return true;
            case "STOR":
                checkedTransfer(true);
                return true;
            case "ABOR":
            {
                Thread running = transfer;
                closePassive();
                if (running != null && running.isAlive())
                {
                    // The transfer answers 426 when its data connection closes, then ABOR its 226
                    transferData.close();
                    try
                    {
                        running.join(10000);
                    }
                    catch (InterruptedException e)
                    {
                        Thread.currentThread().interrupt();
                    }
                    reply(226, "ABOR done, the transfer was broken off");
                }
                else
                {
                    reply(226, "No transfer to abort");
                }
                return true;
            }
            default:
                productVerb(verb, argument);
                return true;
        }
    }

    private void login(String password) throws IOException
    {
        StubFileServer.User account = pendingUser == null ? null : server.findUser(pendingUser);
        if (account == null || password == null || !account.password.equals(password))
        {
            server.record("baduser", pendingUser == null ? "" : pendingUser, address);
            user = null;
            reply(530, "Login incorrect");
            return;
        }
        user = account;
        cwd = "/";
        server.record("login", user.name, address);
        reply(230, "User " + user.name + " logged in" + (user.admin ? " (admin)" : ""));
    }

    // ----------------------------------------------------------------- paths

    private static String quoted(String path)
    {
        return "\"" + path.replace("\"", "\"\"") + "\"";
    }

    /** Folds a path (absolute, or relative to the current folder) into a clean absolute path; ".." stops at the root. */
    private String virtualPath(String argument)
    {
        String text = argument == null ? "" : argument;
        Deque<String> parts = new ArrayDeque<>();
        String joined = text.startsWith("/") ? text : cwd + "/" + text;
        for (String part : joined.split("/"))
        {
            if (part.isEmpty() || part.equals("."))
            {
                continue;
            }
            if (part.equals(".."))
            {
                parts.pollLast();
                continue;
            }
            parts.addLast(part);
        }
        return parts.isEmpty() ? "/" : "/" + String.join("/", parts);
    }

    private File fileOf(String virtual)
    {
        return virtual.equals("/") ? server.root : new File(server.root, virtual.substring(1));
    }

    private static boolean isSimpleName(String name)
    {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..") && name.indexOf('/') < 0
                && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

    private static String childPath(String folder, String name)
    {
        return folder.equals("/") ? "/" + name : folder + "/" + name;
    }

    private void changeDirectory(String argument) throws IOException
    {
        String target = virtualPath(argument);
        if (!fileOf(target).isDirectory())
        {
            reply(550, argument + ": no such folder");
            return;
        }
        cwd = target;
        reply(250, quoted(cwd) + " is the current directory");
    }

    private void makeDirectory(String argument) throws IOException
    {
        String target = virtualPath(argument);
        File folder = fileOf(target);
        if (argument == null || folder.exists())
        {
            reply(550, argument + ": already exists");
        }
        else if (!folder.mkdir())
        {
            reply(550, argument + ": cannot make the folder");
        }
        else
        {
            reply(257, quoted(target) + " created");
        }
    }

    private void removeDirectory(String argument) throws IOException
    {
        String target = virtualPath(argument);
        File folder = fileOf(target);
        if (argument == null || target.equals("/") || !folder.isDirectory())
        {
            reply(550, argument + ": no such folder");
            return;
        }
        int[] removed = new int[1];
        if (!deleteTree(folder, removed))
        {
            reply(550, argument + ": removing failed after " + removed[0] + " entries");
            return;
        }
        reply(250, quoted(target) + " removed with " + (removed[0] - 1) + " entries inside");
    }

    private static boolean deleteTree(File file, int[] removed)
    {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null)
        {
            for (File child : children)
            {
                if (!deleteTree(child, removed))
                {
                    return false;
                }
            }
        }
        if (!file.delete())
        {
            return false;
        }
        removed[0]++;
        return true;
    }

    private void deleteFile(String argument) throws IOException
    {
        String target = virtualPath(argument);
        File file = fileOf(target);
        if (argument == null || !file.isFile())
        {
            reply(550, argument + ": no such file");
        }
        else if (!file.delete())
        {
            reply(550, argument + ": cannot delete");
        }
        else
        {
            reply(250, target + " deleted");
        }
    }

    // ----------------------------------------------------------------- data connections

    private void openPassive() throws IOException
    {
        closePassive();
        passive = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        passive.setSoTimeout(20000);
    }

    private void closePassive()
    {
        if (passive != null)
        {
            try
            {
                passive.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            passive = null;
        }
    }

    /** Sends the 150 reply, then takes the client's data connection; TLS when PROT P. Null after a 425 reply. */
    private Socket openData(String what) throws IOException
    {
        if (passive == null)
        {
            reply(425, "Use PASV or EPSV first");
            return null;
        }
        reply(150, "Opening " + (protectData ? "TLS " : "") + "data connection for " + what);
        Socket data;
        try
        {
            data = passive.accept();
        }
        catch (IOException e)
        {
            closePassive();
            reply(425, "No data connection: " + e.getMessage());
            return null;
        }
        closePassive();
        if (protectData)
        {
            SSLSocket secure = (SSLSocket) server.certificate.sslContext.getSocketFactory()
                    .createSocket(data, data.getInetAddress().getHostAddress(), data.getPort(), true);
            secure.setUseClientMode(false);
            try
            {
                secure.startHandshake();
            }
            catch (IOException e)
            {
                secure.close();
                reply(425, "TLS on the data connection failed: " + e.getMessage());
                return null;
            }
            data = secure;
        }
        data.setSoTimeout(60000);
        if (server.fixedPort && !fixedPortHandshake(data))
        {
            data.close();
            reply(425, "Fixed-port handshake failed");
            return null;
        }
        return data;
    }

    /** Base64 (no padding) of SHA-256 of "user:handshake code:flag": the 43-byte fixed-port request. */
    static String fixedPortRequest(String userName, int handshakeCode, int flag)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((userName + ":" + handshakeCode + ":" + flag).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().withoutPadding().encodeToString(digest);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the client's 43-byte fixed-port request and checks it against the logged-in user and
     * the server's handshake code. Flag 1 (the client waits for a reply) is answered with the ten
     * bytes "200 " + the last four characters of the response code + CRLF, flag 0 with nothing.
     */
    private boolean fixedPortHandshake(Socket data) throws IOException
    {
        byte[] request = new byte[43];
        InputStream in = data.getInputStream();
        int have = 0;
        while (have < request.length)
        {
            int read = in.read(request, have, request.length - have);
            if (read < 0)
            {
                return false;
            }
            have += read;
        }
        String text = new String(request, StandardCharsets.US_ASCII);
        if (text.equals(fixedPortRequest(user.name, server.handshakeCode, 1)))
        {
            String code = server.responseCode;
            OutputStream out = data.getOutputStream();
            out.write(("200 " + code.substring(code.length() - 4) + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return true;
        }
        return text.equals(fixedPortRequest(user.name, server.handshakeCode, 0));
    }

    /** MLSD line: type, size and modification time to the second (UTC), then the name. */
    private static String factsLine(File file)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "type=" + (file.isDirectory() ? "dir" : "file") + ";size=" + (file.isDirectory() ? 4096L : file.length())
                + ";modify=" + format.format(new Date(file.lastModified())) + ";perm=" + (file.isDirectory() ? "elcmp" : "rwdf")
                + "; " + file.getName();
    }

    /** MLSD: one facts line per entry of the folder. */
    private void list(String argument) throws IOException
    {
        // Options such as "-a" or "-la" come first and are skipped
        String pathArgument = argument;
        while (pathArgument != null && pathArgument.startsWith("-"))
        {
            int space = pathArgument.indexOf(' ');
            pathArgument = space < 0 ? null : pathArgument.substring(space + 1).trim();
        }
        if (pathArgument != null && pathArgument.isEmpty())
        {
            pathArgument = null;
        }
        File target = fileOf(virtualPath(pathArgument));
        if (!target.exists())
        {
            closePassive();
            reply(550, pathArgument + ": no such file or folder");
            return;
        }
        // MLSD naming a file lists that one file as a single facts line; RFC 3659 instead answers
        // MLSD on a path that is not a folder with 501.
        File[] entries = target.isDirectory() ? target.listFiles() : new File[]{ target };
        if (entries == null)
        {
            entries = new File[0];
        }
        Arrays.sort(entries, (left, right) -> left.getName().compareTo(right.getName()));
        StringBuilder text = new StringBuilder();
        for (File entry : entries)
        {
            text.append(factsLine(entry)).append("\r\n");
        }
        Socket data = openData("the listing");
        if (data == null)
        {
            return;
        }
        try
        {
            OutputStream out = data.getOutputStream();
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        finally
        {
            data.close();
        }
        reply(226, entries.length + " entries listed");
    }

    // ----------------------------------------------------------------- checked transfer protocol

    /**
     * Signature of one protocol line, as the clients compute it: SHA-256 in lower-case hex of
     * prefix + line + suffix, cut to 60 characters with the first one replaced by '2'. The prefix
     * is the JKEY argument and the suffix the pin the JKEY reply gave.
     */
    private String sign(String line)
    {
        String hex = sha256Hex((transferKey + line + transferPin).getBytes());
        return "2" + hex.substring(1, 60);
    }

    static String sha256Hex(byte[] bytes)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(bytes))
            {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The line without its signature when the signature is right, else null. */
    private String verify(String line)
    {
        String text = line.trim();
        int bar = text.lastIndexOf('|');
        if (bar < 0 || !sign(text.substring(0, bar)).equals(text.substring(bar + 1)))
        {
            return null;
        }
        return text.substring(0, bar).trim();
    }

    private void send(OutputStream out, String line) throws IOException
    {
        out.write((line + "|" + sign(line) + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Reads one line up to '\n' (at most 2000 bytes) from the data connection; null at the end. */
    private static String readDataLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0)
        {
            line.write(b);
            if (b == '\n')
            {
                return line.toString(StandardCharsets.UTF_8);
            }
            if (line.size() >= 2000)
            {
                return null;
            }
        }
        return null;
    }

    /** The name after "0*" in FILE, READ and OPEN lines. */
    private static String protocolName(String[] fields)
    {
        if (fields.length < 4)
        {
            return null;
        }
        int star = fields[3].indexOf('*');
        return star < 0 ? null : fields[3].substring(star + 1);
    }

    /** FILE reply: exists flag, size and modification time in seconds of a file in the current folder. */
    private String fileState(String a, String b, String name)
    {
        File file = isSimpleName(name) ? fileOf(childPath(cwd, name)) : null;
        if (file == null || !file.isFile())
        {
            return "550 " + a + " " + b + " 0 0 0";
        }
        return "200 " + a + " " + b + " 1 " + file.length() + " " + (file.lastModified() / 1000L);
    }

    /**
     * `RETR *` (download) or `STOR *` (upload) after JKEY: signed FILE / READ / OPEN / DATA / DEOF /
     * EXIT lines on the data connection, answered for files of the current folder.
     */
    private void checkedTransfer(boolean upload) throws IOException
    {
        if (jointKey == null)
        {
            closePassive();
            reply(503, "Send JKEY before a checked transfer");
            return;
        }
        transferKey = jointKey;
        transferPin = jointPin;
        jointKey = null;
        jointPin = null;
        Socket data = openData(upload ? "the checked upload" : "the checked download");
        if (data == null)
        {
            return;
        }
        // The protocol runs beside the control connection, so that ABOR can break it off
        transferData = data;
        transfer = new Thread(() -> {
            try
            {
                runCheckedTransfer(data, upload);
            }
            catch (IOException e)
            {
                try
                {
                    data.close();
                    reply(426, "Checked transfer broken off: " + e.getMessage());
                }
                catch (IOException closed)
                {
                    // The control connection is gone too
                }
            }
        }, "stub-ftp-transfer");
        transfer.setDaemon(true);
        transfer.start();
    }

    private void runCheckedTransfer(Socket data, boolean upload) throws IOException
    {
        int files = 0;
        long bytes = 0;
        boolean finished = false;
        int sequence = 0x100;
        File partFile = null;
        File targetFile = null;
        OutputStream fileOut = null;
        try
        {
            InputStream in = new BufferedInputStream(data.getInputStream());
            OutputStream out = new BufferedOutputStream(data.getOutputStream());
            byte[] buffer = new byte[LONGEST_DATA_BLOCK];
            String raw;
            while ((raw = readDataLine(in)) != null)
            {
                String line = verify(raw);
                if (line == null)
                {
                    break;
                }
                String[] fields = line.split(" ", 4);
                String a = fields.length > 1 ? fields[1] : "0";
                String b = fields.length > 2 ? fields[2] : "0";
                String command = fields[0].toUpperCase(Locale.ROOT);
                if (command.equals("EXIT"))
                {
                    send(out, upload ? "200 " + a + " " + b : "200 " + a + " " + b + " 0");
                    finished = true;
                    break;
                }
                if (command.equals("FILE"))
                {
                    send(out, fileState(a, b, protocolName(fields)));
                }
                else if (!upload && command.equals("READ"))
                {
                    String name = protocolName(fields);
                    File file = isSimpleName(name) ? fileOf(childPath(cwd, name)) : null;
                    if (file == null || !file.isFile())
                    {
                        send(out, "550 " + a + " " + b + " 0");
                        continue;
                    }
                    send(out, "200 " + a + " " + b + " " + file.length());
                    long sent = 0;
                    try (InputStream fileIn = new FileInputStream(file))
                    {
                        int read;
                        while ((read = fileIn.read(buffer)) > 0)
                        {
                            sequence++;
                            String header = "DATA " + Integer.toHexString(sequence) + " " + Integer.toHexString(sequence + 7)
                                    + " " + read + " 0";
                            out.write((header + "|" + sign(header) + "\r\n").getBytes(StandardCharsets.UTF_8));
                            out.write(buffer, 0, read);
                            sent += read;
                        }
                    }
                    sequence++;
                    send(out, "DEOF " + Integer.toHexString(sequence) + " " + Integer.toHexString(sequence + 7) + " "
                            + Long.toHexString(file.lastModified() / 1000L) + " 0");
                    files++;
                    bytes += sent;
                    server.record("download", user.name, childPath(cwd, name) + " " + sent + " bytes");
                }
                else if (upload && command.equals("OPEN"))
                {
                    String name = protocolName(fields);
                    if (!isSimpleName(name) || fileOf(childPath(cwd, name)).isDirectory())
                    {
                        send(out, "550 " + a + " " + b + " 0");
                        continue;
                    }
                    targetFile = fileOf(childPath(cwd, name));
                    partFile = new File(targetFile.getParentFile(), "." + name + ".part");
                    fileOut = new FileOutputStream(partFile);
                    send(out, "200 " + a + " " + b + " 0");
                }
                else if (upload && command.equals("DATA") && fileOut != null)
                {
                    String[] numbers = line.split(" ");
                    int count = numbers.length >= 4 ? Integer.parseInt(numbers[3]) : -1;
                    if (count < 0)
                    {
                        break;
                    }
                    byte[] block = count > buffer.length ? new byte[count] : buffer;
                    int have = 0;
                    while (have < count)
                    {
                        int read = in.read(block, have, count - have);
                        if (read < 0)
                        {
                            break;
                        }
                        have += read;
                    }
                    if (have < count)
                    {
                        break;
                    }
                    fileOut.write(block, 0, count);
                    bytes += count;
                }
                else if (upload && command.equals("DEOF") && fileOut != null)
                {
                    fileOut.close();
                    fileOut = null;
                    Files.move(partFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    String[] numbers = line.split(" ");
                    long seconds = numbers.length >= 4 ? Long.parseLong(numbers[3], 16) : 0L;
                    if (seconds > 0)
                    {
                        targetFile.setLastModified(seconds * 1000L);
                    }
                    files++;
                    server.record("upload", user.name, childPath(cwd, targetFile.getName()) + " " + targetFile.length() + " bytes");
                    partFile = null;
                }
                else
                {
                    break;
                }
            }
            out.flush();
        }
        catch (NumberFormatException e)
        {
            finished = false;
        }
        finally
        {
            if (fileOut != null)
            {
                fileOut.close();
            }
            if (partFile != null)
            {
                partFile.delete();
            }
            data.close();
        }
        if (finished)
        {
            reply(226, "Checked transfer complete: " + files + " files, " + bytes + " bytes");
        }
        else
        {
            reply(426, "Checked transfer broken off after " + files + " files, " + bytes + " bytes");
        }
    }

    // ----------------------------------------------------------------- the product's verbs

    /**
     * Ten characters that sign a link's file name "a_B_C.ext" (as the link gives it, percent-encoded)
     * with the server's link key (FEAT XLNK): the
     * first ten hex characters of SHA-256 of "b" + "_" + key + "_" + "c" (the name's second and
     * third '_' parts, lower case). Null for names with fewer than three parts.
     */
    static String linkSignature(String name, String key)
    {
        String stem = name.indexOf('.') > 0 ? name.substring(0, name.indexOf('.')) : name;
        String[] parts = stem.trim().split("_");
        if (parts.length < 3)
        {
            return null;
        }
        return sha256Hex((parts[1].toLowerCase() + "_" + key + "_" + parts[2].toLowerCase()).getBytes(StandardCharsets.UTF_8))
                .substring(0, 10);
    }

    /** Percent-encodes a file name for one URL path segment. */
    static String encodeSegment(String name)
    {
        StringBuilder text = new StringBuilder();
        for (byte b : name.getBytes(StandardCharsets.UTF_8))
        {
            int c = b & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '.'
                    || c == '_' || c == '~')
            {
                text.append((char) c);
            }
            else
            {
                text.append('%').append(String.format("%02X", c));
            }
        }
        return text.toString();
    }

    /** A new or the existing link of a file: "id/name" as the HTTP port serves it. */
    private String makeLink(String virtual, boolean share)
    {
        synchronized (server)
        {
            for (StubFileServer.Link link : server.links.values())
            {
                if (link.share == share && link.path.equals(virtual))
                {
                    return link.id + "/" + encodeSegment(fileOf(virtual).getName());
                }
            }
            String id = (share ? "s" : "v") + server.randomHex(12);
            server.links.put(id, new StubFileServer.Link(id, share, virtual, user.name));
            return id + "/" + encodeSegment(fileOf(virtual).getName());
        }
    }

    private static String time(long millis)
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    private void productVerb(String verb, String argument) throws IOException
    {
        switch (verb)
        {
            case "JKEY":
                if (argument == null || argument.trim().isEmpty())
                {
                    reply(501, "JKEY needs a key");
                    return;
                }
                jointKey = argument.trim();
                jointPin = server.randomHex(8);
                reply(200, jointPin);
                return;
            case "MAPF":
            case "LMPF":
            {
                String target = virtualPath(argument);
                if (argument == null || !fileOf(target).isFile())
                {
                    reply(550, argument + ": no such file");
                    return;
                }
                boolean share = verb.equals("LMPF");
                String link = makeLink(target, share);
                server.record(share ? "share" : "vod", user.name, target);
                reply(share ? 200 : 250, link);
                return;
            }
            case "RMAP":
            {
                String id = argument == null ? "" : argument.trim();
                id = id.split("/")[0].split("_")[0];
                StubFileServer.Link removed;
                synchronized (server)
                {
                    StubFileServer.Link link = server.links.get(id);
                    removed = link != null && !link.share ? server.links.remove(id) : null;
                }
                if (removed == null)
                {
                    reply(550, "No mapped link " + argument);
                }
                else
                {
                    reply(250, "Mapped link of " + removed.path + " released after " + removed.hits + " requests");
                }
                return;
            }
            case "UMAP":
            {
                String target = "*".equals(argument) ? null : virtualPath(argument);
                int count = 0;
                synchronized (server)
                {
                    Iterator<StubFileServer.Link> links = server.links.values().iterator();
                    while (links.hasNext())
                    {
                        StubFileServer.Link link = links.next();
                        if (link.share && (target == null || link.path.equals(target)))
                        {
                            links.remove();
                            count++;
                        }
                    }
                }
                if (count == 0)
                {
                    reply(550, "No shared link for " + argument);
                }
                else
                {
                    reply(200, "Removed " + count + " shared link" + (count == 1 ? "" : "s")
                            + (target == null ? "" : " of " + target));
                }
                return;
            }
            case "SNMF":
            {
                String token = server.randomHex(16);
                long length = server.speedTestBytes;
                synchronized (server)
                {
                    server.speedStreams.put(token, length);
                }
                reply(200, "speed/" + token + " " + length + " bytes");
                return;
            }
            case "RNAM":
                rename(argument);
                return;
            case "RCPY":
                remoteCopy(argument);
                return;
            case "EDIR":
            {
                String target = virtualPath(argument);
                if (argument != null && fileOf(target).isDirectory())
                {
                    reply(250, quoted(target) + " exists");
                }
                else
                {
                    reply(550, argument + ": no such folder");
                }
                return;
            }
            case "SAVS":
                synchronized (server)
                {
                    server.savedStatus.put(user.name, new String[]{ cwd, argument });
                }
                reply(200, "Status saved: " + (argument == null ? cwd : childPath(cwd, argument)));
                return;
            case "LDIR":
            case "LFIL":
            {
                String[] saved;
                synchronized (server)
                {
                    saved = server.savedStatus.get(user.name);
                }
                if (saved == null || (verb.equals("LFIL") && saved[1] == null))
                {
                    reply(550, "No saved status");
                }
                else if (verb.equals("LFIL"))
                {
                    reply(200, saved[1]);
                }
                else
                {
                    // 201: a file was saved too, LFIL gives it
                    reply(saved[1] == null ? 200 : 201, saved[0]);
                }
                return;
            }
            case "AHOT":
            case "ATOP":
            case "GHOT":
            case "GTOP":
                tagList(verb, argument);
                return;
            case "INFM":
                replyLines(200, serverInfo());
                return;
            case "NMAL":
            {
                int count;
                synchronized (server)
                {
                    server.mailRequests.add(time(System.currentTimeMillis()) + " " + user.name);
                    count = server.mailRequests.size();
                }
                reply(200, "Mail request " + count + " recorded for " + user.name + " (addresses 127.0.0.1 " + ipv6Address()
                        + "); the stand-in sends no mail");
                return;
            }
            case "GBBS":
            {
                List<String> lines = new ArrayList<>();
                synchronized (server)
                {
                    lines.add(server.messages.size() + " messages");
                    lines.addAll(server.messages);
                }
                if (lines.size() > 1)
                {
                    lines.add("End of messages");
                }
                replyLines(200, lines);
                return;
            }
            case "ABBS":
            {
                if (argument == null)
                {
                    reply(501, "ABBS needs a message");
                    return;
                }
                int count;
                synchronized (server)
                {
                    server.messages.add(time(System.currentTimeMillis()) + " " + user.name + ": " + argument);
                    count = server.messages.size();
                }
                reply(200, "Message " + count + " saved");
                return;
            }
            case "DLOG":
            {
                int count;
                synchronized (server)
                {
                    count = server.records.size();
                    server.records.clear();
                }
                reply(200, "Log cleared, " + count + " records removed");
                return;
            }
            case "SNAP":
            {
                String text;
                synchronized (server)
                {
                    text = "Snapshot " + time(System.currentTimeMillis()) + ": " + server.openSessions + " sessions, "
                            + server.links.size() + " links, " + server.records.size() + " records, "
                            + server.messages.size() + " messages, " + server.httpBytes + " HTTP bytes";
                    server.snapshot = text;
                }
                reply(200, text);
                return;
            }
            case "DUMP":
            {
                String[] numbers = argument == null ? new String[0] : argument.trim().split("\\s+");
                try
                {
                    int table = Integer.parseInt(numbers[0]);
                    int option = numbers.length > 1 ? Integer.parseInt(numbers[1]) : 0;
                    replyLines(200, dump(table, option));
                }
                catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
                {
                    reply(501, "DUMP needs a table number and an option, not " + argument);
                }
                return;
            }
            case "FSLS":
                replyLines(200, dump(0, 0));
                return;
            case "HSLS":
                replyLines(200, dump(1, 0));
                return;
            case "VBLS":
                replyLines(200, dump(6, 0));
                return;
            case "VFCL":
                replyLines(200, dump(7, 0));
                return;
            case "VFLS":
                replyLines(200, dump(9, 0));
                return;
            case "VHLS":
            case "WNLS":
                replyLines(200, dump(10, 0));
                return;
            case "FDLS":
                replyLines(200, dump(11, 6));
                return;
            case "FULS":
                replyLines(200, dump(11, 0));
                return;
            case "VFUL":
                replyLines(200, dump(14, 0));
                return;
            case "WLLS":
                replyLines(200, dump(15, 0));
                return;
            case "F256":
            {
                String target = virtualPath(argument);
                File file = fileOf(target);
                if (argument == null || !file.isFile())
                {
                    reply(550, argument + ": no such file");
                    return;
                }
                reply(200, sha256Hex(Files.readAllBytes(file.toPath())) + " " + file.getName());
                return;
            }
            case "T256":
            {
                byte[] input = (argument == null ? "" : argument).getBytes(StandardCharsets.UTF_8);
                long start = System.nanoTime();
                String hex = null;
                for (int i = 0; i < 10000; i++)
                {
                    hex = sha256Hex(input);
                }
                long micros = (System.nanoTime() - start) / 1000L;
                reply(200, "SHA-256(" + (argument == null ? "" : argument) + ")=" + hex + ", 10000 rounds in "
                        + (micros / 1000L) + " ms");
                return;
            }
            case "TECC":
            {
                byte[] block = new byte[1 << 20];
                for (int i = 0; i < block.length; i++)
                {
                    block[i] = (byte) (i * 31 + (i >> 8));
                }
                CRC32 crc = new CRC32();
                long start = System.nanoTime();
                for (int i = 0; i < 64; i++)
                {
                    crc.update(block);
                }
                long micros = (System.nanoTime() - start) / 1000L;
                reply(200, String.format(Locale.US, "CRC32 of 64 MiB = %08x in %d ms", crc.getValue(), micros / 1000L));
                return;
            }
            case "BKUP":
            {
                String state = stateText();
                synchronized (server)
                {
                    server.stateBackup = state;
                }
                reply(200, "Server state backed up: " + state.length() + " characters, " + state.split("\n").length + " lines");
                return;
            }
            case "POWR":
            case "SHUT":
            {
                String action = verb.equals("POWR") ? ("1".equals(argument) ? "suspend" : "sleep")
                        : ("1".equals(argument) ? "restart" : "shutdown");
                int count;
                synchronized (server)
                {
                    server.powerRequests.add(time(System.currentTimeMillis()) + " " + user.name + " " + action);
                    count = server.powerRequests.size();
                }
                reply(200, "Request " + count + " for " + action + " recorded; the stand-in keeps running");
                return;
            }
            case "GIP6":
                reply(200, ipv6Address());
                return;
            case "XLST":
            {
                List<String> lines = new ArrayList<>();
                synchronized (server)
                {
                    lines.add(server.links.size() + " links");
                    int number = 1;
                    for (StubFileServer.Link link : server.links.values())
                    {
                        lines.add(number++ + " " + link.id + "/" + encodeSegment(fileOf(link.path).getName()) + " "
                                + link.path + " (" + link.hits + " requests)");
                    }
                }
                if (lines.size() > 1)
                {
                    lines.add("End of links");
                }
                replyLines(200, lines);
                return;
            }
            case "XGET":
            {
                int number;
                try
                {
                    number = Integer.parseInt(argument == null ? "" : argument.trim());
                }
                catch (NumberFormatException e)
                {
                    reply(501, "XGET needs a link number");
                    return;
                }
                StubFileServer.Link found = null;
                synchronized (server)
                {
                    if (number >= 1 && number <= server.links.size())
                    {
                        found = new ArrayList<>(server.links.values()).get(number - 1);
                    }
                }
                if (found == null)
                {
                    reply(550, "No link number " + number);
                }
                else
                {
                    reply(200, found.id + "/" + encodeSegment(fileOf(found.path).getName()));
                }
                return;
            }
            default:
                reply(502, verb + " not implemented");
        }
    }

    private void rename(String argument) throws IOException
    {
        int bar = argument == null ? -1 : argument.indexOf('|');
        String from = bar < 0 ? null : argument.substring(0, bar);
        String to = bar < 0 ? null : argument.substring(bar + 1);
        if (!isSimpleName(from) || !isSimpleName(to))
        {
            reply(553, "RNAM needs old|new names in the current folder");
            return;
        }
        File source = fileOf(childPath(cwd, from));
        File target = fileOf(childPath(cwd, to));
        if (!source.exists())
        {
            reply(550, from + ": no such file or folder");
        }
        else if (target.exists())
        {
            reply(553, to + ": already exists");
        }
        else if (!source.renameTo(target))
        {
            reply(550, "Renaming " + from + " failed");
        }
        else
        {
            reply(250, "Renamed " + from + " to " + to);
        }
    }

    private void remoteCopy(String argument) throws IOException
    {
        int star = argument == null ? -1 : argument.indexOf('*');
        String source = star < 0 ? null : argument.substring(star + 1);
        if (source == null || !source.startsWith("/"))
        {
            reply(501, "RCPY needs a kind and *absolute path");
            return;
        }
        boolean folder = argument.trim().startsWith("2");
        String from = virtualPath(source);
        File sourceFile = fileOf(from);
        if (from.equals("/") || (folder ? !sourceFile.isDirectory() : !sourceFile.isFile()))
        {
            reply(550, source + ": no such " + (folder ? "folder" : "file"));
            return;
        }
        String to = childPath(cwd, sourceFile.getName());
        File targetFile = fileOf(to);
        if (targetFile.exists())
        {
            reply(553, to + ": already exists");
            return;
        }
        if ((to + "/").startsWith(from + "/"))
        {
            reply(553, "Cannot copy " + from + " into itself");
            return;
        }
        long[] counts = new long[2];
        copyTree(sourceFile, targetFile, counts);
        reply(250, "Copied " + from + " to " + to + ": " + counts[0] + " files, " + counts[1] + " bytes");
    }

    private static void copyTree(File source, File target, long[] counts) throws IOException
    {
        if (source.isDirectory())
        {
            if (!target.mkdir())
            {
                throw new IOException("Cannot make " + target);
            }
            File[] children = source.listFiles();
            if (children != null)
            {
                for (File child : children)
                {
                    copyTree(child, new File(target, child.getName()), counts);
                }
            }
        }
        else
        {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
            counts[0]++;
            counts[1] += target.length();
        }
    }

    /** AHOT / ATOP with a name add that file of the current folder, without one remove the newest entry; GHOT / GTOP give the newest. */
    private void tagList(String verb, String argument) throws IOException
    {
        boolean hot = verb.endsWith("HOT");
        String listName = hot ? "hot list" : "top list";
        List<String> list = hot ? server.hotList : server.topList;
        if (verb.startsWith("G"))
        {
            String newest;
            synchronized (server)
            {
                newest = list.isEmpty() ? null : list.get(list.size() - 1);
            }
            if (newest == null)
            {
                reply(550, "The " + listName + " is empty");
            }
            else
            {
                reply(200, newest);
            }
            return;
        }
        if (argument == null)
        {
            String removed;
            int left;
            synchronized (server)
            {
                removed = list.isEmpty() ? null : list.remove(list.size() - 1);
                left = list.size();
            }
            if (removed == null)
            {
                reply(550, "The " + listName + " is empty");
            }
            else
            {
                reply(200, "Removed " + removed + " from the " + listName + ", " + left + " left");
            }
            return;
        }
        String target = virtualPath(argument);
        if (!fileOf(target).isFile())
        {
            reply(550, argument + ": no such file");
            return;
        }
        int count;
        synchronized (server)
        {
            list.remove(target);
            list.add(target);
            count = list.size();
        }
        reply(200, "Added " + target + " to the " + listName + ", " + count + " entries");
    }

    private String ipv6Address()
    {
        String loopback = "::1";
        try
        {
            for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                for (InetAddress inet : Collections.list(face.getInetAddresses()))
                {
                    if (inet instanceof Inet6Address && !inet.isLoopbackAddress() && !inet.isLinkLocalAddress())
                    {
                        String text = inet.getHostAddress();
                        int zone = text.indexOf('%');
                        return zone < 0 ? text : text.substring(0, zone);
                    }
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return loopback;
    }

    private List<String> serverInfo()
    {
        long[] counts = new long[3];
        countTree(server.root, counts);
        List<String> lines = new ArrayList<>();
        long uptime = (System.currentTimeMillis() - server.startTime) / 1000L;
        synchronized (server)
        {
            lines.add("Stand-in file server " + (server.version / 100) + "." + (server.version % 100));
            lines.add("Started " + time(server.startTime) + ", up " + uptime + " s");
            lines.add("Folder " + server.root.getPath() + ": " + counts[0] + " files, " + counts[1] + " folders, "
                    + counts[2] + " bytes");
            lines.add("Users " + server.users.size() + ", open sessions " + server.openSessions);
            lines.add("Links " + server.links.size() + ", HTTP port " + server.getHttpPort() + ", " + server.httpBytes + " bytes served");
            lines.add("You are " + user.name + (user.admin ? " (admin)" : "") + " in " + cwd);
        }
        return lines;
    }

    private static void countTree(File folder, long[] counts)
    {
        File[] children = folder.listFiles();
        if (children == null)
        {
            return;
        }
        for (File child : children)
        {
            if (child.isDirectory())
            {
                counts[1]++;
                countTree(child, counts);
            }
            else
            {
                counts[0]++;
                counts[2] += child.length();
            }
        }
    }

    private List<String> recordLines(String title, String kind)
    {
        List<String> lines = new ArrayList<>();
        synchronized (server)
        {
            for (StubFileServer.Record record : server.records)
            {
                if (record.kind.equals(kind))
                {
                    lines.add(time(record.time) + " " + record.who + " " + record.text);
                }
            }
        }
        lines.add(0, title + ": " + lines.size() + " records");
        if (lines.size() > 1)
        {
            lines.add("End of " + title.toLowerCase(Locale.ROOT));
        }
        return lines;
    }

    private int countRecords(String kind)
    {
        int count = 0;
        for (StubFileServer.Record record : server.records)
        {
            if (record.kind.equals(kind))
            {
                count++;
            }
        }
        return count;
    }

    /** The status tables that DUMP and the older status verbs show. */
    private List<String> dump(int table, int option)
    {
        switch (table)
        {
            case 0:
                synchronized (server)
                {
                    return Arrays.asList("FTP status:", "open sessions " + server.openSessions,
                            "connections " + countRecords("connect"), "logins " + countRecords("login"),
                            "bad logins " + countRecords("baduser"), "downloads " + countRecords("download"),
                            "uploads " + countRecords("upload"), "End of FTP status");
                }
            case 1:
                synchronized (server)
                {
                    int shares = 0;
                    for (StubFileServer.Link link : server.links.values())
                    {
                        shares += link.share ? 1 : 0;
                    }
                    return Arrays.asList("HTTP status:", "mapped links " + (server.links.size() - shares),
                            "shared links " + shares, "requests " + countRecords("http"),
                            "bytes served " + server.httpBytes, "End of HTTP status");
                }
            case 6:
                return recordLines("Bad user records", "baduser");
            case 7:
                return recordLines("FTP connections", "connect");
            case 9:
                return recordLines("FTP visitors", "login");
            case 10:
                return recordLines("HTTP visitors", "http");
            case 11:
                return option == 6 ? recordLines("Download records", "download") : recordLines("Upload records", "upload");
            case 14:
            {
                List<String> lines = new ArrayList<>();
                synchronized (server)
                {
                    lines.add("User map: " + server.users.size() + " users");
                    for (StubFileServer.User account : server.users.values())
                    {
                        String[] saved = server.savedStatus.get(account.name);
                        lines.add(account.name + (account.admin ? " admin" : " user") + (saved == null ? ""
                                : " saved " + (saved[1] == null ? saved[0] : childPath(saved[0], saved[1]))));
                    }
                    lines.add("End of user map");
                }
                return lines;
            }
            case 15:
            {
                List<String> lines = new ArrayList<>();
                synchronized (server)
                {
                    for (StubFileServer.Link link : server.links.values())
                    {
                        if (link.share)
                        {
                            lines.add(link.id + " " + link.path + " by " + link.owner + " (" + link.hits + " requests)");
                        }
                    }
                }
                lines.add(0, "HTTP shared links: " + lines.size());
                if (lines.size() > 1)
                {
                    lines.add("End of shared links");
                }
                return lines;
            }
            default:
                return Collections.singletonList("No table " + table + " (option " + option + ")");
        }
    }

    private String stateText()
    {
        StringBuilder text = new StringBuilder();
        synchronized (server)
        {
            text.append("time ").append(time(System.currentTimeMillis())).append('\n');
            for (StubFileServer.Link link : server.links.values())
            {
                text.append(link.share ? "share " : "map ").append(link.id).append(' ').append(link.path).append('\n');
            }
            for (String path : server.hotList)
            {
                text.append("hot ").append(path).append('\n');
            }
            for (String path : server.topList)
            {
                text.append("top ").append(path).append('\n');
            }
            for (java.util.Map.Entry<String, String[]> saved : server.savedStatus.entrySet())
            {
                text.append("status ").append(saved.getKey()).append(' ').append(saved.getValue()[0]).append(' ')
                        .append(saved.getValue()[1]).append('\n');
            }
            for (String message : server.messages)
            {
                text.append("message ").append(message).append('\n');
            }
        }
        return text.toString();
    }
}
