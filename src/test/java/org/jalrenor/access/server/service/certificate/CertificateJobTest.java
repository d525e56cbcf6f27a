/*
 * Exercises the shared server's certificate service. It covers the token-issuer key pair and the
 * CA, signing TLS certificates for nodes, loading trusted certificates from a folder and the
 * database, exporting and importing the key backup, reloading on a sync change, and the checks
 * that refuse bad key pairs. Tests that replace the token-issuer key take an export first and
 * import it back in a finally block, so later tests see the original pair. rsa() and certificate()
 * build fresh key pairs and self-signed certificates with chosen validity, key usage, SAN and CA
 * flag. assertRefused() feeds each of these to an import and expects one specific check to fail.
 */
package org.jalrenor.access.server.service.certificate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.AccessSharedDataImpl;
import org.jalrenor.access.server.config.SharedDataService;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.CertificateContainer;
import org.jalrenor.access.server.model.CertificateContainerImpl;
import org.jalrenor.access.server.service.CertificateService;
import org.jalrenor.access.server.service.certificate.handler.TLSRootCertificateFileHandler;
import org.jalrenor.access.server.service.certificate.handler.TokenRootCertificateFileHandler;
import org.jalrenor.access.server.service.certificate.trusted.TrustedCertificateLoader;
import org.jalrenor.access.server.service.communication.sync.AccessSyncChangeType;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.access.server.service.db.TrustedCertificateStorageService;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.jalrenor.app.server.service.communication.sync.SyncApplier;
import org.jalrenor.security.file.PemHelper;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The token-issuer and CA key pairs of the program: created on the first start, reloaded, signing node certificates,
 * trusted issuers, backup and HA reload, and the checks a key pair must pass.
 */
class CertificateJobTest {

    /**
     * Static, so every test uses the one shared running server.
     */
    private static final ConfigurableApplicationContext context = AccessTestServer.context();
    private final CertificateServiceImpl certificates = context.getBean(CertificateServiceImpl.class);
    private final AccessHome home = AccessTestServer.home();

    @Test
    void tokenIssuerKeyIsCreatedOnFirstStartAndReloadedOnTheNext() throws Exception {
        X509Certificate issuer = (X509Certificate) certificates.getTokenIssuerCertificate();
        assertThat(issuer.getSubjectX500Principal().getName()).startsWith("CN=JFrog Token Issuer ");
        // The issuer certificate is persisted in the home's root certificate file, next to the
        // private key file.
        assertThat(PemHelper.readCertificate(home.getAccessRootCertFile())).isEqualTo(issuer);
        assertThat(home.getAccessPrivateKeyFile()).exists();

        // the next start: a new handler on the same home and database takes the stored pair instead of generating one
        TokenRootCertificateFileHandler nextStart = new TokenRootCertificateFileHandler(home,
                context.getBean(SharedDataService.class), context.getBean(AccessNodeIdProvider.class), context,
                context.getBean(MultiTenantService.class), context.getBean(SystemConfiguration.class), null);
        // Reads the stored pair, so the certificate and private key must equal those the running
        // service already holds.
        nextStart.initializeCertificate();
        assertThat(nextStart.getCertificate()).isEqualTo(issuer);
        assertThat(nextStart.getPrivateKey()).isEqualTo(certificates.getTokenIssuerPrivateKey());
    }

