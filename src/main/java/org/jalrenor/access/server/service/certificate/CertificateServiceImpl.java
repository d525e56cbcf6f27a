/*
 * Serves the token-issuer and TLS root certificates and keys through two file handlers, and passes
 * trusted and hybrid issuer lookups to a TrustedTokenIssuerKeys instance it builds itself. Most
 * getters call initializeCertificate on the relevant handler before reading it; the
 * impersonated-tenant and hybrid lookups do not. As a Backupable, exportContent packs both key and
 * certificate pairs into one Base64 string with AccessCertificateUtil, and importContent splits it
 * back on the same markers. In SaaS mode only the first pair is imported into the hybrid handler,
 * and the trusted-key cache is then invalidated.
 */
package org.jalrenor.access.server.service.certificate;

import com.fasterxml.jackson.core.type.TypeReference;

import jakarta.annotation.Nonnull;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.model.mapping.event.InvalidateHybridKeyCache;
import org.jalrenor.access.server.service.CertificateService;
import org.jalrenor.access.server.service.backup.Backupable;
import org.jalrenor.access.server.service.certificate.handler.HybridRootCertificateFileHandler;
import org.jalrenor.access.server.service.certificate.handler.RootCertificateFileHandlerBase;
import org.jalrenor.access.server.service.certificate.handler.TLSRootCertificateFileHandler;
import org.jalrenor.access.server.service.certificate.handler.TokenRootCertificateFileHandler;
import org.jalrenor.access.server.service.certificate.trusted.TrustedTokenIssuerKeys;
import org.jalrenor.access.server.service.db.HybridCertificateStorageService;
import org.jalrenor.access.server.service.db.TrustedCertificateStorageService;
import org.jalrenor.security.ssl.CertificateGenerationException;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * A default implementation of the {@link CertificateService} interface.
 */
@Service
@DependsOn("accessStartupService")
@Slf4j
public class CertificateServiceImpl implements CertificateService, Backupable<String> {

    /**
     * Key under which this service's content appears in a backup, returned by backupKey.
     */
    private static final String BACKUP_KEY = "encryption";
    /**
     * Public keys passed to createAndSignTLSCertificate must be RSA keys in X.509 encoding,
     * Base64-encoded.
     */
    private static final String PUBLIC_KEY_ALGORITHM = "RSA";

    @Nonnull
    private final TokenRootCertificateFileHandler tokenCertHandler;

    @Nonnull
    private final TLSRootCertificateFileHandler tlsCertHandler;

    @Nonnull
    private final HybridRootCertificateFileHandler hybridCertHandler;

    @Nonnull
    private final TrustedTokenIssuerKeys trustedTokenIssuerKeys;

    public CertificateServiceImpl(
            @Nonnull TokenRootCertificateFileHandler tokenCertHandler,
            @Nonnull TLSRootCertificateFileHandler tlsCertHandler,
            @Nonnull ApplicationEventPublisher eventPublisher,
            @Nonnull HybridRootCertificateFileHandler hybridCertHandler,
            @Nonnull TrustedCertificateStorageService trustedCertificateStorageService,
            @Nonnull HybridCertificateStorageService hybridCertificateStorageService,
            @Nonnull MultiTenantService multiTenantService) {
        this.tokenCertHandler = tokenCertHandler;
        this.tlsCertHandler = tlsCertHandler;
        this.hybridCertHandler = hybridCertHandler;
        // The trusted keys receive this::getTokenIssuerCertificate rather than a fixed
        // certificate, so each lookup goes through the token handler's initialization first.
        this.trustedTokenIssuerKeys = new TrustedTokenIssuerKeys(
                eventPublisher,
                trustedCertificateStorageService,
                hybridCertificateStorageService,
                this::getTokenIssuerCertificate,
                multiTenantService
        );
    }

    @Override
    @Nonnull
    public Certificate getTokenIssuerCertificate() {
        // Every token and TLS getter in this class runs initializeCertificate on its handler
        // before reading certificate or key.
        tokenCertHandler.initializeCertificate();
        return tokenCertHandler.getCertificate();
    }

    @Override
    @Nonnull
    public Certificate getCACertificate() {
        tlsCertHandler.initializeCertificate();
        return tlsCertHandler.getCertificate();
    }

    @Override
    @Nonnull
    public PrivateKey getTokenIssuerPrivateKey() {
        tokenCertHandler.initializeCertificate();
        return tokenCertHandler.getPrivateKey();
    }

    @Override
    @Nonnull
    public PrivateKey getCAPrivateKey() {
        tlsCertHandler.initializeCertificate();
        return tlsCertHandler.getPrivateKey();
    }

    @Override
    @Nonnull
    public Certificate getSystemTenantTokenIssuerCertificate(String impersonatingTenantId) {
        // Unlike the other getters, the impersonated-tenant variants call the handler directly
        // without initializeCertificate.
        return tokenCertHandler.getImpersonatedTenantCertificate(impersonatingTenantId);
    }

    @Override
    @Nonnull
    public PrivateKey getSystemTenantTokenIssuerPrivateKey(String impersonatingTenantId) {
        return tokenCertHandler.getImpersonatedTenantPrivateKey(impersonatingTenantId);
    }

