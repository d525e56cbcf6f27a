package org.jalrenor.access.server.service.secrets.hashicorp;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A secret engine mounted in the vault: its mount path and engine type.
 */
@Value
@Builder
@Jacksonized
public class HashicorpVaultMountModel {
    String path;
    HashicorpSecretEngineEnum type;
}