    @Test
    void caSignsANodeCertificateForItsPublicKey() throws Exception {
        X509Certificate ca = (X509Certificate) certificates.getCACertificate();
        // getBasicConstraints() returns -1 for a non-CA certificate and a path length of 0 or more
        // for a CA.
        assertThat(ca.getBasicConstraints()).isGreaterThanOrEqualTo(0);
        KeyPair node = rsa(2048);

        // The node's public key goes in as base64 of its X.509 SubjectPublicKeyInfo encoding,
        // which is what getEncoded() returns for an RSA public key.
        X509Certificate tls = (X509Certificate) certificates.createAndSignTLSCertificate("10.0.0.7",
                Base64.getEncoder().encodeToString(node.getPublic().getEncoded()), List.of("node7.example.com"));
        tls.verify(ca.getPublicKey());
        assertThat(tls.getPublicKey()).isEqualTo(node.getPublic());
        assertThat(tls.getIssuerX500Principal()).isEqualTo(ca.getSubjectX500Principal());
        // Each entry from getSubjectAlternativeNames() is a [type, value] list, so get(1) is the
        // value. Both the IP address and the DNS name must be present.
        assertThat(tls.getSubjectAlternativeNames()).extracting(san -> (Object) san.get(1)).contains("10.0.0.7", "node7.example.com");
        // The signed certificate must span exactly 397 days from notBefore to notAfter.
        assertThat(Duration.ofMillis(tls.getNotAfter().getTime() - tls.getNotBefore().getTime()).toDays()).isEqualTo(397);
        // A key string that is not base64 is refused with IllegalArgumentException.
        assertThatThrownBy(() -> certificates.createAndSignTLSCertificate("10.0.0.7", "not-a-key", List.of()))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void trustedCertificatesAreTakenFromTheTrustedKeysFolder() throws Exception {
        KeyPair partnerKey = rsa(2048);
        // A self-signed certificate valid for 30 days, with no key usage, SAN or CA extension.
        X509Certificate partner = certificate(partnerKey, "CN=Partner Issuer", 30, null, null, false);
        File folder = home.getTrustedKeysFolder();
        File partnerFile = new File(folder, "partner.crt");
        File halfWritten = new File(folder, "half.crt");
        Files.writeString(partnerFile.toPath(), PemHelper.certificateAsPemString(partner));
        // A truncated PEM that cannot be parsed.
        Files.writeString(halfWritten.toPath(), "-----BEGIN CERTIFICATE-----\nMIIB");

        // After loading, the parsed file is gone from the folder and the unparsable one stays, as
        // the next two assertions check.
        context.getBean(TrustedCertificateLoader.class).updateTrusted();

        assertThat(partnerFile).doesNotExist();
        assertThat(halfWritten).exists();
        // The service's own token issuer is also among the trusted certificates.
        assertThat(certificates.getTrustedCertificates()).contains(partner, certificates.getTokenIssuerCertificate());
        assertThat(certificates.getTrustedTokenIssuerPublicKeys()).contains(partnerKey.getPublic());
        // Returns true when a certificate with that file name was found and removed.
        assertThat(certificates.deleteTrustedByFileName("partner.crt")).isTrue();
        assertThat(certificates.getTrustedCertificates()).doesNotContain(partner);
        // The loader leaves the broken file behind, so the test removes it itself.
        Files.delete(halfWritten.toPath());
    }

    @Test
    void deletingATrustedCertificateKeepsTheStoredOnesThatDoNotParse() throws Exception {
        TrustedCertificateStorageService stored = context.getBean(TrustedCertificateStorageService.class);
        // Adds a container whose certificate text will not parse to the current stored list, then
        // replaces the whole stored set with it.
        List<CertificateContainer> withBroken = new ArrayList<>(stored.getCertificates());
        withBroken.add(CertificateContainerImpl.builder().certificateName("broken.crt").certificate("not a certificate").build());
        stored.replaceCertificates(withBroken);
        X509Certificate partner = certificate(rsa(2048), "CN=Second Partner Issuer", 30, null, null, false);
        Files.writeString(new File(home.getTrustedKeysFolder(), "partner2.crt").toPath(), PemHelper.certificateAsPemString(partner));
        context.getBean(TrustedCertificateLoader.class).updateTrusted();
        assertThat(certificates.getTrustedCertificates()).contains(partner);

        // Deleting partner2.crt must remove only that entry and keep the unparsable one in
        // storage.
        assertThat(certificates.deleteTrustedByFileName("partner2.crt")).isTrue();
        assertThat(stored.getCertificates()).extracting(CertificateContainer::getCertificateName)
                .contains("broken.crt").doesNotContain("partner2.crt");
        // Removes the broken entry so later tests do not meet it.
        assertThat(certificates.deleteTrustedByFileName("broken.crt")).isTrue();
    }

    @Test
    void keyBackupIsExportedAndImported() throws Exception {
        // The export is base64 text; decoded, it holds the two marker strings and the CA
        // certificate's PEM.
        String backup = certificates.exportContent();
        assertThat(new String(Base64.getDecoder().decode(backup), StandardCharsets.UTF_8))
                .contains("$access$", "$access-segs$", PemHelper.certificateAsPemString(certificates.getCACertificate()));
        KeyPair imported = rsa(2048);
        X509Certificate importedCert = certificate(imported, "CN=Imported Issuer", 365, null, null, false);
        try {
            // concatKeyAndCert joins the private key PEM and the certificate PEM into the form
            // that importContent takes.
            certificates.importContent(AccessCertificateUtil.concatKeyAndCert(PemHelper.privateKeyAsPemString(imported.getPrivate()),
                    PemHelper.certificateAsPemString(importedCert)), false);
            assertThat(certificates.getTokenIssuerCertificate()).isEqualTo(importedCert);
            assertThat(PemHelper.readCertificate(home.getAccessRootCertFile())).isEqualTo(importedCert);
        } finally {
            // Restores the original keys even if the import or an assertion fails.
            certificates.importContent(backup, false);
        }
        // An export after the restore must equal the first export, so the round trip loses
        // nothing.
        assertThat(certificates.exportContent()).isEqualTo(backup);
    }

    @Test
    void anotherNodesNewKeyIsReloadedOnTheSyncChange() throws Exception {
        String backup = certificates.exportContent();
        KeyPair otherNodeKey = rsa(2048);
        X509Certificate otherNodeCert = certificate(otherNodeKey, "CN=Other Node Issuer", 365, null, null, false);
        // Picks the one sync applier registered for token root key and certificate changes.
        SyncApplier applier = context.getBeansOfType(SyncApplier.class).values().stream()
                .filter(a -> a.getType() == AccessSyncChangeType.tokenRootKeyAndCertChange).findFirst().orElseThrow();
        try {
            // Writes a new pair under "access.keys" in shared data, as another node would, without
            // importing it locally.
            context.getBean(SharedDataService.class).saveConfiguration(new AccessSharedDataImpl("access.keys",
                    AccessCertificateUtil.concatKeyAndCert(PemHelper.privateKeyAsPemString(otherNodeKey.getPrivate()),
                            PemHelper.certificateAsPemString(otherNodeCert)).getBytes(StandardCharsets.UTF_8)), false);
            // The applier is called with null and must then take the pair from shared data.
            applier.applyChange(null);
            assertThat(certificates.getTokenIssuerCertificate()).isEqualTo(otherNodeCert);
        } finally {
            certificates.importContent(backup, false);
        }
    }

    @Test
    void keyPairsFailingTheChecksAreRefused() throws Exception {
        Certificate current = certificates.getTokenIssuerCertificate();
        TokenRootCertificateFileHandler token = context.getBean(TokenRootCertificateFileHandler.class);
        KeyPair key = rsa(2048);
        // The certificate is made from key, but the private key offered comes from a different
        // pair.
        assertRefused(token, rsa(2048), certificate(key, "CN=Mismatch", 30, null, null, false), "does not match");
        // A validity of only 3 days is expected to fail the NotAfter check.
        assertRefused(token, key, certificate(key, "CN=Expiring", 3, null, null, false), "NotAfter");

        TLSRootCertificateFileHandler ca = context.getBean(TLSRootCertificateFileHandler.class);
        // Key usage bits combined with OR: digital signature plus certificate signing.
        int caUsage = KeyUsage.digitalSignature | KeyUsage.keyCertSign;
        // ca=false leaves out the basic constraints extension, so the CA check fails.
        assertRefused(ca, key, certificate(key, "CN=Not A CA", 30, caUsage, null, false), "CA basic constraint");
        assertRefused(ca, key, certificate(key, "CN=CA With SAN", 30, caUsage, "ca.example.com", true), "SAN should not be set");
        // The CA flag is set, but the usage lacks keyCertSign.
        assertRefused(ca, key, certificate(key, "CN=CA Cannot Sign", 30, KeyUsage.digitalSignature, null, true), "keyCertSign");
        KeyPair small = rsa(512);
        // A 512-bit key fails the minimum size check.
        assertRefused(ca, small, certificate(small, "CN=Small CA", 30, caUsage, null, true), "at least 1024-bit");
        // None of the refused imports may have replaced the token issuer.
        assertThat(certificates.getTokenIssuerCertificate()).isEqualTo(current);
    }

    private static void assertRefused(org.jalrenor.access.server.service.certificate.handler.RootCertificateFileHandlerBase handler,
                                      KeyPair key, X509Certificate cert, String reason) {
        // The handler wraps the failure in IllegalStateException, so the reason text is looked for
        // in the root cause's message.
        assertThatThrownBy(() -> handler.importCertificate(PemHelper.privateKeyAsPemString(key.getPrivate()),
                PemHelper.certificateAsPemString(cert)))
                .isInstanceOf(IllegalStateException.class)
                .satisfies(e -> assertThat(ExceptionUtils.getRootCause(e).getMessage()).contains(reason));
    }

    private static KeyPair rsa(int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits);
        return generator.generateKeyPair();
    }

    /** A self-signed certificate valid from yesterday for the given days; keyUsage (critical) and a DNS SAN when given. */
    private static X509Certificate certificate(KeyPair key, String name, int days, Integer keyUsage, String san, boolean ca)
            throws Exception {
        // now serves as both the serial number and the base of the validity window. notBefore is
        // one day (86,400,000 ms) back, so the certificate is already valid; with days=30,
        // notAfter is now + 2,592,000,000 ms, computed in long arithmetic.
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(name), BigInteger.valueOf(now),
                new Date(now - 86_400_000L), new Date(now + days * 86_400_000L), new X500Name(name), key.getPublic());
        if (ca) {
            // Basic constraints are marked critical with cA=true.
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        if (keyUsage != null) {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        }
        if (san != null) {
            // The SAN extension is non-critical and holds a single DNS name.
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, san)));
        }
        // Signed with the pair's own private key, so the certificate is self-signed.
        return new JcaX509CertificateConverter().getCertificate(builder.build(
                new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
    }
}