    @Override
    @Nonnull
    public Certificate createAndSignTLSCertificate(@Nonnull String subjectIpOrDns, @Nonnull String base64EncodedPublicKey, @Nonnull List<String> subjectAlternativeNames)
            throws CertificateGenerationException {
        // The TLS handler is initialized before the key is parsed. A malformed key surfaces as
        // IllegalArgumentException from toX509PublicKey, not as CertificateGenerationException.
        tlsCertHandler.initializeCertificate();
        PublicKey publicKey = toX509PublicKey(base64EncodedPublicKey);
        return tlsCertHandler.createAndSignTLSCertificate(subjectIpOrDns, publicKey, subjectAlternativeNames);
    }

    @Override
    public void setReloadTrustedKeysOnNextRun() {
        trustedTokenIssuerKeys.setReloadTrustedKeysOnNextRun();
    }

    public boolean deleteTrustedByFileName(@Nonnull String fileName) {
        return trustedTokenIssuerKeys.deleteTrustedByFileName(fileName);
    }

    /**
     * Runs whenever an InvalidateHybridKeyCache event is published and clears the trusted-key
     * cache.
     */
    @EventListener(InvalidateHybridKeyCache.class)
    public void handleInvalidateCache() {
        trustedTokenIssuerKeys.handleInvalidateCache();
    }

    @Nonnull
    public List<String> getTrustedTokenIssuerCertFileNames() {
        return trustedTokenIssuerKeys.getTrustedFileNames();
    }

    @Nonnull
    public List<PublicKey> getTrustedTokenIssuerPublicKeys() {
        // Both handlers are initialized before the trusted list is read, since that list is built
        // with the token issuer certificate supplier.
        initCertificates();
        return trustedTokenIssuerKeys.getTrustedPublicKeys();
    }

    @Override
    @Nonnull
    public List<Certificate> getTrustedCertificates() {
        initCertificates();
        return trustedTokenIssuerKeys.getTrustedCertificates();
    }

    @Override
    @Nonnull
    public Optional<Certificate> getHybridTokenIssuerCertificate() {
        // No handler initialization happens here; the lookup goes straight to the trusted keys.
        return trustedTokenIssuerKeys.getHybridIssuerCertificate();
    }

    @Override
    @Nonnull
    public String backupKey() {
        return BACKUP_KEY;
    }

    @Override
    @Nonnull
    public String exportContent() {
        // The order is token key, token certificate, TLS key, TLS certificate, and importContent
        // relies on it: the token pair comes before "$access-segs$" and the TLS pair after it.
        initCertificates();
        return AccessCertificateUtil.concatSegments(tokenCertHandler.getPrivateKeyPEMString(), tokenCertHandler.getCertPEMString(),
                tlsCertHandler.getPrivateKeyPEMString(), tlsCertHandler.getCertPEMString());
    }

    @Override
    public void importContent(@Nonnull String content, boolean saas) {
        // Worked example: a decoded value of "K1$access$C1$access-segs$K2$access$C2" gives
        // rootContent "K1$access$C1" and caContent "K2$access$C2". Without "$access-segs$",
        // substringBefore returns the whole string and substringAfter returns "", so a single-pair
        // backup imports only the token root.
        String decoded = new String(Base64.getDecoder().decode(content));
        String rootContent = StringUtils.substringBefore(decoded, "$access-segs$");
        // In SaaS mode the CA part is ignored and the root pair goes to the hybrid handler. The
        // cache is invalidated afterwards so hybrid issuer lookups reflect the imported
        // certificate.
        if (saas) {
            hybridCertHandler.importRoot(rootContent);
            trustedTokenIssuerKeys.handleInvalidateCache();
            return;
        }
        importRoot(rootContent, tokenCertHandler);
        String caContent = StringUtils.substringAfter(decoded, "$access-segs$");
        if (StringUtils.isNotBlank(caContent)) {
            importRoot(caContent, tlsCertHandler);
        }
    }

    @Nonnull
    @Override
    public TypeReference<String> type() {
        // The anonymous subclass keeps the generic String type at runtime for Jackson
        // deserialization of the backup value.
        return new TypeReference<>() {
        };
    }

    private void importRoot(@Nonnull String rootContent, @Nonnull RootCertificateFileHandlerBase certFileHandler) {
        // The pair is split at the first "$access$". Content without the marker yields the whole
        // string as the key and an empty certificate.
        String privateKeyPEM = StringUtils.substringBefore(rootContent, "$access$");
        String certPEM = StringUtils.substringAfter(rootContent, "$access$");
        certFileHandler.importCertificate(privateKeyPEM, certPEM);
    }

    @Nonnull
    private PublicKey toX509PublicKey(@Nonnull String base64EncodedPubKey) {
        try {
            // Any failure along the way, including invalid Base64, a non-RSA key or bad X.509
            // encoding, is rethrown as IllegalArgumentException with the cause attached.
            byte[] key = Base64.getDecoder().decode(base64EncodedPubKey.getBytes());
            KeyFactory generator = KeyFactory.getInstance(PUBLIC_KEY_ALGORITHM);
            EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(key);
            return generator.generatePublic(publicKeySpec);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Failed parsing public key", ex);
        }
    }

    /**
     * Initializes both handlers, since export and trusted lookups read from the token and TLS
     * handlers alike.
     */
    private void initCertificates() {
        tokenCertHandler.initializeCertificate();
        tlsCertHandler.initializeCertificate();
    }
}
