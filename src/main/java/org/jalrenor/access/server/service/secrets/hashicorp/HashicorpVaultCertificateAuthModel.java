/*
 * Uses a PEM client certificate and private key for TLS client-certificate login to Vault.
 * createConnection loads both into an in-memory JKS key store and hands that store to the
 * HttpBuilder as client key material. It then builds one request factory, shared by the login
 * RestTemplate and the VaultTemplate. A SimpleSessionManager performs the certificate login. Key
 * store and PEM failures are rethrown unchecked. redact and unredact return copies with both PEM
 * strings encrypted or decrypted through the master wrapper.
 */
package org.jalrenor.access.server.service.secrets.hashicorp;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import lombok.Builder;
import lombok.ToString;
import lombok.Value;

import org.jalrenor.access.server.service.secrets.VaultConnection;
import org.jalrenor.client5.http.HttpBuilder;
import org.jalrenor.client5.util.KeyStoreProviderException;
import org.jalrenor.client5.util.KeyStoreProviderFactory;
import org.jalrenor.security.crypto.EncryptionWrapper;
import org.jalrenor.security.file.PemHelper;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.vault.authentication.ClientCertificateAuthentication;
import org.springframework.vault.authentication.SimpleSessionManager;
import org.springframework.vault.client.RestTemplateBuilder;
import org.springframework.vault.client.SimpleVaultEndpointProvider;
import org.springframework.vault.client.VaultEndpoint;
import org.springframework.vault.core.VaultTemplate;

@Value
@Builder(toBuilder = true)
public class HashicorpVaultCertificateAuthModel implements HashicorpVaultAuthModel {

    /**
     * The password protects the in-memory store. It must match the one given to the key store
     * provider.
     */
    private static final String KEYSTORE_PASSWORD = "password";
    /**
     * The same alias is used when the entry is stored and when clientCertAlias selects it.
     */
    private static final String KEYSTORE_ALIAS = "alias";
    /**
     * Both PEM values are left out of the generated toString output.
     */
    @ToString.Exclude
    String clientCertificate;
    @ToString.Exclude
    String clientPrivateKey;

    @Override
    public VaultConnection createConnection(
            @Nullable HttpBuilder httpBuilder,
            HashicorpVaultConfigurationModel vaultConfiguration,
            TaskScheduler taskScheduler
    ) {
        try {
            if (httpBuilder == null) {
                httpBuilder = new HttpBuilder();
            }
            // Loading with a null stream initialises a new empty store instead of reading one.
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(null, KEYSTORE_PASSWORD.toCharArray());
            // The private key and a chain of one certificate go under the single alias. Malformed
            // PEM input fails here or in PemHelper.
            keyStore.setKeyEntry(KEYSTORE_ALIAS,
                    PemHelper.readPrivateKey(clientPrivateKey), KEYSTORE_PASSWORD.toCharArray(),
                    new Certificate[]{PemHelper.readCertificate(clientCertificate)});
            // The alias selects which key store entry the HTTP client presents as its client
            // certificate.
            httpBuilder.clientCertAlias(KEYSTORE_ALIAS)
                    .clientCertKeyStoreProvider(KeyStoreProviderFactory.getProvider(keyStore, KEYSTORE_PASSWORD));
            // The factory is built after the client certificate is configured, so login and later
            // requests both present it.
            HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory(httpBuilder.build());
            VaultEndpoint vaultEndpoint = VaultEndpoint.from(vaultConfiguration.getUrl());
            // Vault's certificate login runs through this RestTemplate, with the identity carried
            // by the TLS handshake.
            ClientCertificateAuthentication clientCertificateAuthentication = new ClientCertificateAuthentication(
                    RestTemplateBuilder.builder()
                            .requestFactory(httpRequestFactory)
                            .endpointProvider(SimpleVaultEndpointProvider.of(vaultEndpoint))
                            .build()
            );
            // SimpleSessionManager logs in once and caches the token. Unlike the AppRole model, it
            // does no scheduled renewal.
            return new HashicorpVaultConnection(
                    new VaultTemplate(vaultEndpoint, httpRequestFactory, new SimpleSessionManager(clientCertificateAuthentication)),
                    vaultConfiguration.getMountsAsMap()
            );
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException |
                 KeyStoreProviderException e) {
            // Every checked failure listed above becomes a RuntimeException, with the original
            // exception as its cause.
            throw new RuntimeException(e);
        }
    }

    @Override
    public HashicorpVaultCertificateAuthModel redact(EncryptionWrapper masterEncryptionWrapper) {
        // Returns a copy with both PEM strings run through encryptIfNeeded, leaving this instance
        // unchanged.
        return this.toBuilder()
                .clientPrivateKey(masterEncryptionWrapper.encryptIfNeeded(clientPrivateKey))
                .clientCertificate(masterEncryptionWrapper.encryptIfNeeded(clientCertificate))
                .build();
    }

    @Override
    public HashicorpVaultAuthModel unredact(EncryptionWrapper masterEncryptionWrapper) {
        // Call this before createConnection on a redacted model, because the PEM parser needs the
        // decrypted text.
        return this.toBuilder()
                .clientPrivateKey(masterEncryptionWrapper.decryptIfNeeded(clientPrivateKey).getDecryptedData())
                .clientCertificate(masterEncryptionWrapper.decryptIfNeeded(clientCertificate).getDecryptedData())
                .build();
    }
}
