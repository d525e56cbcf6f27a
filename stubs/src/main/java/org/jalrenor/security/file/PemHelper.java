/* Stand-in for the maker's security library: PEM reading and writing of keys and certificates over bcpkix. */
package org.jalrenor.security.file;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.util.io.pem.PemGenerationException;
import org.bouncycastle.util.io.pem.PemWriter;

public final class PemHelper {

    private PemHelper() {
    }

    /**
     * Reads a PKCS#1 ("RSA PRIVATE KEY", "EC PRIVATE KEY") or unencrypted PKCS#8 ("PRIVATE KEY") PEM key.
     */
    public static PrivateKey readPrivateKey(String pem) throws IOException {
        Object object = readPemObject(pem);
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
        if (object instanceof PEMKeyPair keyPair) {
            return converter.getKeyPair(keyPair).getPrivate();
        }
        if (object instanceof PrivateKeyInfo keyInfo) {
            return converter.getPrivateKey(keyInfo);
        }
        throw new IOException("No private key found in PEM content");
    }

    public static boolean isPKCS8PrivateKey(String pem) throws IOException {
        return readPemObject(pem) instanceof PrivateKeyInfo;
    }

    public static Certificate readCertificate(String pem) throws IOException {
        if (pem == null) {
            throw new IOException("No certificate content");
        }
        return readCertificate(pem.getBytes(StandardCharsets.UTF_8));
    }

    public static Certificate readCertificate(File file) throws IOException {
        return readCertificate(Files.readAllBytes(file.toPath()));
    }

    public static String certificateAsPemString(Certificate certificate) {
        return objectAsString(certificate);
    }

    /**
     * Traditional (PKCS#1 style) encoding, e.g. "RSA PRIVATE KEY".
     */
    public static String privateKeyAsPemString(PrivateKey privateKey) {
        return objectAsString(privateKey);
    }

    public static String privateKeyAsPemStringPKCS8(PrivateKey privateKey) throws PemGenerationException {
        StringWriter out = new StringWriter();
        try (PemWriter writer = new PemWriter(out)) {
            writer.writeObject(new JcaPKCS8Generator(privateKey, null).generate());
        } catch (PemGenerationException e) {
            throw e;
        } catch (IOException e) {
            throw new PemGenerationException("Could not write PKCS#8 key: " + e.getMessage(), e);
        }
        return out.toString();
    }

    /**
     * Any key, certificate or other object bcpkix can write as PEM.
     */
    public static String objectAsString(Object object) {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(object);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write PEM content", e);
        }
        return out.toString();
    }

    public static void savePrivateKey(File file, PrivateKey privateKey) throws IOException {
        write(file, privateKeyAsPemString(privateKey));
    }

    public static void savePrivateKeyPKCS8(File file, PrivateKey privateKey) throws IOException {
        write(file, privateKeyAsPemStringPKCS8(privateKey));
    }

    public static void saveCertificate(File file, Certificate certificate) throws IOException {
        write(file, certificateAsPemString(certificate));
    }

    private static void write(File file, String content) throws IOException {
        if (file.getParentFile() != null) {
            Files.createDirectories(file.getParentFile().toPath());
        }
        Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
    }

    private static Certificate readCertificate(byte[] content) throws IOException {
        try {
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(content));
        } catch (CertificateException e) {
            throw new IOException("Could not read certificate: " + e.getMessage(), e);
        }
    }

    private static Object readPemObject(String pem) throws IOException {
        if (pem == null) {
            throw new IOException("No PEM content");
        }
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            Object object = parser.readObject();
            if (object == null) {
                throw new IOException("No PEM object found");
            }
            return object;
        }
    }
}
