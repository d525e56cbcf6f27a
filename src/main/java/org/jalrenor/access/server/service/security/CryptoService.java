package org.jalrenor.access.server.service.security;

import javax.annotation.Nonnull;

/**
 * Encryption of stored secrets with the master key.
 */
public interface CryptoService {

    String encryptIfNeeded(@Nonnull String value);

    String decryptIfNeeded(String encryptedData);

    boolean isEncryptionEnabled();

    void encryptSystem();

    void decryptSystem();
}
