/*
 * Defines the contract shared by Vault authentication variants. Each variant turns a configuration
 * into a VaultConnection and returns encrypted or decrypted copies of its credentials. Jackson
 * chooses the implementation from a type name that sits in a sibling property called type on the
 * enclosing object.
 */
package org.jalrenor.access.server.service.secrets.hashicorp;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import jakarta.annotation.Nullable;

import org.jalrenor.access.server.service.secrets.VaultConnection;
import org.jalrenor.client5.http.HttpBuilder;
import org.jalrenor.security.crypto.EncryptionWrapper;
import org.springframework.scheduling.TaskScheduler;

/**
 * Hashicorp Vault authentication model.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXTERNAL_PROPERTY, property = "type")
@JsonSubTypes({
        // These names map the external type value to a class. A variant missing from this list
        // cannot be deserialized.
        @JsonSubTypes.Type(value = HashicorpVaultCertificateAuthModel.class, name = "Certificate"),
        @JsonSubTypes.Type(value = HashicorpVaultAgentAuthModel.class, name = "Agent"),
        @JsonSubTypes.Type(value = HashicorpVaultAppRoleAuthModel.class, name = "AppRole")
})
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public interface HashicorpVaultAuthModel {

    // Each implementation here creates a default HttpBuilder when httpBuilder is null.
    VaultConnection createConnection(
            @Nullable HttpBuilder httpBuilder,
            HashicorpVaultConfigurationModel vaultConfiguration,
            TaskScheduler taskScheduler
    );

    HashicorpVaultAuthModel redact(EncryptionWrapper masterEncryptionWrapper);

    HashicorpVaultAuthModel unredact(EncryptionWrapper masterEncryptionWrapper);

}
