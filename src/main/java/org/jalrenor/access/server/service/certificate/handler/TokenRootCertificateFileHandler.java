/*
 * Supplies the root certificate specifics to the base initialization flow: fixed file locations
 * from AccessHome, the access.keys.* configuration keys, a self-signed default certificate and a
 * validity check. With multi-tenancy on, the reset file is looked up per tenant. It also fetches
 * another tenant's pair from the system tenant through SaasRegistryService, then Base64-decodes,
 * parses and verifies it on each call without storing it.
 */
package org.jalrenor.access.server.service.certificate.handler;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.SharedDataService;
import org.jalrenor.access.server.exception.SaasRegistryException;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.service.communication.sync.AccessSyncChangeType;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.access.server.service.saas.registry.SaasRegistryService;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.jalrenor.security.crypto.EncryptionWrapperFactory;
import org.jalrenor.security.ssl.CertificateGenerationException;
import org.jalrenor.security.ssl.CertificateHelper;
import org.jalrenor.security.ssl.SignedCertificateBuilder;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class TokenRootCertificateFileHandler extends RootCertificateFileHandlerBase {
    /**
     * Prefix for the configuration keys: PRIVATE_KEY becomes access.keys.private.key and ROOT_CRT
     * becomes access.keys.root.crt.
     */
    public static final String SHARED_CONFIG_PROP_KEYS = "access.keys";
    protected static final String CERT_TYPE = "root";
    private static final String PRIVATE_KEY = SHARED_CONFIG_PROP_KEYS + ".private.key";
    private static final String ROOT_CRT = SHARED_CONFIG_PROP_KEYS + ".root.crt";

    /**
     * Resolved once from AccessHome at construction; among the files, only the reset file varies
     * by tenant.
     */
    private final File privateKeyFile;
    private final File certFile;
    private final File resetKeysFile;
    private final File bootstrapPrivateKeyFile;
    private final File bootstrapCertFile;

    private final AccessNodeIdProvider accessNodeIdProvider;
    /**
     * Optional bean that may be null; only the impersonated-tenant lookup needs it, and that
     * lookup fails with SaasRegistryException if it is absent.
     */
    private final SaasRegistryService saasRegistryService;

    @Autowired
    public TokenRootCertificateFileHandler(
            AccessHome accessHome,
            SharedDataService sharedDataService,
            AccessNodeIdProvider accessNodeIdProvider,
            ApplicationEventPublisher eventPublisher,
            MultiTenantService multiTenantService,
            SystemConfiguration systemConfiguration,
            @Autowired(required = false) SaasRegistryService saasRegistryService
    ) {
        super(accessHome, sharedDataService, eventPublisher, multiTenantService, systemConfiguration);
        privateKeyFile = accessHome.getAccessPrivateKeyFile();
        certFile = accessHome.getAccessRootCertFile();
        resetKeysFile = accessHome.getBootstrapResetRootKeysFile();
        bootstrapPrivateKeyFile = accessHome.getBootstrapAccessPrivateKeyFile();
        bootstrapCertFile = accessHome.getBootstrapAccessRootCertFile();
        this.accessNodeIdProvider = accessNodeIdProvider;
        this.saasRegistryService = saasRegistryService;
    }

    @Override
    public String getCertType() {
        return CERT_TYPE;
    }

    @Override
    protected File getCertFile() {
        return certFile;
    }

    @Override
    protected File getPrivateKeyFile() {
        return privateKeyFile;
    }

    @Override
    protected String getBootstrapPrivateKeyString() {
        return PRIVATE_KEY;
    }

    @Override
    protected String getBootstrapCertString() {
        return ROOT_CRT;
    }

    @Override
    protected File getResetKeysFile() {
        // Uses a per-tenant reset file so one tenant's reset leaves others alone; single-tenant
        // mode uses the fixed file.
        return multiTenantService.isEnabled() ? accessHome.getBootstrapResetRootKeysFileForTenant(multiTenantService.getTenantId()) : resetKeysFile;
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
        // Self-signed: issuer and subject share one CN built from a fixed prefix and the server
        // id, and the new private key signs its own public key. The largest long value is passed
        // as the expiry.
        String defaultCn = "JFrog Token Issuer " + accessNodeIdProvider.getAccessServerId().getFormattedName();
        return SignedCertificateBuilder.builder()
                .iss(defaultCn).issPrivateKey(keyPair.getPrivate())
                .sub(defaultCn).subPublicKey(keyPair.getPublic())
                .serialNumber(CertificateHelper.randomSerialNumber())
                .expireIn(Long.MAX_VALUE)
                .buildX509Certificate();
    }

    /**
     * @param certAndKey Cert and key to verify.
     */
    @Override
    protected void verifyCertificateSpec(CertAndKey certAndKey) throws CertificateNotYetValidException, CertificateExpiredException {

        // Pairs the certificate's public key with the stored private key, so a mismatched pair
        // from any source is rejected.
        KeyPair keyPair = new KeyPair(certAndKey.getCert().getPublicKey(), certAndKey.getPrivateKey());
        EncryptionWrapperFactory.ensureMatchingPrivatePublicKeys(keyPair);

        X509Certificate x509Cert = (X509Certificate)certAndKey.getCert();

        // The certificate must still be valid 7 days from now
        Date sevenDaysInTheFuture = DateTime.now().plusDays(7).toDate();
        // Example: a certificate ending in five days fails with CertificateExpiredException, even
        // though it is valid today.
        x509Cert.checkValidity(sevenDaysInTheFuture);
    }

    @Override
    protected SyncChangeType getSyncChangeType() {
        return AccessSyncChangeType.tokenRootKeyAndCertChange;
    }

    /**
     * Reads, parses and verifies on every call; nothing is cached or set for the impersonated
     * tenant, and any failure surfaces as IllegalStateException.
     */
    private CertAndKey getValidatedImpersonatedTenantCertificateAndPrivateKey(String impersonatedTenantId) {
        try {
            log.debug("Getting {} certificate for impersonated tenant {}.", getCertType(), impersonatedTenantId);
            CertAndKey ck = readCertAndKeyFromSystemTenant(impersonatedTenantId);

            verifyCertAndKey(ck);

            log.debug("Verified {} certificate for impersonated tenant {}. Certificate source: {}",
                     getCertType(), impersonatedTenantId, ck.getSource());
            return ck;
        } catch (Exception e) {
            throw new IllegalStateException("Failed initializing certificate for impersonated tenant.", e);
        }
    }

    /**
     * Each call fetches and verifies the pair again, so getting both the key and the certificate
     * costs two registry reads.
     */
    public PrivateKey getImpersonatedTenantPrivateKey(String impersonatedTenantId) {
        return getValidatedImpersonatedTenantCertificateAndPrivateKey(impersonatedTenantId).getPrivateKey();
    }

    public Certificate getImpersonatedTenantCertificate(String impersonatedTenantId) {
        return getValidatedImpersonatedTenantCertificateAndPrivateKey(impersonatedTenantId).getCert();
    }

    private CertAndKey readCertAndKeyFromSystemTenant(String impersonatedTenantId) {
        log.debug("Trying to read cert and key for impersonated tenant: {} from tenant registry", impersonatedTenantId);
        if (saasRegistryService == null) {
            throw new SaasRegistryException("SaasRegistryService is not initialized when trying to read cert and key from system tenant");
        }

        Map<String, String> impersonatedTenantCertificates = saasRegistryService.getImpersonatedTenantKeysFromSystemTenant(impersonatedTenantId);
        // The system tenant's map uses its own keys rather than the access.keys.* ones, and holds
        // Base64-wrapped PEM text.
        String privateKeyBase64 = impersonatedTenantCertificates.get("private.key");
        String certBase64 = impersonatedTenantCertificates.get("system.crt");
        if (privateKeyBase64 == null || certBase64 == null) {
            throw new IllegalStateException("Failed reading system tenant private key and cert from etcd.");
        }

        String privateKeyPEM = getDecodedString(privateKeyBase64);
        String certString = getDecodedString(certBase64);

        // Parsed through the base readCertAndKey, so the result is tagged with the ETCD source.
        return readCertAndKey(privateKeyPEM, certString);
    }

    @Nonnull
    private static String getDecodedString(String certBase64) {
        try {
            // Bytes are turned into text with the platform default charset; invalid Base64 is
            // rethrown with a generic message.
            return new String(Base64.getDecoder().decode(certBase64));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Failed decoding base64 string.", e);
        }
    }
}
