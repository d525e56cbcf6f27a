/*
 * Maps each named configuration value or section to its dotted YAML path, and reads the current
 * value by walking that path with reflection. getValue splits the key at dots and turns each
 * hyphenated segment into UpperCamel. It then calls the matching get or is method on the object
 * returned for the previous segment, starting from the service's configuration. A missing getter
 * raises IllegalStateException, while a null section ends the walk with null.
 */
package org.jalrenor.access.server.config;

import com.google.common.base.CaseFormat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.config.service.ConfigurationKey;

/**
 * Values and sections of the access configuration that services follow; the key is the YAML path.
 */
public enum AccessConfigurationKey implements ConfigurationKey {
    /**
     * Keys that end at a section or list, such as licenses, proxy or token.cache, make getValue
     * return that whole object rather than a scalar.
     */
    licenses("licenses"),
    proxy("proxy"),
    federationOutbound("federation.outbound"),
    notificationsPasswordExpiry("notifications.password-expiry"),
    projectV2EnabledEntities("project.v2.enabled-entities"),
    tokenCache("token.cache"),
    securityPasswordPolicy("security.password-policy"),
    securityPasswordStrength("security.password-strength"),
    securityUserLockPolicy("security.user-lock-policy"),
    securityInviteLimitations("security.invite-limitations"),
    securityMFAAuthenticators("security.multi-factor-authentication.authenticators"),
    securityOidcEnforceTls("security.oidc.enforce-tls"),
    securityTokenExpiryNotification("security.token-expiry-notification"),
    securityTokenExpiryNotificationEnabled("security.token-expiry-notification.enabled"),
    securityTokenExpiryNotificationNoticePeriodInDays("security.token-expiry-notification.notice-period-in-days"),
    securityTokenExpiryNotificationScheduledTime("security.token-expiry-notification.scheduled-time"),
    securityTokenExpiryWorkerNotification("security.token-expiry-worker-notification"),
    securityAuthenticationDisableApiKeyAuthentication("security.authentication.disable-api-key-authentication"),
    securityAuthenticationLdapForceGroupMemberAttFullDn("security.authentication.ldap.force-group-member-att-full-dn"),
    securityAuthenticationLdapGroupCleanOnFail("security.authentication.ldap.group.clean-on-fail"),
    securityAuthenticationLdapGroupSearchDisableAttributesLimitation(
            "security.authentication.ldap.group.search.disable-attributes-limitation"),
    securityAuthenticationLdapGroupSearchFilterThreshold("security.authentication.ldap.group.search.filter-threshold"),
    securityAuthenticationLdapPagingMaxPageSize("security.authentication.ldap.paging.max-page-size"),
    taskCasOutboxPartitionMaintenanceIntervalSeconds("task.cas-outbox-partition-maintenance.interval-seconds"),
    taskCleanUnusedLicensesIntervalSeconds("task.clean-unused-licenses.interval-seconds"),
    taskFederationKeepaliveIntervalSeconds("task.federation-keepalive-interval-seconds"),
    taskHeartbeatIntervalSeconds("task.heartbeat.interval-seconds"),
    taskLoadCertificatesSeconds("task.load-certificates-seconds"),
    taskRevokeExpiredTokensCron("task.revoke-expired-tokens-cron"),
    taskSchedulerThreadPoolSize("task.scheduler-thread-pool-size"),
    taskSendUsageCron("task.send-usage-cron"),
    taskStaleTokenCleanupIntervalSeconds("task.stale-token-cleanup-interval-seconds"),
    /**
     * The constant name need not match the path; this one reads
     * task.router-register-number-retries.
     */
    routerRegisterNumberRetries("task.router-register-number-retries");

    /**
     * The dotted path, which getKey also returns for the ConfigurationKey interface.
     */
    private final String key;

    AccessConfigurationKey(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }

    /**
     * @return the current value at this key (through the configuration's getters, so unset values read as their
     *         defaults), or null when a section on the way is null
     */
    public Object getValue(AccessInternalConfigurationService configurationService) {
        // The walk starts at whatever getConfiguration returns and is redone on each call, so no
        // value is cached here.
        Object current = configurationService.getConfiguration();
        // split takes a regular expression, hence the escaped dot. For example,
        // task.heartbeat.interval-seconds gives task, heartbeat and interval-seconds.
        for (String segment : key.split("\\.")) {
            // Checked before each step, so a null section partway returns null instead of throwing
            // in readProperty; a null from the last getter is returned as it is.
            if (current == null) {
                return null;
            }
            // LOWER_HYPHEN to UPPER_CAMEL turns interval-seconds into IntervalSeconds and v2 into
            // V2. The example key therefore calls getTask, getHeartbeat and then
            // getIntervalSeconds, and an int result comes back boxed.
            current = readProperty(current, CaseFormat.LOWER_HYPHEN.to(CaseFormat.UPPER_CAMEL, segment));
        }
        return current;
    }

    /**
     * getMethod sees only public methods, declared or inherited, of the runtime class of target.
     */
    private Object readProperty(Object target, String property) {
        try {
            Method getter = findGetter(target.getClass(), property);
            // Needed when the declaring class is not public; without it, invoke can fail with
            // IllegalAccessException even for a public method.
            getter.setAccessible(true);
            return getter.invoke(target);
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Both access failures and exceptions thrown inside the getter surface as
            // IllegalStateException naming the key.
            throw new IllegalStateException("Cannot read configuration key " + key, e);
        }
    }

    /**
     * Tries get before is, so a class with both getX and isX uses getX; only no-argument methods
     * match.
     */
    private Method findGetter(Class<?> type, String property) {
        for (String prefix : new String[]{"get", "is"}) {
            try {
                return type.getMethod(prefix + property);
            } catch (NoSuchMethodException e) {
                // try the next prefix
            }
        }
        // Reached when neither prefix matches, for example for a misspelled segment; the message
        // names the class and the UpperCamel property that was sought.
        throw new IllegalStateException("Configuration key " + key + " does not match the configuration (" +
                type.getSimpleName() + " has no " + property + ")");
    }
}
