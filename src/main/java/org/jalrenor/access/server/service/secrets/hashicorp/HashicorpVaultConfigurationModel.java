/*
 * Immutable Hashicorp Vault settings holding an auth model, server URI and mount list. Redact and
 * unredact build a copy through the Lombok builder, replacing only auth and keeping url and mounts
 * as they are. Connection creation is handed to the auth model along with this configuration.
 */
package org.jalrenor.access.server.service.secrets.hashicorp;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.service.secrets.VaultConfigurationModel;
import org.jalrenor.access.server.service.secrets.VaultConnection;
import org.jalrenor.client5.http.HttpBuilder;
import org.jalrenor.security.crypto.EncryptionWrapper;
import org.springframework.scheduling.TaskScheduler;

@Value
@Builder(toBuilder = true)
public class HashicorpVaultConfigurationModel implements VaultConfigurationModel {

    HashicorpVaultAuthModel auth;
    URI url;
    List<HashicorpVaultMountModel> mounts;

    @Override
    public HashicorpVaultConfigurationModel redact(EncryptionWrapper masterEncryptionWrapper) {
        // Only auth is transformed, so a null auth throws NullPointerException here.
        return toBuilder().auth(auth.redact(masterEncryptionWrapper)).build();
    }

    @Override
    public VaultConfigurationModel unredact(EncryptionWrapper masterEncryptionWrapper) {
        return toBuilder().auth(auth.unredact(masterEncryptionWrapper)).build();
    }

    @JsonIgnore
    @Override
    public String getSimpleName() {
        return "HashicorpVault";
    }

    @Nonnull
    Map<String, HashicorpSecretEngineEnum> getMountsAsMap() {
        // Keys each mount by its path; two mounts sharing a path make Collectors.toMap throw
        // IllegalStateException.
        return getMounts().stream()
            .collect(Collectors.toMap(
                HashicorpVaultMountModel::getPath,
                HashicorpVaultMountModel::getType));
    }

    @Override
    public VaultConnection createConnection(@Nullable HttpBuilder httpBuilder, TaskScheduler taskScheduler) {
        // Passes this model so the auth code can read url and mounts; httpBuilder may be null.
        return auth.createConnection(httpBuilder, this, taskScheduler);
    }
}
