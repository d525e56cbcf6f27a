/*
 * Builds a Vault connection that points at the configured URL but has no session manager, so it
 * adds no Vault token of its own. Because it holds no credentials, redact and unredact have
 * nothing to transform.
 */
package org.jalrenor.access.server.service.secrets.hashicorp;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.service.secrets.VaultConnection;
import org.jalrenor.client5.http.HttpBuilder;
import org.jalrenor.security.crypto.EncryptionWrapper;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.vault.client.VaultEndpoint;
import org.springframework.vault.core.VaultTemplate;

/**
 * Hashicorp Vault agent authentication model. Assumes the agent handles the authentication and connection.
 */
@Value
@Builder
public class HashicorpVaultAgentAuthModel implements HashicorpVaultAuthModel {

    @Override
    public VaultConnection createConnection(
            @Nullable HttpBuilder httpBuilder,
            HashicorpVaultConfigurationModel vaultConfiguration,
            TaskScheduler taskScheduler
    ) {
        // A default HttpBuilder is created when the caller passes null.
        if (httpBuilder == null) {
            httpBuilder = new HttpBuilder();
        }
        // The template gets only the endpoint and the request factory. The configuration's mount
        // map is passed to the connection beside it.
        return new HashicorpVaultConnection(
                new VaultTemplate(
                        VaultEndpoint.from(vaultConfiguration.getUrl()),
                        new HttpComponentsClientHttpRequestFactory(httpBuilder.build())
                ),
                vaultConfiguration.getMountsAsMap()
        );
    }

    @Override
    public HashicorpVaultAgentAuthModel redact(EncryptionWrapper masterEncryptionWrapper) {
        // There are no secret fields to encrypt, so the same instance is returned.
        return this;
    }

    @Override
    public HashicorpVaultAuthModel unredact(EncryptionWrapper masterEncryptionWrapper) {
        // This mirrors redact and returns the same instance.
        return this;
    }
}
