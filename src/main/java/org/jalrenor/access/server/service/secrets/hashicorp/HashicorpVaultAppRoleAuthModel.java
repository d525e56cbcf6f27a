/*
 * Turns an AppRole role ID and secret ID into an authenticated Vault connection. createConnection
 * builds one request factory, which is shared by the login RestTemplate and the VaultTemplate. A
 * LifecycleAwareSessionManager logs in with both IDs and uses the task scheduler for token
 * lifecycle work. redact and unredact return copies with both IDs passed through the master
 * encryption wrapper.
 */
package org.jalrenor.access.server.service.secrets.hashicorp;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.ToString;
import lombok.Value;

import org.jalrenor.access.server.service.secrets.VaultConnection;
import org.jalrenor.client5.http.HttpBuilder;
import org.jalrenor.security.crypto.EncryptionWrapper;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.vault.authentication.AppRoleAuthentication;
import org.springframework.vault.authentication.AppRoleAuthenticationOptions;
import org.springframework.vault.authentication.LifecycleAwareSessionManager;
import org.springframework.vault.client.RestTemplateBuilder;
import org.springframework.vault.client.SimpleVaultEndpointProvider;
import org.springframework.vault.client.VaultEndpoint;
import org.springframework.vault.core.VaultTemplate;
import org.springframework.web.client.RestTemplate;

@Value
@Builder(toBuilder = true)
public class HashicorpVaultAppRoleAuthModel implements HashicorpVaultAuthModel {
    /**
     * Both IDs are left out of the generated toString output.
     */
    @ToString.Exclude
    String roleId;
    @ToString.Exclude
    String secretId;

    @Override
    public VaultConnection createConnection(
            @Nullable HttpBuilder httpBuilder,
            HashicorpVaultConfigurationModel vaultConfiguration,
            TaskScheduler taskScheduler
    ) {
        // The endpoint is parsed once and reused for login and for secret calls, so both reach the
        // same address.
        VaultEndpoint vaultEndpoint = VaultEndpoint.from(vaultConfiguration.getUrl());
        if (httpBuilder == null) {
            httpBuilder = new HttpBuilder();
        }
        // A single request factory serves login requests and template requests, so settings from
        // the HttpBuilder apply to both.
        HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory(httpBuilder.build());
        RestTemplate restTemplate = RestTemplateBuilder.builder()
                .endpointProvider(SimpleVaultEndpointProvider.of(vaultEndpoint))
                .requestFactory(httpRequestFactory)
                .build();
        // Both IDs are given as fixed values and sent as they stand. On a redacted model, call
        // unredact before createConnection.
        AppRoleAuthentication clientAuthentication = new AppRoleAuthentication(AppRoleAuthenticationOptions.builder()
                .secretId(AppRoleAuthenticationOptions.SecretId.provided(secretId))
                .roleId(AppRoleAuthenticationOptions.RoleId.provided(roleId))
                .build(), restTemplate);
        // The session manager gets a token on first use and uses taskScheduler to schedule its
        // renewal.
        return new HashicorpVaultConnection(
                new VaultTemplate(vaultEndpoint, httpRequestFactory, new LifecycleAwareSessionManager(clientAuthentication, taskScheduler, restTemplate)),
                vaultConfiguration.getMountsAsMap()
        );
    }

    @Override
    public HashicorpVaultAppRoleAuthModel redact(EncryptionWrapper masterEncryptionWrapper) {
        // Returns a copy with both IDs run through encryptIfNeeded, and this instance stays
        // unchanged.
        return this.toBuilder()
                .roleId(masterEncryptionWrapper.encryptIfNeeded(roleId))
                .secretId(masterEncryptionWrapper.encryptIfNeeded(secretId))
                .build();
    }

    @Override
    public HashicorpVaultAuthModel unredact(EncryptionWrapper masterEncryptionWrapper) {
        // Reverses redact, taking the plain value from each decryption result.
        return this.toBuilder()
                .roleId(masterEncryptionWrapper.decryptIfNeeded(roleId).getDecryptedData())
                .secretId(masterEncryptionWrapper.decryptIfNeeded(secretId).getDecryptedData())
                .build();
    }
}
