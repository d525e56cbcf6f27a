/* Stand-in for the maker's security library: builds X.509 v3 certificates signed by an issuer key, over bcpkix. */
package org.jalrenor.security.ssl;

import com.google.common.net.InetAddresses;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Names given as text are used as the CN. The validity starts now and lasts expireIn milliseconds,
 * but never beyond 9999-12-31 (so Long.MAX_VALUE asks for the longest allowed).
 */
public final class SignedCertificateBuilder {

    private static final Instant LATEST_NOT_AFTER = ZonedDateTime.of(9999, 12, 31, 23, 59, 59, 0, ZoneOffset.UTC).toInstant();

    private X500Name issuer;
    private PrivateKey issuerPrivateKey;
    private X500Name subject;
    private PublicKey subjectPublicKey;
    private BigInteger serialNumber;
    private long expireInMillis;
    private boolean ca;
    private boolean tls;
    private final List<GeneralName> subjectAlternativeNames = new ArrayList<>();

    private SignedCertificateBuilder() {
    }

    public static SignedCertificateBuilder builder() {
        return new SignedCertificateBuilder();
    }

    public SignedCertificateBuilder iss(String commonName) {
        this.issuer = commonName(commonName);
        return this;
    }

    public SignedCertificateBuilder iss(X500Principal issuer) {
        this.issuer = X500Name.getInstance(issuer.getEncoded());
        return this;
    }

    public SignedCertificateBuilder issPrivateKey(PrivateKey issuerPrivateKey) {
        this.issuerPrivateKey = issuerPrivateKey;
        return this;
    }

    public SignedCertificateBuilder sub(String commonName) {
        this.subject = commonName(commonName);
        return this;
    }

    public SignedCertificateBuilder subPublicKey(PublicKey subjectPublicKey) {
        this.subjectPublicKey = subjectPublicKey;
        return this;
    }

    public SignedCertificateBuilder serialNumber(BigInteger serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    public SignedCertificateBuilder expireIn(long millis) {
        this.expireInMillis = millis;
        return this;
    }

    public SignedCertificateBuilder isCA(boolean ca) {
        this.ca = ca;
        return this;
    }

    /**
     * Adds the key usages of a TLS server and client certificate.
     */
    public SignedCertificateBuilder isTLS(boolean tls) {
        this.tls = tls;
        return this;
    }

    /**
     * Adds a subject alternative name: an IP address entry for IP literals, a DNS entry otherwise.
     */
    public SignedCertificateBuilder sanIpOrDnsValue(String value) {
        subjectAlternativeNames.add(InetAddresses.isInetAddress(value)
                ? new GeneralName(GeneralName.iPAddress, value)
                : new GeneralName(GeneralName.dNSName, value));
        return this;
    }

    public Certificate build() throws CertificateGenerationException {
        return buildX509Certificate();
    }

    public X509Certificate buildX509Certificate() throws CertificateGenerationException {
        try {
            Instant notBefore = Instant.now();
            long remaining = LATEST_NOT_AFTER.toEpochMilli() - notBefore.toEpochMilli();
            Instant notAfter = notBefore.plusMillis(Math.min(expireInMillis, remaining));
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, serialNumber,
                    Date.from(notBefore), Date.from(notAfter), subject, subjectPublicKey);
            JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();
            builder.addExtension(Extension.subjectKeyIdentifier, false, extensionUtils.createSubjectKeyIdentifier(subjectPublicKey));
            if (ca) {
                builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
                builder.addExtension(Extension.keyUsage, true,
                        new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
            } else if (tls) {
                builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
                builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
                builder.addExtension(Extension.extendedKeyUsage, false,
                        new ExtendedKeyUsage(new KeyPurposeId[]{KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth}));
            }
            if (!subjectAlternativeNames.isEmpty()) {
                builder.addExtension(Extension.subjectAlternativeName, false,
                        new GeneralNames(subjectAlternativeNames.toArray(new GeneralName[0])));
            }
            ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm(issuerPrivateKey)).build(issuerPrivateKey);
            return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
        } catch (Exception e) {
            throw new CertificateGenerationException("Could not create certificate for " + subject + ": " + e.getMessage(), e);
        }
    }

    private static String signatureAlgorithm(PrivateKey key) {
        return switch (key.getAlgorithm()) {
            case "RSA" -> "SHA256withRSA";
            case "EC" -> "SHA256withECDSA";
            default -> throw new IllegalArgumentException("Unsupported issuer key algorithm " + key.getAlgorithm());
        };
    }

    private static X500Name commonName(String commonName) {
        return new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, commonName).build();
    }
}
