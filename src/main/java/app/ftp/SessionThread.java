/*
 * Runs one of four network jobs on its own thread, chosen by the mode given at construction, and
 * reports each outcome to the screen. It reports by posting an OperationResult through the
 * screen's handler, with a what code that differs per job. Every setting is read from public
 * fields of the FtpActivity it holds, and the mail job also stores its POP3 client back into that
 * activity. run clears the activity's busy flag only after the job has returned, so the job's
 * result message has already been queued when busy reads false.
 */
package app.ftp;

import com.meltanor.xfilea.FtpActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.apache.commons.net.pop3.POP3Client;
import org.apache.commons.net.pop3.POP3MessageInfo;

/**
 * The screen's long jobs off the UI thread. Mode 0 logs in and lists the first folder, 1
 * disconnects and returns to the main screen, 2 finds the server's IPv6 address in the mailbox, 3
 * sends a Wake-on-LAN packet. Each reports through activity.uiHandler and then clears activity.busy.
 */
public final class SessionThread extends Thread {
    public final FtpActivity activity;
    /**
     * Selects the job in run: 0, 1 and 2 pick their jobs, and every other value, negative ones
     * included, runs wakeUp.
     */
    public final int mode;

    public SessionThread(final FtpActivity activity, final int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                login();
                break;
            case 1:
                disconnect();
                break;
            case 2:
                mailLookup();
                break;
            default:
                wakeUp();
                break;
        }
        activity.busy = false;
    }

    /**
     * Mode 0: logs in with the session FtpActivity has configured and posts 80011, on which the
     * screen lists the start folder (or offers the last one again); a failed connect or login
     * (e.g. a wrong password) posts 80012 with the error, which returns to the main screen.
     */
    private void login() {
        // ensureConnected does both the connect and the login; its message reaches the screen
        // unchanged whether it succeeded or not.
        OperationResult result = activity.session.ensureConnected();
        if (result.success) {
            postResult(80011, 0, result.message);
        } else {
            // disconnectQuietly runs before the failure is posted, so the session is torn down
            // before the screen reacts to 80012.
            activity.session.disconnectQuietly();
            postResult(80012, 1, result.message);
        }
    }

    /**
     * Mode 1: logs out and posts 80004, which finishes the screen back to the main screen.
     */
    private void disconnect() {
        activity.session.disconnectQuietly();
        postResult(80004, 1, "Disconnected");
    }

    /**
     * Mode 2: reads the mailbox over POP3, or POP3S with TLS from the start when mailTls is set,
     * and posts 80008 with the IPv6 address of the newest valid mail, or 80007 with the error.
     * <p>
     * The mail: its subject starts with mailSubject (Mail_Subject, e.g. "ipv6_20250101"); its
     * plain-text body holds the two lines
     * <pre>
     * IPv6: 2001:db8::10
     * Check: 3f0a...
     * </pre>
     * where Check is the SHA-256 of the UTF-8 bytes of mailSelfPass (Mail_SelfPass, "Mail_encrypt"
     * in the config file) followed by the address, as 64 hex digits. The keys are matched without
     * regard to case. A mail whose lines are missing, whose check differs or whose address is not
     * an IPv6 address is passed over. Newest means the highest message number; only the newest
     * mailMaxNum messages are read. When mailDeleteOld is set, the mails with that subject older
     * than the one used are deleted, which the server carries out at QUIT.
     */
    private void mailLookup() {
        // The new client is also kept in either sslConnection or plainConnection on each run; the
        // field not chosen keeps whatever it held before.
        POP3Client client;
        if (activity.mailTls) {
            activity.sslConnection = new SslConnection();
            client = activity.sslConnection;
        } else {
            activity.plainConnection = new PlainConnection();
            client = activity.plainConnection;
        }
        // tcpTimeout is in seconds: 15 gives 15000 ms, both for the connect and for each later
        // read on the socket.
        client.setConnectTimeout(activity.tcpTimeout * 1000);
        client.setDefaultTimeout(activity.tcpTimeout * 1000);
        String address = null;
        // At the end error wins over address: a cancel after the address was found still posts
        // 80007, with the address dropped.
        String error = null;
        try {
            client.connect(activity.mailServerAddress, activity.mailServerPort);
            if (!client.login(activity.mailUsername, activity.mailPassword)) {
                // The server's reply text is trimmed of its line ending and appended to the error.
                error = "Error: mail login failed, " + client.getReplyString().trim();
            } else {
                // STAT gives the message count in status.number; message numbers run from 1 to
                // that count.
                POP3MessageInfo status = client.status();
                if (status == null) {
                    error = "Error: mailbox status failed, " + client.getReplyString().trim();
                } else {
                    // With 50 messages and mailMaxNum 10, oldest is 41, so messages 50 down to 41
                    // are read. With 5 messages the result is clamped to 1. A mailMaxNum of 0
                    // gives oldest = count + 1, so the loop reads nothing.
                    int oldest = Math.max(1, status.number - activity.mailMaxNum + 1);
                    for (int number = status.number; number >= oldest; number--) {
                        // Checked once per message, so a cancel takes effect between messages,
                        // never in the middle of a retrieve.
                        if (activity.cancelRequested) {
                            error = "Error: cancelled";
                            break;
                        }
                        String subject = readSubject(client, number);
                        // startsWith is case-sensitive, unlike the header-key match in
                        // readSubject.
                        if ((subject == null) || !subject.startsWith(activity.mailSubject)) {
                            continue;
                        }
                        // The first matching subject, newest first, has its body read. A failed
                        // check leaves address null, so the next older match is tried.
                        if (address == null) {
                            address = readAddress(client, number);
                        } else if (activity.mailDeleteOld) {
                            // Reached only once an address is found: each older matching mail is
                            // marked, and otherwise the loop stops at the first older match
                            // because nothing older is needed.
                            client.deleteMessage(number);
                        } else {
                            break;
                        }
                    }
                    // error may already hold the cancel message; only a scan that ran to its end
                    // without a match gets this one.
                    if ((address == null) && (error == null)) {
                        error = "Error: no valid mail with subject " + activity.mailSubject;
                    }
                    // logout sends QUIT, which is when the server applies the deletion marks. An
                    // exception skips it, and under POP3 rules the marks are then discarded.
                    client.logout();
                }
            }
        } catch (IOException | RuntimeException e) {
            // Runtime exceptions are caught too, so a failure inside the library becomes an 80007
            // message instead of ending the thread before busy is cleared.
            error = "Error: " + e;
        } finally {
            try {
                // disconnect runs on every path, including after a failed login or an exception; a
                // failure here is only printed.
                client.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (error != null) {
            postResult(80007, 1, error);
        } else {
            postResult(80008, 0, address);
        }
    }

    /**
     * The Subject header of a message, read with TOP number 0 and unfolded, or null when it has
     * none or the server refuses.
     */
    private static String readSubject(final POP3Client client, final int number) throws IOException {
        BufferedReader reader = (BufferedReader) client.retrieveMessageTop(number, 0);
        if (reader == null) {
            return null;
        }
        String subject = null;
        boolean inSubject = false;
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // An empty line ends the header block and any subject in progress.
                if (line.isEmpty()) {
                    inSubject = false;
                } else if (inSubject && ((line.charAt(0) == ' ') || (line.charAt(0) == '\t'))) {
                    // A line starting with space or tab continues the previous header. It is
                    // appended with its leading whitespace kept, so "Subject: ipv6_" followed by "
                    // 2025" becomes "ipv6_ 2025" after trimming.
                    subject += line;
                } else {
                    // Only the first Subject header is taken: once subject is set, later Subject
                    // lines and their continuations are ignored. Any other header ends the
                    // continuation, and "SUBJECT:" matches as well.
                    inSubject = (subject == null) && line.regionMatches(true, 0, "Subject:", 0, 8);
                    if (inSubject) {
                        subject = line.substring(8);
                    }
                }
            }
        } finally {
            reader.close();
        }
        // No MIME decoding is done, so an encoded subject is compared in its raw form.
        return subject == null ? null : subject.trim();
    }

    /**
     * The checked IPv6 address the message's body carries (see mailLookup), or null.
     */
    private String readAddress(final POP3Client client, final int number) throws IOException {
        // RETR fetches the whole message, headers and body.
        BufferedReader reader = (BufferedReader) client.retrieveMessage(number);
        if (reader == null) {
            return null;
        }
        String address = null;
        String check = null;
        try {
            boolean inBody = false;
            String line;
            while ((line = reader.readLine()) != null) {
                if (!inBody) {
                    // Lines are skipped up to the first empty one. Everything after it, MIME part
                    // headers included, is searched.
                    inBody = line.isEmpty();
                } else if ((address == null) && line.regionMatches(true, 0, "IPv6:", 0, 5)) {
                    // Only the first IPv6 line and the first Check line count, and each key must
                    // start its line with no leading space.
                    address = line.substring(5).trim();
                } else if ((check == null) && line.regionMatches(true, 0, "Check:", 0, 6)) {
                    check = line.substring(6).trim();
                }
            }
        } finally {
            reader.close();
        }
        // The address form is checked before any hash is computed.
        if ((address == null) || (check == null) || !FtpActivity.isIpv6Address(address)) {
            return null;
        }
        // The hash covers mailSelfPass directly followed by the address as trimmed, e.g. "pw" +
        // "2001:db8::10" hashes "pw2001:db8::10"; the comparison ignores hex case.
        return check.equalsIgnoreCase(FtpSession.hash(activity.mailSelfPass + address)) ? address : null;
    }

    /**
     * Mode 3: sends the Wake-on-LAN magic packet for serverMac (6 bytes 0xFF, then the 6-byte MAC
     * 16 times, 102 bytes) to broadcastIp, UDP port 9, and posts 80013 with the result. The MAC is
     * 12 hex digits, optionally separated by ':' or '-'.
     */
    private void wakeUp() {
        // The separators are removed, so "00:11:22:33:44:55", "00-11-22-33-44-55" and
        // "001122334455" all give the same 12 digits; mixed separators pass too.
        String hexDigits = activity.serverMac.replace(":", "").replace("-", "");
        // Matching first means parseInt below always gets two valid hex digits.
        if (!hexDigits.matches("[0-9A-Fa-f]{12}")) {
            postResult(80013, 1, "Error: bad MAC address " + activity.serverMac);
            return;
        }
        byte[] packet = new byte[102];
        Arrays.fill(packet, 0, 6, (byte) 0xFF);
        for (int i = 0; i < 6; i++) {
            // Bytes 6 to 11 hold the MAC. The cast keeps the low 8 bits, so "FF" (255) is stored
            // as byte -1.
            packet[6 + i] = (byte) Integer.parseInt(hexDigits.substring(2 * i, 2 * i + 2), 16);
        }
        for (int offset = 12; offset < packet.length; offset += 6) {
            // Copies bytes 6..11 to offsets 12, 18 and so on up to 96, so the MAC fills bytes
            // 6..101 sixteen times, because 6 + 16 × 6 = 102.
            System.arraycopy(packet, 6, packet, offset, 6);
        }
        // try-with-resources closes the socket on every path, the error paths included.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            // getByName also accepts a host name, which would then be looked up on this thread.
            InetAddress target = InetAddress.getByName(activity.broadcastIp);
            socket.send(new DatagramPacket(packet, packet.length, target, 9));
            postResult(80013, 0, "Magic packet for " + activity.serverMac + " sent to " + activity.broadcastIp);
        } catch (IOException | RuntimeException e) {
            // An unresolvable broadcastIp arrives here as an UnknownHostException, which is an
            // IOException.
            postResult(80013, 1, "Error: " + e);
        }
    }

    /**
     * Posts an OperationResult with the given level (0 done, 1 failed) and message to the screen's
     * handler as what.
     */
    private void postResult(final int what, final int level, final String message) {
        OperationResult result = new OperationResult();
        // success is derived from level, so the two fields never disagree.
        result.success = level == 0;
        result.level = level;
        result.message = message;
        // The result travels in the message's obj with what set, and runs on the handler's Looper
        // thread rather than this one.
        activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(what, result));
    }
}
