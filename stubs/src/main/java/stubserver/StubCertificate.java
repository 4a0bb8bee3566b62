package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the real file server (which is not to be had): the server's TLS identity. At start
 * it makes an RSA key pair and a self-signed X.509 certificate for "127.0.0.1", written as DER by
 * hand with JDK classes only, and gives the SSL context the FTP control and data sockets use.
 */
public final class StubCertificate
{
    /** sha256WithRSAEncryption */
    private static final int[] SHA256_WITH_RSA = { 1, 2, 840, 113549, 1, 1, 11 };
    /** id-at-commonName */
    private static final int[] COMMON_NAME = { 2, 5, 4, 3 };

    public final KeyPair keyPair;
    public final X509Certificate certificate;
    public final SSLContext sslContext;

    private StubCertificate(KeyPair keyPair, X509Certificate certificate, SSLContext sslContext)
    {
        this.keyPair = keyPair;
        this.certificate = certificate;
        this.sslContext = sslContext;
    }

    /** Makes a fresh key pair and certificate, valid from a day ago for ten years. */
    public static StubCertificate create(String commonName) throws GeneralSecurityException
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();

        byte[] algorithm = sequence(objectId(SHA256_WITH_RSA), new byte[]{ 0x05, 0x00 });
        byte[] name = sequence(set(sequence(objectId(COMMON_NAME), utf8String(commonName))));
        long now = System.currentTimeMillis();
        byte[] validity = sequence(utcTime(new Date(now - 86400000L)), utcTime(new Date(now + 3650L * 86400000L)));
        byte[] serial = integer(new BigInteger(63, new SecureRandom()).add(BigInteger.ONE));
        // Version 1 certificate: no version field, no extensions
        byte[] tbs = sequence(serial, algorithm, name, validity, name, pair.getPublic().getEncoded());

        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bitString = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bitString, 1, signature.length);
        byte[] der = sequence(tbs, algorithm, element(0x03, bitString));

        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        certificate.verify(pair.getPublic());

        char[] password = "stub".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try
        {
            store.load(null, null);
        }
        catch (java.io.IOException e)
        {
            throw new GeneralSecurityException(e);
        }
        store.setKeyEntry("server", pair.getPrivate(), password, new Certificate[]{ certificate });
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return new StubCertificate(pair, certificate, context);
    }

    private static byte[] element(int tag, byte[] content)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = content.length;
        if (length < 0x80)
        {
            out.write(length);
        }
        else
        {
            byte[] lengthBytes = BigInteger.valueOf(length).toByteArray();
            int start = lengthBytes[0] == 0 ? 1 : 0;
            out.write(0x80 | (lengthBytes.length - start));
            out.write(lengthBytes, start, lengthBytes.length - start);
        }
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
        {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] sequence(byte[]... parts)
    {
        return element(0x30, concat(parts));
    }

    private static byte[] set(byte[]... parts)
    {
        return element(0x31, concat(parts));
    }

    private static byte[] integer(BigInteger value)
    {
        return element(0x02, value.toByteArray());
    }

    private static byte[] utf8String(String text)
    {
        return element(0x0C, text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] utcTime(Date date)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return element(0x17, format.format(date).getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] objectId(int[] arcs)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(arcs[0] * 40 + arcs[1]);
        for (int i = 2; i < arcs.length; i++)
        {
            int arc = arcs[i];
            int shift = 28;
            while (shift > 0 && (arc >>> shift) == 0)
            {
                shift -= 7;
            }
            for (; shift > 0; shift -= 7)
            {
                out.write(0x80 | ((arc >>> shift) & 0x7F));
            }
            out.write(arc & 0x7F);
        }
        return element(0x06, out.toByteArray());
    }
}
