/*
 * Stand-in for the CA's online services at ca.gov.vn, which this machine cannot reach: one small
 * HTTP server on 127.0.0.1 (port: the setting ca.port, default 8089) that serves the CA's CRL at
 * /vgca.crl and answers RFC 3161 time-stamp requests (POST) with its own TSA certificate. The
 * applet's fixed http://ca.gov.vn reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 * At each start it issues, into the store file of standin.WindowsStore, the certificates a user
 * would hold: first one with no key usage extension, then a valid signer, an expired one and a
 * revoked one (on the CRL), whose CRL distribution point is this server.
 */
package standin;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public final class CaServer {

    static final long DAY = 24L * 3600 * 1000;

    public static void main(String[] args) throws Exception {
        ServerSocket server = start(Integer.getInteger("ca.port", 8089));
        System.out.println("CA stand-in on http://127.0.0.1:" + server.getLocalPort()
                + "; store " + new File(WindowsStore.file()).getAbsolutePath());
    }

    /** Issues the store and starts the server; port 0 takes a free one. */
    public static ServerSocket start(int port) throws Exception {
        // Unlike a public server, this one binds to loopback only, so it answers only clients on
        // this machine (the applet reaches it through the HTTP proxy settings).
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        String crlUrl = "http://127.0.0.1:" + server.getLocalPort() + "/vgca.crl";
        long now = System.currentTimeMillis();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);

        KeyPair caKeys = generator.generateKeyPair();
        X500Principal caName = new X500Principal("CN=CA stand-in, O=Test CA, C=VN");
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caName, BigInteger.ONE,
                new Date(now - DAY), new Date(now + 3650 * DAY), caName, caKeys.getPublic());
        builder.addExtension(X509Extension.basicConstraints, true, new BasicConstraints(true));
        builder.addExtension(X509Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        X509Certificate ca = issue(builder, caKeys);

        KeyPair tsaKeys = generator.generateKeyPair();
        builder = new JcaX509v3CertificateBuilder(ca, BigInteger.valueOf(2), new Date(now - DAY),
                new Date(now + 3650 * DAY), new X500Principal("CN=TSA stand-in, O=Test CA, C=VN"), tsaKeys.getPublic());
        builder.addExtension(X509Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        X509Certificate tsa = issue(builder, caKeys);

        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // A certificate without the key usage extension, which the store lists before the signers.
        KeyPair otherKeys = generator.generateKeyPair();
        builder = new JcaX509v3CertificateBuilder(ca, BigInteger.valueOf(9), new Date(now - DAY), new Date(now + 365 * DAY),
                new X500Principal("CN=Ph\u1ea1m V\u0103n D\u0169ng, O=Test, C=VN"), otherKeys.getPublic());
        store.setKeyEntry("dung", otherKeys.getPrivate(), WindowsStore.PASSWORD, new Certificate[] {issue(builder, caKeys), ca});
        // The signers a user holds: valid, expired, and revoked (the last, serial 12, on the CRL).
        String[][] users = {
            {"Nguy\u1ec5n V\u0103n An", "an@example.vn", "-1", "365"},
            {"Tr\u1ea7n Th\u1ecb B\u00ecnh", "binh@example.vn", "-730", "-365"},
            {"L\u00ea V\u0103n C\u01b0\u1eddng", "cuong@example.vn", "-1", "365"},
        };
        for (int i = 0; i < users.length; i++) {
            KeyPair keys = generator.generateKeyPair();
            BigInteger serial = BigInteger.valueOf(10 + i);
            builder = new JcaX509v3CertificateBuilder(ca, serial, new Date(now + Long.parseLong(users[i][2]) * DAY),
                    new Date(now + Long.parseLong(users[i][3]) * DAY),
                    new X500Principal("CN=" + users[i][0] + ", OU=Ph\u00f2ng th\u1eed nghi\u1ec7m, O=Test, C=VN"), keys.getPublic());
            builder.addExtension(X509Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
            builder.addExtension(X509Extension.subjectAlternativeName, false,
                    new GeneralNames(new GeneralName(GeneralName.rfc822Name, users[i][1])));
            builder.addExtension(X509Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                new DistributionPoint(new DistributionPointName(new GeneralNames(
                        new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl))), null, null)}));
            store.setKeyEntry(users[i][1], keys.getPrivate(), WindowsStore.PASSWORD,
                    new Certificate[] {issue(builder, caKeys), ca});
        }
        File file = new File(WindowsStore.file());
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, WindowsStore.PASSWORD);
        }

        JcaX509v2CRLBuilder crlBuilder = new JcaX509v2CRLBuilder(caName, new Date(now));
        crlBuilder.setNextUpdate(new Date(now + 7 * DAY));
        crlBuilder.addCRLEntry(BigInteger.valueOf(12), new Date(now), CRLReason.keyCompromise);
        final byte[] crl = crlBuilder.build(signer(caKeys)).getEncoded();

        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKeys.getPrivate(), tsa),
                new ASN1ObjectIdentifier("1.2.3.4.1"));
        tokens.addCertificates(new JcaCertStore(Collections.singletonList(tsa)));
        final TimeStampResponseGenerator stamps = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
        // Time-stamp serial numbers start at the start time in milliseconds and rise by one for
        // each response, so they are unique only within one run of this server.
        final AtomicLong serials = new AtomicLong(now);

        // The JDK's HttpServer finds no handler for a proxied "POST http://ca.gov.vn", whose path is
        // empty, so the requests are read here: request line, headers, Content-Length body.
        new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    // Connections are served one after another on this single thread, and each is
                    // closed after its one response (Connection: close), with none of the
                    // keep-alive or parallel handling a public HTTP server offers.
                    try (Socket socket = server.accept()) {
                        InputStream in = socket.getInputStream();
                        String[] request = readLine(in).split(" ");
                        int length = 0;
                        for (String header; !(header = readLine(in)).isEmpty();) {
                            if (header.toLowerCase().startsWith("content-length:")) {
                                // Only Content-Length is honoured: a body sent with chunked
                                // transfer encoding, which an HTTP/1.1 server must accept, is read
                                // as length 0.
                                length = Integer.parseInt(header.substring(15).trim());
                            }
                        }
                        byte[] body = new byte[length];
                        new DataInputStream(in).readFully(body);
                        String status = "200 OK", type;
                        // Any POST, whatever its path or content type, is taken as a time-stamp
                        // request. A body that does not parse as one makes the catch below print
                        // the error and close the socket with no reply, unlike an RFC 3161 server,
                        // which answers a bad request with a rejection status.
                        if (request[0].equals("POST")) {
                            body = stamps.generate(new TimeStampRequest(body), BigInteger.valueOf(serials.incrementAndGet()), new Date()).getEncoded();
                            type = "application/timestamp-reply";
                        } else if (request[1].endsWith("/vgca.crl")) {
                            body = crl;
                            type = "application/pkix-crl";
                        } else {
                            body = new byte[0];
                            status = "404 Not Found";
                            type = "text/plain";
                        }
                        OutputStream out = socket.getOutputStream();
                        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                                + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
                        out.write(body);
                        out.flush();
                    } catch (Exception e) {
                        if (!server.isClosed()) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, "ca-stand-in").start();
        return server;
    }

    static X509Certificate issue(X509v3CertificateBuilder builder, KeyPair issuer) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer(issuer)));
    }

    static ContentSigner signer(KeyPair issuer) throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(issuer.getPrivate());
    }

    static String readLine(InputStream in) throws java.io.IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n';) {
            if (c < 0) {
                throw new java.io.EOFException();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
