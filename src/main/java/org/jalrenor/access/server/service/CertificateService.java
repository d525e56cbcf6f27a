package org.jalrenor.access.server.service;

import jakarta.annotation.Nonnull;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Optional;

import org.jalrenor.security.ssl.CertificateGenerationException;

/**
 * The server's token-issuer and CA keys and certificates, and the certificates it trusts.
 */
public interface CertificateService {

    @Nonnull
    Certificate getTokenIssuerCertificate();

    @Nonnull
    Certificate getCACertificate();

    @Nonnull
    PrivateKey getTokenIssuerPrivateKey();

    @Nonnull
    PrivateKey getCAPrivateKey();

    @Nonnull
    Certificate getSystemTenantTokenIssuerCertificate(String impersonatingTenantId);

    @Nonnull
    PrivateKey getSystemTenantTokenIssuerPrivateKey(String impersonatingTenantId);

    /**
     * Signs, with the CA key, a TLS certificate for the given subject and Base64 X.509 encoded public key.
     */
    @Nonnull
    Certificate createAndSignTLSCertificate(@Nonnull String subjectIpOrDns, @Nonnull String base64EncodedPublicKey,
            @Nonnull List<String> subjectAlternativeNames) throws CertificateGenerationException;

    /**
     * The trusted certificates are read again from storage on their next use.
     */
    void setReloadTrustedKeysOnNextRun();

    @Nonnull
    List<Certificate> getTrustedCertificates();

    @Nonnull
    Optional<Certificate> getHybridTokenIssuerCertificate();
}
