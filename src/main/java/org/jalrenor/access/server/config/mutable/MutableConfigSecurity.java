/*
 * Writable security settings. Nested sections such as token expiry notices, lock policy, MFA,
 * audit, authentication, OIDC and AWS come back as mutable subtypes. Encryption, the minimal TLS
 * version and the password policy are replaced through setters.
 */
package org.jalrenor.access.server.config.mutable;

import java.util.Map;
import org.jalrenor.access.server.config.immutable.ConfigSecurity;

public interface MutableConfigSecurity extends ConfigSecurity {
    @Override
    MutableConfigTokenExpiryNotification getTokenExpiryNotification();
    @Override
    MutableConfigTokenExpiryWorkerNotification getTokenExpiryWorkerNotification();
    /**
     * Takes a boxed Boolean, so null can be passed, unlike a primitive flag.
     */
    void setEncryptionEnabled(Boolean encryptionEnabled);
    void setTlsMinimalVersion(String tlsMinimalVersion);
    @Override
    MutableConfigUserLockPolicy getUserLockPolicy();
    @Override
    MutableConfigMultiFactorAuthentication getMultiFactorAuthentication();
    @Override
    MutableConfigInviteLimitations getInviteLimitations();
    @Override
    MutableConfigAudit getAudit();
    /**
     * Replaces the whole policy with one string-to-string map.
     */
    void setPasswordPolicy(Map<String, String> passwordPolicy);
    @Override
    MutableConfigAuthentication getAuthentication();
    @Override
    MutableConfigOIDC getOidc();
    @Override
    MutableConfigAws getAws();
    @Override
    MutableConfigAffectedEntityExtractor getAffectedEntityExtractor();
}
