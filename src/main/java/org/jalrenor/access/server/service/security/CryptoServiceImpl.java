/*
 * Central service for encrypting and decrypting single values with the master encryption wrapper,
 * and for switching encryption on or off system-wide. Encryption depends on both the configuration
 * flag and the wrapper, while decryption depends only on the wrapper. Switching the mode first
 * updates the flag through an atomic configuration update, then publishes FullEncrypt or
 * FullDecrypt for listeners to carry out the full flow.
 */
package org.jalrenor.access.server.service.security;

import javax.annotation.Nonnull;

import org.jetbrains.annotations.NotNull;
import org.jalrenor.access.server.config.mutable.MutableAccessConfiguration;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.startup.EncryptionWrapperService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Entry point for all crypto operations.
 */
@Service
public class CryptoServiceImpl implements CryptoService {

    private final EncryptionWrapperService encryptionWrapperService;
    private final AccessInternalConfigurationService configurationService;
    private final ApplicationEventPublisher eventPublisher;

    @Autowired
    public CryptoServiceImpl(EncryptionWrapperService encryptionWrapperService,
                             AccessInternalConfigurationService configurationService,
                             ApplicationEventPublisher eventPublisher) {
        this.encryptionWrapperService = encryptionWrapperService;
        this.configurationService = configurationService;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public String encryptIfNeeded(@Nonnull String value) {
        // The value comes back unchanged if the flag is off or no master wrapper exists yet, so
        // callers may receive plaintext.
        if (isEncryptionEnabled()) {
            if (encryptionWrapperService.getMasterEncryptionWrapper() != null) {
                return encryptionWrapperService.getMasterEncryptionWrapper().encryptIfNeeded(value);
            }
        }
        return value;
    }

    @Override
    public String decryptIfNeeded(String encryptedData) {
        // The flag is not checked here, so data stored while encryption was on is still decrypted
        // after decryptSystem turns it off.
        if (encryptionWrapperService.getMasterEncryptionWrapper() == null) {
            // Must be in a bad state. Supposedly the master key was not initialized.
            return encryptedData;
        }
        return encryptionWrapperService.getMasterEncryptionWrapper().decryptIfNeeded(encryptedData).getDecryptedData();
    }

    public boolean isEncryptionEnabled() {
        // Read from the current configuration on every call, so a change made by setEncryptState
        // is seen at once.
        return configurationService.getConfiguration().getSecurity().getEncryptionEnabled();
    }

    @Transactional
    public void encryptSystem() {
        // The flag is written before the event is published, so listeners already see the new
        // state.
        setEncryptState(true);
        eventPublisher.publishEvent(new FullEncrypt());
    }

    @Transactional
    public void decryptSystem() {
        setEncryptState(false);
        eventPublisher.publishEvent(new FullDecrypt());
    }

    private void setEncryptState(boolean encrypted) {
        // The change goes through the configuration service's atomic update, which passes the
        // mutable configuration to the callback.
        configurationService.atomicUpdateConfiguration(mutableConfiguration -> setEncryptStateConfig(encrypted, mutableConfiguration));
    }

    @NotNull
    private MutableAccessConfiguration setEncryptStateConfig(boolean encrypted, MutableAccessConfiguration mutableConfiguration) {
        // Only the security encryption flag is changed, and the same instance is returned as the
        // callback's result.
        mutableConfiguration.getSecurity().setEncryptionEnabled(encrypted);
        return mutableConfiguration;
    }
}
