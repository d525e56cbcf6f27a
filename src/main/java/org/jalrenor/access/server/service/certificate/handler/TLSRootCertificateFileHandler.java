/*
 * Supplies the root certificate authority for TLS and issues leaf TLS certificates signed by it.
 * The overridden hooks give the base class this CA's key and certificate files, bootstrap files,
 * bootstrap property names, shared-config key and sync change type. createAndSignTLSCertificate
 * calls initializeCertificate and then signs with the CA certificate and private key.
 * createDefaultCertificate builds a self-signed CA from a given key pair, and
 * verifyCertificateSpec rejects a CA certificate and key that break the RSA, validity,
 * basic-constraint, SAN or key-usage rules.
 */
package org.jalrenor.access.server.service.certificate.handler;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.SharedDataService;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.service.communication.sync.AccessSyncChangeType;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.jalrenor.security.crypto.EncryptionWrapperFactory;
import org.jalrenor.security.ssl.CertificateGenerationException;
import org.jalrenor.security.ssl.CertificateHelper;
import org.jalrenor.security.ssl.SignedCertificateBuilder;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class TLSRootCertificateFileHandler extends RootCertificateFileHandlerBase {
    public static final String SHARED_CONFIG_PROP_KEYS = "ca.keys";
    protected static final String CERT_TYPE = "ca";
    /**
     * OID of the standard X.509 key usage extension, matched against the certificate's critical
     * extension OIDs.
     */
    protected static final String X509_KEY_USAGE_OID = "2.5.29.15";
    /**
     * Positions in the boolean array from X509Certificate.getKeyUsage, which follows the standard
     * bit order: digitalSignature is bit 0 and keyCertSign is bit 5.
     */
    protected static final int X509_KEY_USAGE_INDEX_DIGITAL_SIGNATURE = 0;
    protected static final int X509_KEY_USAGE_INDEX_CERT_SIGN = 5;
    /**
     * Validity given to each issued leaf certificate: 397 days, which is 34,300,800,000 ms.
     */
    protected static final long MAX_TLS_CERT_VALIDITY = TimeUnit.DAYS.toMillis(397);
    private static final String CN_PREFIX = "JFrog Root CA ";
    private static final String CA_PRIVATE_KEY = "access.keys.ca.private.key";
    private static final String CA_CRT = "access.keys.ca.crt";
    private final File targetPrivateKey;
    private final File targetCert;
    private final File resetKeysFile;
    private final File bootstrapPrivateKeyFile;
    private final File bootstrapCertFile;
    private final AccessNodeIdProvider accessNodeIdProvider;
    private final AccessHome accessHome;

    @Autowired
    public TLSRootCertificateFileHandler(AccessHome accessHome, SharedDataService sharedDataService,
                                         AccessNodeIdProvider accessNodeIdProvider, ApplicationEventPublisher eventPublisher,
                                         MultiTenantService multiTenantService, SystemConfiguration systemConfiguration) {
        super(accessHome, sharedDataService, eventPublisher, multiTenantService, systemConfiguration);
        this.targetPrivateKey = accessHome.getAccessCAPrivateKeyFile();
        this.targetCert = accessHome.getAccessCACertFile();
        this.resetKeysFile = accessHome.getBootstrapResetCAKeysFile();
        this.bootstrapPrivateKeyFile = accessHome.getBootstrapAccessCAPrivateKeyFile();
        this.bootstrapCertFile = accessHome.getBootstrapAccessCACertFile();
        this.accessHome = accessHome;
        this.accessNodeIdProvider = accessNodeIdProvider;
    }

    public Certificate createAndSignTLSCertificate(String subjectIpOrDns, PublicKey subPublicKey,
            List<String> subjectAlternativeNames) throws CertificateGenerationException {
        // Runs before the CA certificate and private key are read, since both are needed as the
        // issuer below.
        initializeCertificate();

        // The issuer is the CA's subject principal and the serial comes from System.nanoTime; the
        // subject value, without IPv6 brackets, is also added as the first SAN entry.
        SignedCertificateBuilder builder = SignedCertificateBuilder.builder().iss(
                        ((X509Certificate) getCertificate()).getSubjectX500Principal()).issPrivateKey(getPrivateKey())
                .sub(subjectIpOrDns).subPublicKey(subPublicKey).serialNumber(BigInteger.valueOf(System.nanoTime()))
                .expireIn(MAX_TLS_CERT_VALIDITY).sanIpOrDnsValue(
                        removeBracketsFromIPv6(subjectIpOrDns)).isTLS(true);

        // adds subject alternative names which may be FQDN or IPs
        subjectAlternativeNames.stream().map(this::removeBracketsFromIPv6).forEach(builder::sanIpOrDnsValue);
        return builder.build();
    }

    /**
     * Removes one pair of surrounding brackets only when both are present: "[::1]" becomes "::1",
     * while "[::1" and "host" are returned unchanged.
     */
    private String removeBracketsFromIPv6(String ip) {
        if (ip.startsWith("[") && ip.endsWith("]")) {
            ip = ip.substring(1, ip.length() - 1);
        }
        return ip;
    }

    @Override
    public String getCertType() {
        return CERT_TYPE;
    }

    @Override
    protected File getCertFile() {
        return targetCert;
    }

    @Override
    protected File getPrivateKeyFile() {
        return targetPrivateKey;
    }

    @Override
    protected String getBootstrapPrivateKeyString() {
        return CA_PRIVATE_KEY;
    }

    @Override
    protected String getBootstrapCertString() {
        return CA_CRT;
    }

    @Override
    protected File getResetKeysFile() {
        // With multi-tenancy enabled the reset file is resolved per tenant id on each call;
        // otherwise the file fixed at construction is used.
        return multiTenantService.isEnabled() ? accessHome.getBootstrapResetCAKeysFileForTenant(multiTenantService.getTenantId()) : resetKeysFile;
    }

    @Override
    protected File getBootstrapCertFile() {
        return bootstrapCertFile;
    }

    @Override
    protected File getBootstrapPrivateKeyFile() {
        return bootstrapPrivateKeyFile;
    }

    @Override
    protected String getSharedConfigProp() {
        return SHARED_CONFIG_PROP_KEYS;
    }

    @Override
    protected X509Certificate createDefaultCertificate(KeyPair keyPair) throws CertificateGenerationException {
        // Issuer and subject share this CN, so the certificate is self-signed with its own key
        // pair; expireIn(Long.MAX_VALUE) requests the longest possible validity.
        String defaultCn = CN_PREFIX + accessNodeIdProvider.getAccessServerId().getFormattedName();
        return SignedCertificateBuilder.builder().iss(defaultCn).issPrivateKey(keyPair.getPrivate()).sub(defaultCn)
                .subPublicKey(keyPair.getPublic()).serialNumber(CertificateHelper.randomSerialNumber())
                .expireIn(Long.MAX_VALUE).isCA(true).buildX509Certificate();
    }

    @Override
    protected void verifyCertificateSpec(CertAndKey certAndKey)
            throws CertificateNotYetValidException, CertificateExpiredException, CertificateParsingException {
        KeyPair keyPair = new KeyPair(certAndKey.getCert().getPublicKey(), certAndKey.getPrivateKey());
        // Checked before the RSAPrivateKey cast below, so a non-RSA key fails with this message
        // rather than a ClassCastException.
        boolean isRSAPrivateKey = keyPair.getPrivate().getAlgorithm().equals("RSA");
        if (!isRSAPrivateKey) {
            throw new IllegalArgumentException("Certificate authority private key must be RSA.");
        }
        int rsaPrivateKeySize = ((RSAPrivateKey) keyPair.getPrivate()).getModulus().bitLength();
        // Key size is the modulus bit length: a 2048-bit key passes and a 1023-bit key is
        // rejected.
        if (rsaPrivateKeySize < 1024) {
            throw new IllegalArgumentException("Certificate authority private key must be at least 1024-bit. We recommend using at least 2048-bit.");
        }
        EncryptionWrapperFactory.ensureMatchingPrivatePublicKeys(keyPair);

        X509Certificate x509Cert = (X509Certificate)certAndKey.getCert();
        // must stay valid for at least 7 more days
        Date futureValidDate = DateTime.now().plusDays(7).toDate();
        // checkValidity tests the date seven days from now, so a certificate that expires in five
        // days throws CertificateExpiredException, while one that only becomes valid in three days
        // still passes.
        x509Cert.checkValidity(futureValidDate);

        // getBasicConstraints returns -1 for a non-CA certificate and the path length constraint
        // otherwise, so any value of zero or more means CA.
        boolean isCA = x509Cert.getBasicConstraints() > -1;
        if (!isCA) {
            throw new IllegalArgumentException("Certificate authority must be marked with CA basic constraint.");
        }
        // getSubjectAlternativeNames returns null when the extension is absent; isNotEmpty treats
        // null as empty, so only a present, non-empty SAN list is rejected.
        boolean hasSubjectAltNames = CollectionUtils.isNotEmpty(x509Cert.getSubjectAlternativeNames());
        if (hasSubjectAltNames) {
            throw new IllegalArgumentException("SAN should not be set for certificate authority.");
        }
        boolean isKeyUsageExtCritical =
                x509Cert.getCriticalExtensionOIDs().stream().anyMatch(oid -> oid.equals(X509_KEY_USAGE_OID));
        if (!isKeyUsageExtCritical) {
            throw new IllegalArgumentException("Key usage extension should be marked CRITICAL for certificate authority.");
        }
        // The critical check above proves the key usage extension exists, so getKeyUsage returns
        // an array rather than null here.
        boolean hasDigitalSignatureKeyUsage = x509Cert.getKeyUsage()[X509_KEY_USAGE_INDEX_DIGITAL_SIGNATURE];
        if (!hasDigitalSignatureKeyUsage) {
            throw new IllegalArgumentException("Key usage 'digitalSignature' is mandatory for certificate authority.");
        }
        boolean hasKeyCertSignKeyUsage = x509Cert.getKeyUsage()[X509_KEY_USAGE_INDEX_CERT_SIGN];
        if (!hasKeyCertSignKeyUsage) {
            throw new IllegalArgumentException("Key usage 'keyCertSign' is mandatory for certificate authority.");
        }
    }

    @Override
    protected SyncChangeType getSyncChangeType() {
        // Change type used for this handler's sync events, which identifies a TLS root key and
        // certificate change.
        return AccessSyncChangeType.tlsRootKeyAndCertChange;
    }
}
