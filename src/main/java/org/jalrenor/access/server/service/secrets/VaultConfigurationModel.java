/*
 * Adds redact and unredact operations to a vault configuration, each taking an encryption wrapper
 * and returning a model, plus a simple name.
 */
package org.jalrenor.access.server.service.secrets;

import org.jalrenor.security.crypto.EncryptionWrapper;

/**
 * Configuration model for a specific vault type.
 */
public interface VaultConfigurationModel extends VaultConfiguration {

    VaultConfigurationModel redact(EncryptionWrapper encryptionWrapper);

    VaultConfigurationModel unredact(EncryptionWrapper encryptionWrapper);

    String getSimpleName();
}
