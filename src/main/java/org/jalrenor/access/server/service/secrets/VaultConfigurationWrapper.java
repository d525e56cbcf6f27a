package org.jalrenor.access.server.service.secrets;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import org.jalrenor.access.server.service.secrets.hashicorp.HashicorpVaultConfigurationModel;
import org.jalrenor.security.crypto.EncryptionWrapper;

/**
 * A vault configuration under its vault key, the authority of the secret URIs that read from it.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class VaultConfigurationWrapper {
    String key;
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXTERNAL_PROPERTY, property = "type")
    @JsonSubTypes(@JsonSubTypes.Type(value = HashicorpVaultConfigurationModel.class, name = "HashicorpVault"))
    VaultConfigurationModel config;

    /**
     * A copy whose secrets are encrypted with the given wrapper.
     */
    public VaultConfigurationWrapper redact(EncryptionWrapper encryptionWrapper) {
        return toBuilder().config(config.redact(encryptionWrapper)).build();
    }

    /**
     * A copy whose secrets are decrypted with the given wrapper.
     */
    public VaultConfigurationWrapper unredact(EncryptionWrapper encryptionWrapper) {
        return toBuilder().config(config.unredact(encryptionWrapper)).build();
    }
}
