package stubserver;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stand-in for the real file server (which is not to be had): its plain HTTP port on 127.0.0.1.
 * GET (or HEAD) of a link that MAPF or LMPF made serves that file's bytes with Content-Length and
 * Content-Type (a "bytes=" Range gives 206); GET of a stream that SNMF announced sends the
 * speed-test bytes. One request per connection.
 */
final class StubHttpServer
{
    private final StubFileServer server;
    private final ServerSocket socket;
    private volatile boolean closed = false;

    StubHttpServer(StubFileServer server, int port) throws IOException
    {
        this.server = server;
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "stub-http-accept");
        accept.setDaemon(true);
        accept.start();
    }

    int getPort()
    {
        return socket.getLocalPort();
    }

    void close()
    {
        closed = true;
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private void acceptLoop()
    {
        while (!closed)
        {
            try
            {
                Socket client = socket.accept();
                Thread worker = new Thread(() -> serve(client), "stub-http");
                worker.setDaemon(true);
                worker.start();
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

    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n')
        {
            if (b != '\r')
            {
                line.write(b);
            }
        }
        if (b < 0 && line.size() == 0)
        {
            return null;
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private void serve(Socket client)
    {
        try (Socket s = client)
        {
            s.setSoTimeout(30000);
            InputStream in = s.getInputStream();
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            String requestLine = readLine(in);
            if (requestLine == null)
            {
                return;
            }
            String range = null;
            String header;
            while ((header = readLine(in)) != null && !header.isEmpty())
            {
                int colon = header.indexOf(':');
                if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Range"))
                {
                    range = header.substring(colon + 1).trim();
                }
            }
            String[] parts = requestLine.split(" ");
            if (parts.length < 2 || !(parts[0].equals("GET") || parts[0].equals("HEAD")))
            {
                sendStatus(out, 405, "Method Not Allowed");
                return;
            }
            boolean head = parts[0].equals("HEAD");
            String target = parts[1];
            int query = target.indexOf('?');
            if (query >= 0)
            {
                target = target.substring(0, query);
            }
            java.util.List<String> segments = new java.util.ArrayList<>();
            for (String segment : target.split("/"))
            {
                if (!segment.isEmpty())
                {
                    segments.add(decode(segment));
                }
            }
            if (segments.size() == 2 && segments.get(0).equals("speed"))
            {
                Long length;
                synchronized (server)
                {
                    length = server.speedStreams.remove(segments.get(1));
                }
                if (length == null)
                {
                    sendStatus(out, 404, "Not Found");
                    return;
                }
                server.record("http", s.getInetAddress().getHostAddress(), "speed test " + length + " bytes");
                sendSpeedStream(out, length, head);
                return;
            }
            if (segments.size() != 2)
            {
                sendStatus(out, 404, "Not Found");
                return;
            }
            File file = resolveLink(segments.get(0), segments.get(1));
            if (file == null)
            {
                sendStatus(out, 404, "Not Found");
                return;
            }
            if (file == FORBIDDEN)
            {
                sendStatus(out, 403, "Forbidden");
                return;
            }
            server.record("http", s.getInetAddress().getHostAddress(), "GET " + segments.get(1));
            sendFile(out, file, range, head);
        }
        catch (IOException e)
        {
            // The client went away
        }
    }

    private static final File FORBIDDEN = new File("");

    /**
     * Finds the file of a link. The first segment is the link id, with "_" and the ten character
     * signature when the client signed it (see StubFtpSession.linkSignature); the second is the
     * file name, which must be the linked file's name.
     */
    private File resolveLink(String idPart, String name)
    {
        String id = idPart;
        String signature = null;
        int underscore = idPart.indexOf('_');
        if (underscore > 0)
        {
            id = idPart.substring(0, underscore);
            signature = idPart.substring(underscore + 1);
        }
        StubFileServer.Link link;
        synchronized (server)
        {
            link = server.links.get(id);
            if (link != null)
            {
                link.hits++;
            }
        }
        if (link == null)
        {
            return null;
        }
        File file = new File(server.root, link.path.substring(1));
        if (!file.getName().equals(name) || !file.isFile())
        {
            return null;
        }
        // The client signs the name as the link gave it, percent-encoded
        String expected = StubFtpSession.linkSignature(StubFtpSession.encodeSegment(name), server.linkKey);
        if (signature != null && !signature.equals(expected))
        {
            return FORBIDDEN;
        }
        return file;
    }

    private static String decode(String segment)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < segment.length(); i++)
        {
            char c = segment.charAt(i);
            if (c == '%' && i + 2 < segment.length())
            {
                try
                {
                    bytes.write(Integer.parseInt(segment.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                }
                catch (NumberFormatException e)
                {
                    // Not an escape: kept as it is
                }
            }
            byte[] raw = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
            bytes.write(raw, 0, raw.length);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    static String contentType(String name)
    {
        String lower = name.toLowerCase(Locale.ROOT);
        int dot = lower.lastIndexOf('.');
        String extension = dot >= 0 ? lower.substring(dot + 1) : "";
        switch (extension)
        {
            case "mp4": case "m4v": return "video/mp4";
            case "mkv": return "video/x-matroska";
            case "avi": return "video/x-msvideo";
            case "mov": return "video/quicktime";
            case "webm": return "video/webm";
            case "ts": return "video/mp2t";
            case "mp3": return "audio/mpeg";
            case "m4a": return "audio/mp4";
            case "flac": return "audio/flac";
            case "wav": return "audio/wav";
            case "ogg": return "audio/ogg";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "bmp": return "image/bmp";
            case "webp": return "image/webp";
            case "pdf": return "application/pdf";
            case "txt": case "log": return "text/plain; charset=utf-8";
            case "htm": case "html": return "text/html; charset=utf-8";
            default: return "application/octet-stream";
        }
    }

    private static void sendStatus(OutputStream out, int code, String text) throws IOException
    {
        byte[] body = (code + " " + text + "\n").getBytes(StandardCharsets.US_ASCII);
        out.write(("HTTP/1.1 " + code + " " + text + "\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private void sendFile(OutputStream out, File file, String range, boolean head) throws IOException
    {
        long length = file.length();
        long first = 0;
        long last = length - 1;
        boolean partial = false;
        if (range != null && range.startsWith("bytes=") && !range.contains(","))
        {
            String[] bounds = range.substring(6).trim().split("-", -1);
            try
            {
                if (bounds[0].isEmpty())
                {
                    first = Math.max(0, length - Long.parseLong(bounds[1]));
                }
                else
                {
                    first = Long.parseLong(bounds[0]);
                    if (bounds.length > 1 && !bounds[1].isEmpty())
                    {
                        last = Math.min(last, Long.parseLong(bounds[1]));
                    }
                }
                partial = true;
            }
            catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
            {
                partial = false;
                first = 0;
                last = length - 1;
            }
            if (partial && first >= length)
            {
                out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                return;
            }
        }
        long count = Math.max(0, last - first + 1);
        StringBuilder headers = new StringBuilder();
        headers.append(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
        headers.append("Content-Type: ").append(contentType(file.getName())).append("\r\n");
        headers.append("Content-Length: ").append(count).append("\r\n");
        headers.append("Accept-Ranges: bytes\r\n");
        if (partial)
        {
            headers.append("Content-Range: bytes ").append(first).append('-').append(last).append('/').append(length).append("\r\n");
        }
        headers.append("Connection: close\r\n\r\n");
        out.write(headers.toString().getBytes(StandardCharsets.US_ASCII));
        if (!head)
        {
            try (RandomAccessFile data = new RandomAccessFile(file, "r"))
            {
                data.seek(first);
                byte[] buffer = new byte[65536];
                long left = count;
                while (left > 0)
                {
                    int read = data.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (read < 0)
                    {
                        break;
                    }
                    out.write(buffer, 0, read);
                    left -= read;
                }
            }
            synchronized (server)
            {
                server.httpBytes += count;
            }
        }
        out.flush();
    }

    private void sendSpeedStream(OutputStream out, long length, boolean head) throws IOException
    {
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        if (!head)
        {
            byte[] buffer = new byte[65536];
            server.random.nextBytes(buffer);
            long left = length;
            while (left > 0)
            {
                int chunk = (int) Math.min(buffer.length, left);
                out.write(buffer, 0, chunk);
                left -= chunk;
            }
            synchronized (server)
            {
                server.httpBytes += length;
            }
        }
        out.flush();
    }
}
