/*
 * Security section, the widest branch of the tree: password, TLS and token settings, plus nested
 * sections. Most AccessConfigurationKey paths pass through it, and security.password-policy and
 * security.password-strength read its first getters directly.
 */
package org.jalrenor.access.server.config.immutable;

import java.util.List;
import java.util.Map;

public interface ConfigSecurity {
    Map<String, String> getPasswordPolicy();
    /**
     * Uses the is prefix; AccessConfigurationKey's getter lookup tries get first and then is, so
     * getters like this one can still be reached.
     */
    boolean isPasswordPolicySet();
    int getPasswordStrength();
    boolean getEncryptionEnabled();
    boolean getValidateUserEmail();
    boolean getTls();
    String getTlsMinimalVersion();
    List<String> getTlsSubjectAlternativeNames();
    long getTopologyStaleMillis();
    boolean getAnonymousAccessEnabled();
    /**
     * A boxed Long, unlike the primitive numbers beside it.
     */
    Long getBootstrapTokenDeleteInMinutes();
    int getMaxBackupFilesNumber();
    ConfigTokenExpiryNotification getTokenExpiryNotification();
    ConfigTokenExpiryWorkerNotification getTokenExpiryWorkerNotification();
    ConfigUserLockPolicy getUserLockPolicy();
    ConfigMultiFactorAuthentication getMultiFactorAuthentication();
    ConfigInviteLimitations getInviteLimitations();
    ConfigAudit getAudit();
    ConfigAuthentication getAuthentication();
    ConfigOIDC getOidc();
    ConfigAws getAws();
    ConfigAffectedEntityExtractor getAffectedEntityExtractor();
}
