/*
 * Tests the main screen's IPv6 mail lookup and wakeup buttons against an in-process GreenMail POP3
 * and POP3S server and a local UDP listener. startMail builds a certificate for localhost and a
 * trust store holding it, then starts both mail ports; stopMail shuts the server down and clears
 * the trust settings again. deliver writes mails in the form the lookup reads, mailSettings points
 * the app at the server, and press drives MainActivity to FtpActivity and back and returns the
 * dialog message. Each test then checks the answer, the result code and which mails are left on
 * the server.
 */
package com.meltanor.xfilea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Arrays;

import jakarta.mail.internet.MimeMessage;

import stubserver.StubCertificate;

/** Wakeup and the mail IPv6 lookup from the main screen's buttons, with GreenMail as the POP3(S) server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // GreenMail's server sockets need the JDK's own TLS
public class MailWakeTest extends AppTestBase {
    /**
     * Started fresh for each test in startMail and stopped in stopMail.
     */
    private GreenMail mail;
    /**
     * The mailbox that deliver writes into and that the app logs in to as "me".
     */
    private GreenMailUser user;
    /**
     * Set by press, so tests can read the browser's result code after a button press.
     */
    private FtpActivity ftp;

    @Before
    public void startMail() throws Exception {
        // GreenMail serves a certificate for "localhost", made once (GreenMail keeps the first key store it loads).
        if (System.getProperty("greenmail.tls.keystore.file") == null) {
            // The key and certificate are made only when no earlier test in this JVM has set the
            // property.
            StubCertificate made = StubCertificate.create("localhost");
            KeyStore served = KeyStore.getInstance("PKCS12");
            served.load(null, null);
            // The same password protects the key entry and the file, and it is used again when the
            // file is reloaded below.
            served.setKeyEntry("greenmail", made.keyPair.getPrivate(), "changeit".toCharArray(),
                    new Certificate[] {made.certificate});
            File file = File.createTempFile("greenmail", ".p12");
            // The file lives until the JVM exits, because later tests in the same JVM reuse it
            // through the system property.
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                served.store(out, "changeit".toCharArray());
            }
            System.setProperty("greenmail.tls.keystore.file", file.getPath());
        }
        // The store is loaded again on every run, so the trust store below always holds the
        // certificate that GreenMail really serves, even when an earlier test created it.
        KeyStore served = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("greenmail.tls.keystore.file"))) {
            served.load(in, "changeit".toCharArray());
        }
        // The device trusts the server's certificate: a trust store holding it.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("greenmail", served.getCertificate("greenmail"));
        File store = temp.newFile("trust.p12");
        try (OutputStream out = new FileOutputStream(store)) {
            trust.store(out, "changeit".toCharArray());
        }
        // The JDK's default TLS trust reads these properties, so they have to be in place before
        // the app opens its POP3S connection.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // Port 0 with dynamicPort lets the system pick free ports; tests ask the server for the
        // real ones through getPop3 and getPop3s.
        mail = new GreenMail(new ServerSetup[] {new ServerSetup(0, "127.0.0.1", "pop3").dynamicPort(),
                new ServerSetup(0, "127.0.0.1", "pop3s").dynamicPort()});
        mail.start();
        // The mailbox address, login name and password here are the values that mailSettings and
        // the wrong-password test use.
        user = mail.setUser("me@localhost", "me", "secret");
    }

    @After
    public void stopMail() {
        // The trust properties are cleared so that later test classes do not inherit this test's
        // trust store.
        mail.stop();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    private void deliver(String subject, String address, String key) throws Exception {
        StringBuilder check = new StringBuilder();
        // The check line is the hex SHA-256 of the key and then the address, joined; a mail made
        // with a different key carries a check that does not match Mail_SelfPass.
        for (byte b : MessageDigest.getInstance("SHA-256").digest((key + address).getBytes(StandardCharsets.UTF_8))) {
            // Masking with 0xFF stops negative bytes from turning into long sign-extended hex, so
            // each byte gives exactly two digits.
            check.append(String.format("%02x", b & 0xFF));
        }
        // The headers, a blank line and then the body lines "IPv6:" and "Check:" are written as
        // raw RFC 822 text.
        MimeMessage message = GreenMailUtil.newMimeMessage("From: a@localhost\r\nSubject: " + subject
                + "\r\n\r\nIPv6: " + address + "\r\nCheck: " + check + "\r\n");
        user.deliver(message);
    }

    private void mailSettings(boolean tls, int port, String password, boolean deleteOld) {
        // Mail_SelfPass is "key", so only mails delivered with "key" pass the check, and only
        // subjects starting with "XFile_ipv6_" are looked at.
        settings("user", "pw").putBoolean("Enable_MailDns", true).putBoolean("Mail_TLS", tls)
                .putString("Mail_ServerAddr", "localhost").putInt("Mail_ServerPort", port)
                .putString("Mail_Username", "me").putString("Mail_Password", password)
                .putString("Mail_Subject", "XFile_ipv6_").putString("Mail_SelfPass", "key")
                .putBoolean("Mail_DelOldMail", deleteOld).commit();
    }

    /** Presses the main screen's button, runs the FtpActivity it opens, and returns the dialog text shown. */
    private String press(boolean ipv6Button, Runnable whileBusy) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button button = ipv6Button ? main.ipv6DnsButton : main.wakeupButton;
        // The button must be enabled, which Enable_MailDns in the settings takes care of for the
        // lookup button.
        assertTrue(button.isEnabled());
        button.performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // Each button must start the browser with its own exec type code: the lookup button one
        // value, wakeup the other.
        assertEquals(ipv6Button ? 101 : 102, started.getIntExtra("Exec_Type_Code", 0));
        ftp = Robolectric.buildActivity(FtpActivity.class, started).setup().get();
        // Runs while the browser's work is still going, so a test can step in before the result
        // arrives.
        whileBusy.run();
        waitFor("the result", ftp::isFinishing);
        shadowOf(main).receiveResult(started, shadowOf(ftp).getResultCode(), shadowOf(ftp).getResultIntent());
        // The result dialog is posted to the main looper, so the looper is idled before the dialog
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String press(boolean ipv6Button) {
        return press(ipv6Button, () -> { });
    }

    @Test
    public void ipv6DnsOverPop3sGivesNewestValidMailAndDeletesOlder() throws Exception {
        deliver("XFile_ipv6_1", "2001:db8::1", "key");
        deliver("other", "2001:db8::9", "key");
        deliver("XFile_ipv6_2", "2001:db8::2", "key");
        // Newest by subject, but made with the wrong key: its check fails, so the answer falls
        // back to the ::2 mail.
        deliver("XFile_ipv6_3", "2001:db8::3", "forged");
        mailSettings(true, mail.getPop3s().getPort(), "secret", true);
        assertEquals("2001:db8::2", press(true));
        assertEquals(-1, shadowOf(ftp).getResultCode());
        // Four mails were delivered and three remain: one matching mail was deleted, and the
        // non-matching "other" mail stays first.
        assertEquals(3, mail.getReceivedMessages().length);
        assertEquals("other", mail.getReceivedMessages()[0].getSubject());
        // A trusted certificate that does not name the host asked for is refused.
        deliver("XFile_ipv6_4", "2001:db8::4", "key");
        // The trust store trusts this certificate, but it names localhost, so a connection to the
        // bare IP must fail the host-name check.
        settings("user", "pw").putString("Mail_ServerAddr", "127.0.0.1").commit();
        assertTrue(press(true).startsWith("Error: "));
        // The failed connection removes nothing, so the four mails left on the server are still
        // all there.
        assertEquals(4, mail.getReceivedMessages().length);
    }

    @Test
    public void ipv6DnsOverPop3KeepsOldMailAndReportsWrongPassword() throws Exception {
        deliver("XFile_ipv6_1", "2001:db8::1", "key");
        deliver("XFile_ipv6_2", "2001:db8::2", "key");
        mailSettings(false, mail.getPop3().getPort(), "secret", false);
        assertEquals("2001:db8::2", press(true));
        // With deleting turned off, both mails stay after a lookup that still picks the newest.
        assertEquals(2, mail.getReceivedMessages().length);
        mailSettings(false, mail.getPop3().getPort(), "wrong", false);
        assertTrue(press(true).startsWith("Error: mail login failed"));
        // A failed lookup gives result code 0 (RESULT_CANCELED), unlike -1 for a success.
        assertEquals(0, shadowOf(ftp).getResultCode());
    }

    @Test
    public void secondBackDuringMailLookupDropsTheConnection() throws Exception {
        // A listening socket that never sends a POP3 greeting keeps the app waiting on its read;
        // the backlog of 1 is enough for its single connection.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            mailSettings(false, silent.getLocalPort(), "secret", false);
            String shown = press(true, () -> {
                try {
                    // Accepting and then pausing gives the browser time to be blocked reading the
                    // greeting before Back is pressed.
                    silent.accept();
                    Thread.sleep(200);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                ftp.onKeyDown(KeyEvent.KEYCODE_BACK, back);
                // The second Back press while the browser is busy must cut the connection, so the
                // lookup ends with an error rather than hanging.
                ftp.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            });
            assertTrue(shown, shown.startsWith("Error: "));
        }
    }

    @Test
    public void wakeupSendsMagicPacketAndRefusesBadMac() throws Exception {
        try (DatagramSocket listener = new DatagramSocket(9, InetAddress.getByName("127.0.0.1"))) {
            listener.setSoTimeout(10000);
            // Mixing ':' and '-' separators and upper and lower case checks that the MAC parser
            // accepts all of them.
            settings("user", "pw").putString("Server_Mac", "00:11:22:aa-BB-cc")
                    .putString("Broadcast_IP", "127.0.0.1").commit();
            assertTrue(press(false).startsWith("Magic packet for 00:11:22:aa-BB-cc sent"));
            DatagramPacket packet = new DatagramPacket(new byte[200], 200);
            listener.receive(packet);
            // A magic packet is 6 bytes of 0xFF followed by the MAC 16 times: 6 + 16 × 6 = 102
            // bytes.
            byte[] expected = new byte[102];
            Arrays.fill(expected, 0, 6, (byte) 0xFF);
            for (int i = 6; i < 102; i += 6) {
                System.arraycopy(new byte[] {0, 0x11, 0x22, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC}, 0, expected, i, 6);
            }
            // Only the received length is compared, so the spare room in the 200-byte buffer does
            // not count.
            assertArrayEquals(expected, Arrays.copyOf(packet.getData(), packet.getLength()));
        }
        settings("user", "pw").putString("Server_Mac", "00:11:22").commit();
        // Three octets are refused with the error shown, and no packet is needed for this case.
        assertEquals("Error: bad MAC address 00:11:22", press(false));
    }
}
