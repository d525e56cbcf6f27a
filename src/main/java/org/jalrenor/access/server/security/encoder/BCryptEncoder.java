/*
 * Hashes and checks passwords with Spring's BCrypt encoder, taking its strength from the security
 * password-strength setting of the current configuration. The encoder is built lazily per tenant
 * through TenantAwareLazyObject, and a listener on the strength key invalidates it so the next
 * encode or matches call rebuilds it with the new value. Like the Argon encoder, it is usable only
 * when FIPS mode is off.
 */
package org.jalrenor.access.server.security.encoder;

import jakarta.annotation.Nonnull;

import java.security.SecureRandom;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.service.cache.TenantAwareLazyObject;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.config.service.InternalConfigurationService;
import org.jalrenor.security.util.FipsMode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * A password encoder backed by the Spring provided one based on The jBCrypt library
 */
@Service
public class BCryptEncoder implements AccessEncoder {
    private final InternalConfigurationServicePool internalConfigurationServicePool;
    private final TenantAwareLazyObject<BCryptPasswordEncoder> bcrypt;

    @Autowired
    public BCryptEncoder(InternalConfigurationServicePool internalConfigurationServicePool,
                         MultiTenantService multiTenantService) {
        this.internalConfigurationServicePool = internalConfigurationServicePool;
        bcrypt = new TenantAwareLazyObject<>(this::initBcrypt, multiTenantService);
        // A strength change affects only hashes made afterwards, because BCrypt matching reads the
        // cost from the stored hash, so older hashes still verify.
        internalConfigurationServicePool.register(AccessConfigurationKey.securityPasswordStrength, config -> bcrypt.invalidate());
    }

    private BCryptPasswordEncoder initBcrypt() {
        InternalConfigurationService service = internalConfigurationServicePool.getInternalConfigurationService();
        int passwordStrength = ((AccessConfiguration) service.getConfiguration())
                .getSecurity().getPasswordStrength();
        // The strength is the BCrypt log-rounds cost, so 10 means 2^10 key-expansion rounds, and
        // Spring's constructor rejects values outside 4 to 31 (other than -1). A fresh
        // SecureRandom supplies salts for this tenant's instance.
        return new BCryptPasswordEncoder(passwordStrength, new SecureRandom());
    }

    @Override
    public String encode(@Nonnull CharSequence rawPassword) {
        return bcrypt.get().encode(rawPassword);
    }

    @Override
    public boolean isSupported() {
        return !FipsMode.isFipsModeEnabled();
    }

    @Override
    public boolean matches(CharSequence rawPassword, String encodedPassword) {
        return bcrypt.get().matches(rawPassword, encodedPassword);
    }

    @Override
    public String getSupportedType() {
        return "bcrypt";
    }
}
