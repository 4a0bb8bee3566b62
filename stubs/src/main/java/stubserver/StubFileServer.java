package stubserver;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the real file server (which is not to be had): serves a real folder on 127.0.0.1
 * over FTP (plain and explicit TLS) with the product's own verbs and the checked transfer protocol
 * on the data connection, plus an HTTP port for mapped links and the speed-test stream.
 *
 * It keeps the options (root folder, ports, users) and the state every session shares: links,
 * hot and top lists, saved status, messages and the event records the status dumps show.
 *
 * Start it in-process with {@link #start(File, int)} or on its own with {@link #main(String[])}.
 */
public final class StubFileServer implements Closeable
{
    /** Version the server reports: major * 100 + minor */
    public static final int VERSION = 405;
    /** Version this server reports (FEAT XVER), default VERSION; lower it to offer the menus of older servers */
    public volatile int version = VERSION;

    /** One account of the server */
    public static final class User
    {
        public final String name;
        public final String password;
        public final boolean admin;

        public User(String name, String password, boolean admin)
        {
            this.name = name;
            this.password = password;
            this.admin = admin;
        }
    }

    /** A link the HTTP port serves: a mapped link (MAPF) or a shared link (LMPF) */
    static final class Link
    {
        final String id;
        final boolean share;
        final String path;
        final String owner;
        final long created;
        int hits;

        Link(String id, boolean share, String path, String owner)
        {
            this.id = id;
            this.share = share;
            this.path = path;
            this.owner = owner;
            this.created = System.currentTimeMillis();
        }
    }

    /** One event for the status dumps: kind, time, who and what */
    static final class Record
    {
        final String kind;
        final long time;
        final String who;
        final String text;

        Record(String kind, String who, String text)
        {
            this.kind = kind;
            this.time = System.currentTimeMillis();
            this.who = who;
            this.text = text;
        }
    }

    /** The default accounts: "admin" / "admin123" (admin) and "user" / "user123" */
    public static final List<User> DEFAULT_USERS = Arrays.asList(new User("admin", "admin123", true),
            new User("user", "user123", false));

    public final File root;
    final StubCertificate certificate;
    final String linkKey;
    final long startTime = System.currentTimeMillis();
    final SecureRandom random = new SecureRandom();

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Link> links = new LinkedHashMap<>();
    final List<String> hotList = new ArrayList<>();
    final List<String> topList = new ArrayList<>();
    final Map<String, String[]> savedStatus = new LinkedHashMap<>();
    final List<String> messages = new ArrayList<>();
    final List<Record> records = new ArrayList<>();
    final Map<String, Long> speedStreams = new LinkedHashMap<>();
    final List<String> mailRequests = new ArrayList<>();
    /** Sleep, suspend, shutdown and restart requests: time, user, action */
    public final List<String> powerRequests = new ArrayList<>();
    String stateBackup = "";
    String snapshot = "";
    int openSessions = 0;
    long httpBytes = 0;

    /**
     * Fixed-port protocol: every data connection starts with the client's 43-byte request, Base64
     * of SHA-256 of "user:handshake code:flag" (see StubFtpSession.fixedPortHandshake). Set it to
     * false for standard FTP clients.
     */
    public volatile boolean fixedPort = true;
    /** Handshake code the fixed-port request must carry (the app's "Handshake code" setting, default 0) */
    public volatile int handshakeCode = 0;
    /** Response code whose last four characters answer a fixed-port request with flag 1 (at least 4 characters) */
    public volatile String responseCode = "0000";

    /** Bytes one speed-test stream sends */
    public volatile long speedTestBytes = 32L * 1024 * 1024;

    private final ServerSocket ftpSocket;
    private final StubHttpServer http;
    private volatile boolean closed = false;

    private StubFileServer(File root, int ftpPort, int httpPort, List<User> accounts) throws IOException
    {
        this.root = root.getCanonicalFile();
        if (!this.root.isDirectory())
        {
            throw new IOException("Not a folder: " + root);
        }
        for (User user : accounts)
        {
            users.put(user.name, user);
        }
        try
        {
            certificate = StubCertificate.create("127.0.0.1");
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("Making the server certificate failed", e);
        }
        linkKey = randomHex(40);
        ftpSocket = new ServerSocket(ftpPort, 50, InetAddress.getLoopbackAddress());
        http = new StubHttpServer(this, httpPort);
        Thread accept = new Thread(this::acceptLoop, "stub-ftp-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts on 127.0.0.1 with the default users; port 0 takes a free port, HTTP on a free port. */
    public static StubFileServer start(File root, int ftpPort) throws IOException
    {
        return start(root, ftpPort, 0, DEFAULT_USERS);
    }

    /** Starts on 127.0.0.1 with the given users; port 0 takes a free port. */
    public static StubFileServer start(File root, int ftpPort, int httpPort, List<User> users) throws IOException
    {
        return new StubFileServer(root, ftpPort, httpPort, users);
    }

    public int getFtpPort()
    {
        return ftpSocket.getLocalPort();
    }

    public int getHttpPort()
    {
        return http.getPort();
    }

    /** Adds or replaces an account while the server runs. */
    public synchronized void addUser(String name, String password, boolean admin)
    {
        users.put(name, new User(name, password, admin));
    }

    synchronized User findUser(String name)
    {
        return users.get(name);
    }

    synchronized void record(String kind, String who, String text)
    {
        records.add(new Record(kind, who, text));
    }

    String randomHex(int length)
    {
        StringBuilder text = new StringBuilder();
        while (text.length() < length)
        {
            text.append(Integer.toHexString(random.nextInt(16)));
        }
        return text.toString();
    }

    private void acceptLoop()
    {
        while (!closed)
        {
            try
            {
                Socket socket = ftpSocket.accept();
                Thread session = new Thread(new StubFtpSession(this, socket), "stub-ftp-session");
                session.setDaemon(true);
                session.start();
            }
            catch (IOException e)
            {
                if (!closed)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Stops both ports; sessions already open end when their client leaves. */
    @Override
    public void close()
    {
        closed = true;
        try
        {
            ftpSocket.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        http.close();
    }

    /**
     * Starts the server on its own: args are the root folder, the FTP port and the HTTP port
     * (both optional, default 2121 and 8080). Prints the ports and the accounts, then runs until
     * stopped.
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length < 1)
        {
            System.err.println("Usage: StubFileServer <root folder> [ftp port] [http port]");
            System.exit(2);
        }
        int ftpPort = args.length > 1 ? Integer.parseInt(args[1]) : 2121;
        int httpPort = args.length > 2 ? Integer.parseInt(args[2]) : 8080;
        StubFileServer server = start(new File(args[0]), ftpPort, httpPort, DEFAULT_USERS);
        System.out.println("Stand-in file server serving " + server.root);
        System.out.println("FTP port " + server.getFtpPort() + " (plain and explicit TLS) on 127.0.0.1");
        System.out.println("HTTP port " + server.getHttpPort() + " on 127.0.0.1");
        for (User user : DEFAULT_USERS)
        {
            System.out.println("User " + user.name + " / " + user.password + (user.admin ? " (admin)" : ""));
        }
        System.out.flush();
        Thread.currentThread().join();
    }
}
