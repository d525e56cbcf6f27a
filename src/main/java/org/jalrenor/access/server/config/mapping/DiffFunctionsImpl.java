/*
 * Computes field-by-field differences between two instances of the same configuration type, giving
 * a commons-lang DiffResult for each. The constructor fills a map from a class's simple name to a
 * lambda; the lambda casts both arguments and calls the matching private method, and diffFor looks
 * the class up and runs it. Each private method builds a DiffBuilder over its leaf values. It
 * hands nested sections and collections to the DiffUtils helpers together with this instance, so
 * the top-level configuration method reaches every section type registered here. Federation
 * settings are the exception: they go to a separate DiffFunctions object held in a field.
 */
package org.jalrenor.access.server.config.mapping;

import static org.jalrenor.common.config.diff.DiffUtils.appendDiffResult;
import static org.jalrenor.common.config.diff.DiffUtils.diffCollection;
import static org.jalrenor.common.config.diff.DiffUtils.diffInternalClass;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.apache.commons.lang3.builder.DiffBuilder;
import org.apache.commons.lang3.builder.DiffResult;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jalrenor.access.server.config.mapping.federation.ConfigFederationImpl;
import org.jalrenor.common.config.diff.DiffFunctions;
import org.springframework.stereotype.Component;

/**
 * Spring builds this bean through the public no-argument constructor, and that constructor alone
 * fills the lookup map, so a bean and an instance made with new carry the same entries.
 */
@Component
public class DiffFunctionsImpl implements DiffFunctions {
    /**
     * Keyed by Class.getSimpleName(), not the full class name. Each value takes two plain Objects
     * and casts them itself, so the map's type cannot stop a caller from passing objects of the
     * wrong class. Nothing in this class writes to the map after the constructor.
     */
    Map<String, BiFunction<Object,Object,DiffResult>> diffFunctions = new HashMap<>();

    /**
     * Dispatches on the simple name of c. For example, ConfigProxyImpl.class gives the key
     * "ConfigProxyImpl", whose lambda calls configProxyImpl; equal hosts with ports 8080 and 8081
     * give a result holding one diff named "port". A class with no entry makes get return null, so
     * apply throws NullPointerException. A subclass of a registered type also misses, because its
     * simple name differs from its parent's.
     */
    @Override
    public <T> DiffResult diffFor(Class<T> c, T object, T other) {
        // The package of c plays no part in the lookup. The casts inside the chosen lambda throw
        // ClassCastException if object or other is not the registered type, even when the simple
        // names match.
        return diffFunctions.get(c.getSimpleName()).apply(object,other);
    }

    /**
     * Uses the same simple-name key as diffFor, so true here means diffFor will find a function
     * for c. ConfigFederationImpl is diffed through the federation field and has no entry here, so
     * this returns false for it; callers that may hold such types can test with this before
     * calling diffFor.
     */
    public <T> boolean containsClass(Class<T> c) {
        return diffFunctions.containsKey(c.getSimpleName());
    }

    /**
     * Reached from configTaskImpl under the label "staleAdminRevoke", or directly through the key
     * "ConfigStaleAdminRevokeImpl". A diff is added only for a field whose two values differ, so
     * two objects that agree on all three fields give a result with zero diffs.
     */
    private DiffResult configStaleAdminRevokeImpl(ConfigStaleAdminRevokeImpl object, ConfigStaleAdminRevokeImpl other){
    // Passing false for testTriviallyEqual stops the builder from skipping its work when both
    // objects are the same or equal; each appended field is still compared on its own. The
    // constructor throws on a null object or other, so both arguments must be non-null here.
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        // append compares with equals (or == in the primitive overloads). Null on both sides
        // counts as equal, while null against a value is a diff. The string literal, not the
        // getter, becomes the field name in the result. excludedServiceTypes is compared as one
        // value, so any change inside it shows as a single diff for that name.
        db.append("considerStaleSeconds", object.getConsiderStaleSeconds(), other.getConsiderStaleSeconds())
        .append("excludedServiceTypes", object.getExcludedServiceTypes(), other.getExcludedServiceTypes())
        .append("intervalSeconds", object.getIntervalSeconds(), other.getIntervalSeconds())
    ;
        
    // build returns the diffs in the order the appends ran. The ToStringStyle given to the builder
    // affects only how the result renders as text.
    return db.build();
    }

    /**
     * Called through the map with values that configUsersImpl has already cast to this type. For
     * example, an expiry of 60 on both sides with maximumSize 1000 against 2000 yields one diff,
     * "maximumSize".
     */
    private DiffResult configUsersCacheImpl(ConfigUsersCacheImpl object, ConfigUsersCacheImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("expireAfterWriteSeconds", object.getExpireAfterWriteSeconds(), other.getExpireAfterWriteSeconds())
        .append("maximumSize", object.getMaximumSize(), other.getMaximumSize())
    ;
        
    return db.build();
    }

    /**
     * Reached from accessConfigurationImpl under "db". failReadinessIfReadOnly is appended in its
     * own statement after the chain, so in the result it follows batchSize and
     * startupCheckEnabled; diff order always tracks the order of these calls.
     */
    private DiffResult configDbImpl(ConfigDbImpl object, ConfigDbImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("batchSize", object.getBatchSize(), other.getBatchSize())
        .append("startupCheckEnabled", object.getStartupCheckEnabled(), other.getStartupCheckEnabled())
    ;
        db.append("failReadinessIfReadOnly", object.getFailReadinessIfReadOnly(), other.getFailReadinessIfReadOnly());
        
    return db.build();
    }

    /**
     * Holds a single field, so the result has either zero diffs or one named
     * invalidateAllUserGroupsOnUserUpdate. Reached from configSecurityImpl under
     * "affectedEntityExtractor".
     */
    private DiffResult configAffectedEntityExtractorImpl(ConfigAffectedEntityExtractorImpl object, ConfigAffectedEntityExtractorImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("invalidateAllUserGroupsOnUserUpdate", object.getInvalidateAllUserGroupsOnUserUpdate(), other.getInvalidateAllUserGroupsOnUserUpdate())
    ;
        
    return db.build();
    }

    /**
     * Compares the same expiry and size pair as the other cache types. configJfrogClientLoginImpl
     * casts its cache values to this type before they arrive here.
     */
    private DiffResult configJfrogClientLoginCacheImpl(ConfigJfrogClientLoginCacheImpl object, ConfigJfrogClientLoginCacheImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("expireAfterWriteSeconds", object.getExpireAfterWriteSeconds(), other.getExpireAfterWriteSeconds())
        .append("maximumSize", object.getMaximumSize(), other.getMaximumSize())
    ;
        
    return db.build();
    }

    /**
     * Reached from configSecurityImpl under "aws". The names "connectTimeoutMillis" and
     * "readTimeoutMillis" are reported, but the values come from getConnectTimeoutMillis_2 and
     * getReadTimeoutMillis_2. Renaming those getters therefore leaves the reported names
     * unchanged. useProxy comes after numberOfRetries in the result.
     */
    private DiffResult configAwsImpl(ConfigAwsImpl object, ConfigAwsImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("connectTimeoutMillis", object.getConnectTimeoutMillis_2(), other.getConnectTimeoutMillis_2())
        .append("numberOfRetries", object.getNumberOfRetries(), other.getNumberOfRetries())
        .append("readTimeoutMillis", object.getReadTimeoutMillis_2(), other.getReadTimeoutMillis_2())
    ;
        db.append("useProxy", object.getUseProxy(), other.getUseProxy());
        
    return db.build();
    }

    /**
     * Has no leaf fields of its own; its whole result is the nested cache comparison, passed to
     * appendDiffResult with the label "cache".
     */
    private DiffResult configGroupsImpl(ConfigGroupsImpl object, ConfigGroupsImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        // Both getCache values are cast to ConfigGroupCacheImpl before diffInternalClass runs, so
        // if getCache returns another implementation, ClassCastException is thrown here. The class
        // token ConfigGroupCacheImpl has a matching key in the constructor, as does every class
        // passed here with this.
        appendDiffResult(db, "cache", diffInternalClass(this, ConfigGroupCacheImpl.class, (ConfigGroupCacheImpl) object.getCache(), (ConfigGroupCacheImpl) other.getCache()))
    ;
        
    return db.build();
    }

    /**
     * Reached from the integrationTemplates collection in accessConfigurationImpl, which gives
     * diffCollection the function v -> v.getId() for its elements. id is still compared here as an
     * ordinary field. custom is appended after the chain and so comes last among this method's
     * diffs.
     */
    private DiffResult configIntegrationTemplateImpl(ConfigIntegrationTemplateImpl object, ConfigIntegrationTemplateImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("id", object.getId(), other.getId())
        .append("internal", object.getInternal(), other.getInternal())
        .append("name", object.getName(), other.getName())
        .append("redirectUri", object.getRedirectUri(), other.getRedirectUri())
        .append("scope", object.getScope(), other.getScope())
    ;
        db.append("custom", object.getCustom(), other.getCustom());
        
    return db.build();
    }

    /**
     * Reached from configProjectImpl under "cache". expireAfterWriteSeconds and maximumSize are
     * compared independently, so a change to both gives two diffs.
     */
    private DiffResult configProjectCacheImpl(ConfigProjectCacheImpl object, ConfigProjectCacheImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("expireAfterWriteSeconds", object.getExpireAfterWriteSeconds(), other.getExpireAfterWriteSeconds())
        .append("maximumSize", object.getMaximumSize(), other.getMaximumSize())
    ;
        
    return db.build();
    }

    /**
     * Delegates entirely to the nested cache comparison. Unlike configGroupsImpl, it passes
     * getCache to diffInternalClass without a cast, along with the class token
     * ConfigSamlRequestCacheImpl.
     */
    private DiffResult configSamlRequestImpl(ConfigSamlRequestImpl object, ConfigSamlRequestImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        appendDiffResult(db, "cache", diffInternalClass(this, ConfigSamlRequestCacheImpl.class, object.getCache(), other.getCache()))
    ;
        
    return db.build();
    }

    /**
     * Like configGroupsImpl, this casts both getCache values, here to
     * ConfigJfrogClientLoginCacheImpl; any other runtime type stops the whole comparison with
     * ClassCastException before the nested diff begins.
     */
    private DiffResult configJfrogClientLoginImpl(ConfigJfrogClientLoginImpl object, ConfigJfrogClientLoginImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        appendDiffResult(db, "cache", diffInternalClass(this, ConfigJfrogClientLoginCacheImpl.class, (ConfigJfrogClientLoginCacheImpl) object.getCache(), (ConfigJfrogClientLoginCacheImpl) other.getCache()))
    ;
        
    return db.build();
    }

    /**
     * Only the expiry is compared. Unlike the other cache types, no maximumSize is appended, so a
     * change to any other setting of this object never shows up.
     */
    private DiffResult configSamlRequestCacheImpl(ConfigSamlRequestCacheImpl object, ConfigSamlRequestCacheImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("expireAfterWriteSeconds", object.getExpireAfterWriteSeconds(), other.getExpireAfterWriteSeconds())
    ;
        
    return db.build();
    }

    /**
     * Reached from accessConfigurationImpl under "proxy". For example, host "h" on both sides with
     * port 3128 against 8080 gives one diff, "port", with left 3128 and right 8080.
     */
    private DiffResult configProxyImpl(ConfigProxyImpl object, ConfigProxyImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("host", object.getHost(), other.getHost())
        .append("port", object.getPort(), other.getPort())
    ;
        
    return db.build();
    }

    /**
     * Mixes leaf values with five nested sections. The appends run in this order:
     * cleanUnusedLicenses, federationKeepaliveIntervalSeconds, heartbeat, the five chained fields,
     * then staleAdminRevoke, staleServerCleanup and casOutboxPartitionMaintenance. Each nested
     * class token has its own entry in the constructor.
     */
    private DiffResult configTaskImpl(ConfigTaskImpl object, ConfigTaskImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        appendDiffResult(db, "cleanUnusedLicenses", diffInternalClass(this, ConfigCleanUnusedLicensesImpl.class, object.getCleanUnusedLicenses(), other.getCleanUnusedLicenses()));
        db.append("federationKeepaliveIntervalSeconds", object.getFederationKeepaliveIntervalSeconds(), other.getFederationKeepaliveIntervalSeconds());
        appendDiffResult(db, "heartbeat", diffInternalClass(this, ConfigHeartbeatImpl.class, object.getHeartbeat(), other.getHeartbeat()));
        // The two cron values are compared with equals as whole values, like every other leaf
        // here; no parsing or normalising happens before the comparison.
        db.append("loadCertificatesSeconds", object.getLoadCertificatesSeconds(), other.getLoadCertificatesSeconds())
        .append("revokeExpiredTokensCron", object.getRevokeExpiredTokensCron(), other.getRevokeExpiredTokensCron())
        .append("routerRegisterNumberRetries", object.getRouterRegisterNumberRetries(), other.getRouterRegisterNumberRetries())
        .append("schedulerThreadPoolSize", object.getSchedulerThreadPoolSize(), other.getSchedulerThreadPoolSize())
        .append("sendUsageCron", object.getSendUsageCron(), other.getSendUsageCron());
        appendDiffResult(db, "staleAdminRevoke", diffInternalClass(this, ConfigStaleAdminRevokeImpl.class, object.getStaleAdminRevoke(), other.getStaleAdminRevoke()))
    ;
        // These last two nested sections are added after the chain, so any changes in them are
        // listed after everything else in the task section.
        appendDiffResult(db, "staleServerCleanup", diffInternalClass(this, ConfigStaleServerCleanupImpl.class, object.getStaleServerCleanup(), other.getStaleServerCleanup()));
        appendDiffResult(db, "casOutboxPartitionMaintenance", diffInternalClass(this, ConfigCasOutboxPartitionMaintenanceImpl.class, object.getCasOutboxPartitionMaintenance(), other.getCasOutboxPartitionMaintenance()));
        
    return db.build();
    }

    /**
     * The single field serveStatics decides the result: zero diffs or one. Reached from
     * accessConfigurationImpl under "frontend".
     */
    private DiffResult configFrontendImpl(ConfigFrontendImpl object, ConfigFrontendImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("serveStatics", object.getServeStatics(), other.getServeStatics())
    ;
        
    return db.build();
    }

    /**
     * Interleaves leaf values with nested sections such as crowd, groups, ldap, saml and users.
     * Each nested section is passed along with this instance and a class token registered in the
     * constructor. Reached from configSecurityImpl under "authentication".
     */
    private DiffResult configAuthenticationImpl(ConfigAuthenticationImpl object, ConfigAuthenticationImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("basicAuthenticationEnabled", object.getBasicAuthenticationEnabled(), other.getBasicAuthenticationEnabled())
        .append("basicAuthenticationEnforceMfa", object.getBasicAuthenticationEnforceMfa(), other.getBasicAuthenticationEnforceMfa());
        appendDiffResult(db, "crowd", diffInternalClass(this, ConfigCrowdImpl.class, object.getCrowd(), other.getCrowd()));
        // enabledRealms is compared as one value, so adding or removing one realm gives a single
        // diff named enabledRealms, not one diff per realm.
        db.append("disableApiKeyCreation", object.getDisableApiKeyCreation(), other.getDisableApiKeyCreation())
        .append("disableRememberMe", object.getDisableRememberMe(), other.getDisableRememberMe())
        .append("enabledRealms", object.getEnabledRealms(), other.getEnabledRealms());
        appendDiffResult(db, "groups", diffInternalClass(this, ConfigGroupsImpl.class, object.getGroups(), other.getGroups()));
        db.append("hideBasicLogin", object.getHideBasicLogin(), other.getHideBasicLogin())
        .append("hideSsoProviders", object.getHideSsoProviders(), other.getHideSsoProviders());
        appendDiffResult(db, "jfrogClientLogin", diffInternalClass(this, ConfigJfrogClientLoginImpl.class, object.getJfrogClientLogin(), other.getJfrogClientLogin()));
        // The ldap branch goes deepest in this section: configLdapImpl goes on to the group and
        // paging labels, and group goes on to search.
        appendDiffResult(db, "ldap", diffInternalClass(this, ConfigLdapImpl.class, object.getLdap(), other.getLdap()));
        appendDiffResult(db, "mtls", diffInternalClass(this, ConfigMtlsImpl.class, object.getMtls(), other.getMtls()));
        db.append("passwordEncryption", object.getPasswordEncryption(), other.getPasswordEncryption());
        appendDiffResult(db, "saml", diffInternalClass(this, ConfigSamlImpl.class, object.getSaml(), other.getSaml()));
        appendDiffResult(db, "scim", diffInternalClass(this, ConfigScimImpl.class, object.getScim(), other.getScim()));
        db.append("userPlugin", object.getUserPlugin(), other.getUserPlugin());
        appendDiffResult(db, "users", diffInternalClass(this, ConfigUsersImpl.class, object.getUsers(), other.getUsers()));
        db.append("verifyPasswordPolicy", object.getVerifyPasswordPolicy(), other.getVerifyPasswordPolicy())
    ;
        // These three values and the trailing oauth section are appended after
        // verifyPasswordPolicy, so they close the list of diffs for authentication.
        db.append("passwordAutocompleteEnabled", object.getPasswordAutocompleteEnabled(), other.getPasswordAutocompleteEnabled());
        db.append("disableApiKeyAuthentication", object.getDisableApiKeyAuthentication(), other.getDisableApiKeyAuthentication());
        db.append("overrideArtifactoryContextPath", object.getOverrideArtifactoryContextPath(), other.getOverrideArtifactoryContextPath());
        appendDiffResult(db, "oauth", diffInternalClass(this, ConfigOauthImpl.class, object.getOauth(), other.getOauth()));
        
    return db.build();
    }

    /**
     * Reached from configJwksImpl under "cache", which in turn is reached from configOIDCImpl
     * under "jwks".
     */
    private DiffResult configJwksCacheImpl(ConfigJwksCacheImpl object, ConfigJwksCacheImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("expireAfterWriteSeconds", object.getExpireAfterWriteSeconds(), other.getExpireAfterWriteSeconds())
        .append("maximumSize", object.getMaximumSize(), other.getMaximumSize())
    ;
        
    return db.build();
    }

    /**
     * The single field enabled decides the result. Reached from configSecurityImpl under "audit".
     */
    private DiffResult configAuditImpl(ConfigAuditImpl object, ConfigAuditImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("enabled", object.getEnabled(), other.getEnabled())
    ;
        
    return db.build();
    }

    /**
     * Reached from configClusterImpl under "join". Its one timeout field gives zero diffs or one.
     */
    private DiffResult configJoinImpl(ConfigJoinImpl object, ConfigJoinImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("routerCheckUrlTimeoutMillis", object.getRouterCheckUrlTimeoutMillis(), other.getRouterCheckUrlTimeoutMillis())
    ;
        
    return db.build();
    }

    /**
     * cleanOnFail is appended before the nested search section, so a change to it is listed first.
     * Reached from configLdapImpl under "group".
     */
    private DiffResult configLdapGroupImpl(ConfigLdapGroupImpl object, ConfigLdapGroupImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("cleanOnFail", object.getCleanOnFail(), other.getCleanOnFail());
        appendDiffResult(db, "search", diffInternalClass(this, ConfigLdapGroupSearchImpl.class, object.getSearch(), other.getSearch()))
    ;
        
    return db.build();
    }

    /**
     * The largest section below the top level. It mixes leaf values with nested audit,
     * authentication, aws, inviteLimitations, multiFactorAuthentication, oidc,
     * tokenExpiryNotification, userLockPolicy and tokenExpiryWorkerNotification. Along the labels
     * authentication, ldap, group and search, a change to filterThreshold sits four sections below
     * security.
     */
    private DiffResult configSecurityImpl(ConfigSecurityImpl object, ConfigSecurityImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        appendDiffResult(db, "affectedEntityExtractor", diffInternalClass(this, ConfigAffectedEntityExtractorImpl.class, object.getAffectedEntityExtractor(), other.getAffectedEntityExtractor()));
        db.append("allowAnonymousInProjects", object.getAllowAnonymousInProjects(), other.getAllowAnonymousInProjects())
        .append("anonymousAccessEnabled", object.getAnonymousAccessEnabled(), other.getAnonymousAccessEnabled());
        appendDiffResult(db, "audit", diffInternalClass(this, ConfigAuditImpl.class, object.getAudit(), other.getAudit()));
        appendDiffResult(db, "authentication", diffInternalClass(this, ConfigAuthenticationImpl.class, object.getAuthentication(), other.getAuthentication()));
        appendDiffResult(db, "aws", diffInternalClass(this, ConfigAwsImpl.class, object.getAws(), other.getAws()));
        db.append("bootstrapTokenDeleteInMinutes", object.getBootstrapTokenDeleteInMinutes(), other.getBootstrapTokenDeleteInMinutes())
        .append("disableSwaggerUi", object.getDisableSwaggerUi(), other.getDisableSwaggerUi())
        .append("encryptionEnabled", object.getEncryptionEnabled(), other.getEncryptionEnabled());
        appendDiffResult(db, "inviteLimitations", diffInternalClass(this, ConfigInviteLimitationsImpl.class, object.getInviteLimitations(), other.getInviteLimitations()));
        db.append("localInterfacesExpireInSeconds", object.getLocalInterfacesExpireInSeconds(), other.getLocalInterfacesExpireInSeconds())
        .append("maxBackupFilesNumber", object.getMaxBackupFilesNumber(), other.getMaxBackupFilesNumber());
        appendDiffResult(db, "multiFactorAuthentication", diffInternalClass(this, ConfigMultiFactorAuthenticationImpl.class, object.getMultiFactorAuthentication(), other.getMultiFactorAuthentication()));
        appendDiffResult(db, "oidc", diffInternalClass(this, ConfigOIDCImpl.class, object.getOidc(), other.getOidc()));
        // passwordPolicy, tls and tlsSubjectAlternativeNames are compared with equals as whole
        // values, so a change anywhere inside one of them is reported as one diff under that
        // field's name.
        db.append("passwordPolicy", object.getPasswordPolicy(), other.getPasswordPolicy())
        .append("passwordStrength", object.getPasswordStrength(), other.getPasswordStrength())
        .append("secretsRequireTls", object.getSecretsRequireTls(), other.getSecretsRequireTls())
        .append("tls", object.getTls(), other.getTls())
        .append("tlsMinimalVersion", object.getTlsMinimalVersion(), other.getTlsMinimalVersion())
        .append("tlsSubjectAlternativeNames", object.getTlsSubjectAlternativeNames(), other.getTlsSubjectAlternativeNames());
        appendDiffResult(db, "tokenExpiryNotification", diffInternalClass(this, ConfigTokenExpiryNotificationImpl.class, object.getTokenExpiryNotification(), other.getTokenExpiryNotification()));
        db.append("topologyStaleMillis", object.getTopologyStaleMillis(), other.getTopologyStaleMillis());
        appendDiffResult(db, "userLockPolicy", diffInternalClass(this, ConfigUserLockPolicyImpl.class, object.getUserLockPolicy(), other.getUserLockPolicy()));
        db.append("validateUserEmail", object.getValidateUserEmail(), other.getValidateUserEmail())
    ;
        // Appended after validateUserEmail, so this nested section ends the security result; it is
        // a different class from the tokenExpiryNotification section above.
        appendDiffResult(db, "tokenExpiryWorkerNotification", diffInternalClass(this, ConfigTokenExpiryWorkerNotificationImpl.class, object.getTokenExpiryWorkerNotification(), other.getTokenExpiryWorkerNotification()));
        
    return db.build();
    }

    /**
     * Reached from accessConfigurationImpl under "token". The appends interleave leaf values with
     * nested backOffice, cache, persistency and revocation sections. maxScopeLength and
     * audienceInstanceVerifyDisabled come last because they follow the chain.
     */
    private DiffResult configTokenImpl(ConfigTokenImpl object, ConfigTokenImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("accessCommunicationTokenExpirySecs", object.getAccessCommunicationTokenExpirySecs(), other.getAccessCommunicationTokenExpirySecs())
        .append("allowBasicAuth", object.getAllowBasicAuth(), other.getAllowBasicAuth())
        .append("allowRefreshable", object.getAllowRefreshable(), other.getAllowRefreshable())
        .append("allowWildcardAudience", object.getAllowWildcardAudience(), other.getAllowWildcardAudience());
        appendDiffResult(db, "backOffice", diffInternalClass(this, ConfigBackOfficeImpl.class, object.getBackOffice(), other.getBackOffice()));
        db.append("blockSimultaneousLogin", object.getBlockSimultaneousLogin(), other.getBlockSimultaneousLogin());
        // getCache is passed without a cast, unlike configBackOfficeImpl, whose cache values are
        // cast to ConfigBacOfficeTokenCacheImpl.
        appendDiffResult(db, "cache", diffInternalClass(this, ConfigTokenCacheImpl.class, object.getCache(), other.getCache()));
        db.append("defaultExpiry", object.getDefaultExpiry(), other.getDefaultExpiry())
        .append("defaultExpiryInternal", object.getDefaultExpiryInternal(), other.getDefaultExpiryInternal())
        .append("deleteWithUser", object.getDeleteWithUser(), other.getDeleteWithUser())
        .append("integrationSecretExpirySecs", object.getIntegrationSecretExpirySecs(), other.getIntegrationSecretExpirySecs())
        .append("maxExpiry", object.getMaxExpiry(), other.getMaxExpiry());
        appendDiffResult(db, "persistency", diffInternalClass(this, ConfigTokenPersistencyImpl.class, object.getPersistency(), other.getPersistency()));
        db.append("refreshExpiry", object.getRefreshExpiry(), other.getRefreshExpiry());
        appendDiffResult(db, "revocation", diffInternalClass(this, ConfigTokenRevocationImpl.class, object.getRevocation(), other.getRevocation()));
        db.append("userInvitationTokenExpirySecs", object.getUserInvitationTokenExpirySecs(), other.getUserInvitationTokenExpirySecs())
        .append("userTokenDefaultRevocable", object.getUserTokenDefaultRevocable(), other.getUserTokenDefaultRevocable())
    ;
        db.append("maxScopeLength", object.getMaxScopeLength(), other.getMaxScopeLength());
        db.append("audienceInstanceVerifyDisabled", object.getAudienceInstanceVerifyDisabled(), other.getAudienceInstanceVerifyDisabled());
        
    return db.build();
    }

    /**
     * Here connectTimeoutMillis is read through getConnectTimeoutMillis, not the _2 getter used in
     * configAwsImpl and configOIDCImpl. Nested group and paging sections come between
     * forceGroupMemberAttFullDn and poolTimeoutMillis.
     */
    private DiffResult configLdapImpl(ConfigLdapImpl object, ConfigLdapImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("applyHeadlessValidation", object.getApplyHeadlessValidation(), other.getApplyHeadlessValidation())
        .append("connectTimeoutMillis", object.getConnectTimeoutMillis(), other.getConnectTimeoutMillis())
        .append("forceGroupMemberAttFullDn", object.getForceGroupMemberAttFullDn(), other.getForceGroupMemberAttFullDn());
        appendDiffResult(db, "group", diffInternalClass(this, ConfigLdapGroupImpl.class, object.getGroup(), other.getGroup()));
        appendDiffResult(db, "paging", diffInternalClass(this, ConfigLdapPagingImpl.class, object.getPaging(), other.getPaging()));
        db.append("poolTimeoutMillis", object.getPoolTimeoutMillis(), other.getPoolTimeoutMillis())
        .append("readTimeoutMillis", object.getReadTimeoutMillis(), other.getReadTimeoutMillis())
        .append("referralStrategy", object.getReferralStrategy(), other.getReferralStrategy())
        .append("tokenExpiryRefreshUserLimitSeconds", object.getTokenExpiryRefreshUserLimitSeconds(), other.getTokenExpiryRefreshUserLimitSeconds())
    ;
        
    return db.build();
    }

    /**
     * Reached from configSecurityImpl under "inviteLimitations". For example,
     * allowedInvitationsPerDay 10 against 20 with the other two values equal gives one diff.
     */
    private DiffResult configInviteLimitationsImpl(ConfigInviteLimitationsImpl object, ConfigInviteLimitationsImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("allowedInvitationsPerDay", object.getAllowedInvitationsPerDay(), other.getAllowedInvitationsPerDay())
        .append("enabled", object.getEnabled(), other.getEnabled())
        .append("maintenanceIntervalSecs", object.getMaintenanceIntervalSecs(), other.getMaintenanceIntervalSecs())
    ;
        
    return db.build();
    }

    /**
     * Reached from configTaskImpl under "cleanUnusedLicenses". Only intervalSeconds is compared.
     */
    private DiffResult configCleanUnusedLicensesImpl(ConfigCleanUnusedLicensesImpl object, ConfigCleanUnusedLicensesImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("intervalSeconds", object.getIntervalSeconds(), other.getIntervalSeconds())
    ;
        
    return db.build();
    }

    /**
     * tokenExpiryNotificationFrequency is appended after the chain, so it follows enabled,
     * noticePeriodInDays and scheduledTime in the result.
     */
    private DiffResult configTokenExpiryNotificationImpl(ConfigTokenExpiryNotificationImpl object, ConfigTokenExpiryNotificationImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("enabled", object.getEnabled(), other.getEnabled())
        .append("noticePeriodInDays", object.getNoticePeriodInDays(), other.getNoticePeriodInDays())
        .append("scheduledTime", object.getScheduledTime(), other.getScheduledTime())
    ;
        db.append("tokenExpiryNotificationFrequency", object.getTokenExpiryNotificationFrequency(), other.getTokenExpiryNotificationFrequency());
        
    return db.build();
    }

    /**
     * failOnUnsupportedPatchOperation follows noContentOnGroupUpdate in the result because it is
     * appended in a separate statement.
     */
    private DiffResult configScimImpl(ConfigScimImpl object, ConfigScimImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("noContentOnGroupUpdate", object.getNoContentOnGroupUpdate(), other.getNoContentOnGroupUpdate())
    ;
        db.append("failOnUnsupportedPatchOperation", object.getFailOnUnsupportedPatchOperation(), other.getFailOnUnsupportedPatchOperation());
        
    return db.build();
    }

    /**
     * Both getCache values are cast to ConfigUsersCacheImpl before the nested call, so another
     * runtime type throws ClassCastException here.
     */
    private DiffResult configUsersImpl(ConfigUsersImpl object, ConfigUsersImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        appendDiffResult(db, "cache", diffInternalClass(this, ConfigUsersCacheImpl.class, (ConfigUsersCacheImpl) object.getCache(), (ConfigUsersCacheImpl) other.getCache()))
    ;
        
    return db.build();
    }

    /**
     * Reached from configLdapImpl under "paging". Each of the two values is compared
     * independently.
     */
    private DiffResult configLdapPagingImpl(ConfigLdapPagingImpl object, ConfigLdapPagingImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("blacklistExpireAfterWriteMinutes", object.getBlacklistExpireAfterWriteMinutes(), other.getBlacklistExpireAfterWriteMinutes())
        .append("maxPageSize", object.getMaxPageSize(), other.getMaxPageSize())
    ;
        
    return db.build();
    }

    /**
     * Compares one ConfigEnvironmentImpl per side through diffInternalClass, not through
     * diffCollection, even though the label is the plural "environments".
     */
    private DiffResult configEnvironmentImpl(ConfigEnvironmentImpl object, ConfigEnvironmentImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("globalLimit", object.getGlobalLimit(), other.getGlobalLimit())
        .append("projectLimit", object.getProjectLimit(), other.getProjectLimit())
    ;
        
    return db.build();
    }

    /**
     * The single field maximumCacheSize decides the result. Reached from accessConfigurationImpl
     * under "multiTenant".
     */
    private DiffResult configMultiTenantImpl(ConfigMultiTenantImpl object, ConfigMultiTenantImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("maximumCacheSize", object.getMaximumCacheSize(), other.getMaximumCacheSize())
    ;
        
    return db.build();
    }

    /**
     * authenticators is compared as one value with equals, so any change in it gives one diff
     * under that name.
     */
    private DiffResult configMultiFactorAuthenticationImpl(ConfigMultiFactorAuthenticationImpl object, ConfigMultiFactorAuthenticationImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("applicationName", object.getApplicationName(), other.getApplicationName())
        .append("authenticators", object.getAuthenticators(), other.getAuthenticators())
    ;
        
    return db.build();
    }

    /**
     * Like configAwsImpl, the reported timeout names come from the _2 getters. The nested jwks
     * section sits inside the chain's order, while cache, github and claimPatternTimeoutMillis
     * follow it and come last.
     */
    private DiffResult configOIDCImpl(ConfigOIDCImpl object, ConfigOIDCImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("connectTimeoutMillis", object.getConnectTimeoutMillis_2(), other.getConnectTimeoutMillis_2())
        .append("enforceTls", object.getEnforceTls(), other.getEnforceTls());
        appendDiffResult(db, "jwks", diffInternalClass(this, ConfigJwksImpl.class, object.getJwks(), other.getJwks()));
        db.append("maxExpirySeconds", object.getMaxExpirySeconds(), other.getMaxExpirySeconds())
        .append("readTimeoutMillis", object.getReadTimeoutMillis_2(), other.getReadTimeoutMillis_2())
    ;
        appendDiffResult(db, "cache", diffInternalClass(this, ConfigOidcCacheImpl.class, object.getCache(), other.getCache()));
        appendDiffResult(db, "github", diffInternalClass(this, ConfigGithubImpl.class, object.getGithub(), other.getGithub()));
        db.append("claimPatternTimeoutMillis", object.getClaimPatternTimeoutMillis(), other.getClaimPatternTimeoutMillis());
        
    return db.build();
    }

    /**
     * Compares the top-level configuration and is the root of the tree. Every nested section
     * except federation is passed along with this instance, and two list-valued fields go through
     * diffCollection. The appends run in the order written, so diffs come out in that order, with
     * the sections after token last.
     */
    private DiffResult accessConfigurationImpl(AccessConfigurationImpl object, AccessConfigurationImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        appendDiffResult(db, "cluster", diffInternalClass(this, ConfigClusterImpl.class, object.getCluster(), other.getCluster()));
        db.append("crtGraceMillisBetweenWrites", object.getCrtGraceMillisBetweenWrites(), other.getCrtGraceMillisBetweenWrites());
        appendDiffResult(db, "db", diffInternalClass(this, ConfigDbImpl.class, object.getDb(), other.getDb()));
        appendDiffResult(db, "environments", diffInternalClass(this, ConfigEnvironmentImpl.class, object.getEnvironments(), other.getEnvironments()));
        appendDiffResult(db, "events", diffInternalClass(this, ConfigEventsImpl.class, object.getEvents(), other.getEvents()));
        // The federation field is passed in place of this, so ConfigFederationImpl is looked up in
        // that object's own table and needs no entry in the constructor here.
        appendDiffResult(db, "federation", diffInternalClass(orgJfrogAccessServerConfigMappingFederation, ConfigFederationImpl.class, object.getFederation(), other.getFederation()));
        appendDiffResult(db, "frontend", diffInternalClass(this, ConfigFrontendImpl.class, object.getFrontend(), other.getFrontend()));
        db.append("globalRoleLimit", object.getGlobalRoleLimit(), other.getGlobalRoleLimit());
        // diffCollection gets the element class plus a function, v -> v.getId(), that maps each
        // template to its id; configIntegrationTemplateImpl still compares id as a field of each
        // template.
        appendDiffResult(db, "integrationTemplates", diffCollection(this, ConfigIntegrationTemplateImpl.class, v -> v.getId(), object.getIntegrationTemplates(), other.getIntegrationTemplates()));
        db.append("integrationsEnabled", object.getIntegrationsEnabled(), other.getIntegrationsEnabled());
        // Licenses are handled the same way, with v -> v.getServerName() as the function;
        // configLicenseImpl also compares serverName and key for each license.
        appendDiffResult(db, "licenses", diffCollection(this, ConfigLicenseImpl.class, v -> v.getServerName(), object.getLicenses(), other.getLicenses()));
        db.append("maxConfigFilesToRetain", object.getMaxConfigFilesToRetain(), other.getMaxConfigFilesToRetain());
        appendDiffResult(db, "multiTenant", diffInternalClass(this, ConfigMultiTenantImpl.class, object.getMultiTenant(), other.getMultiTenant()));
        appendDiffResult(db, "notifications", diffInternalClass(this, ConfigNotificationsImpl.class, object.getNotifications(), other.getNotifications()));
        appendDiffResult(db, "project", diffInternalClass(this, ConfigProjectImpl.class, object.getProject(), other.getProject()));
        appendDiffResult(db, "proxy", diffInternalClass(this, ConfigProxyImpl.class, object.getProxy(), other.getProxy()));
        db.append("schemaVersion", object.getSchemaVersion(), other.getSchemaVersion());
        appendDiffResult(db, "security", diffInternalClass(this, ConfigSecurityImpl.class, object.getSecurity(), other.getSecurity()));
        appendDiffResult(db, "task", diffInternalClass(this, ConfigTaskImpl.class, object.getTask(), other.getTask()));
        appendDiffResult(db, "token", diffInternalClass(this, ConfigTokenImpl.class, object.getToken(), other.getToken()))
    ;
        appendDiffResult(db, "centralIntegrations", diffInternalClass(this, ConfigCentralIntegrationImpl.class, object.getCentralIntegrations(), other.getCentralIntegrations()));
        appendDiffResult(db, "lifecycles", diffInternalClass(this, ConfigLifecyclesImpl.class, object.getLifecycles(), other.getLifecycles()));
        appendDiffResult(db, "permissions", diffInternalClass(this, ConfigPermissionsImpl.class, object.getPermissions(), other.getPermissions()));
        appendDiffResult(db, "clientCache", diffInternalClass(this, ConfigClientCacheImpl.class, object.getClientCache(), other.getClientCache()));
        appendDiffResult(db, "clientMinVersions", diffInternalClass(this, ConfigClientMinVersionsImpl.class, object.getClientMinVersions(), other.getClientMinVersions()));
        
    return db.build();
    }

    /**
     * Reached from configAuthenticationImpl under "mtls". All seven values sit in one chain, so
     * their diffs appear in this order.
     */
    private DiffResult configMtlsImpl(ConfigMtlsImpl object, ConfigMtlsImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("allowUserToAccessProfile", object.getAllowUserToAccessProfile(), other.getAllowUserToAccessProfile())
        .append("cacheExpirySecs", object.getCacheExpirySecs(), other.getCacheExpirySecs())
        .append("enabled", object.getEnabled(), other.getEnabled())
        .append("extractionRegex", object.getExtractionRegex(), other.getExtractionRegex())
        .append("headerName", object.getHeaderName(), other.getHeaderName())
        .append("noAutoCreateUsers", object.getNoAutoCreateUsers(), other.getNoAutoCreateUsers())
        .append("syncLdapGroups", object.getSyncLdapGroups(), other.getSyncLdapGroups())
    ;
        
    return db.build();
    }

    /**
     * The nested cache section sits between baseLoginDelayMillis and clientLoginSuspensionEnabled.
     * maxLoginDelayIncorrectAttempts is appended after the chain and comes last.
     */
    private DiffResult configUserLockPolicyImpl(ConfigUserLockPolicyImpl object, ConfigUserLockPolicyImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("adminPasswordExpirable", object.getAdminPasswordExpirable(), other.getAdminPasswordExpirable())
        .append("attempts", object.getAttempts(), other.getAttempts())
        .append("baseLoginDelayMillis", object.getBaseLoginDelayMillis(), other.getBaseLoginDelayMillis());
        appendDiffResult(db, "cache", diffInternalClass(this, ConfigUserLockPolicyCacheImpl.class, object.getCache(), other.getCache()));
        db.append("clientLoginSuspensionEnabled", object.getClientLoginSuspensionEnabled(), other.getClientLoginSuspensionEnabled())
        .append("maxLoginDelayMillis", object.getMaxLoginDelayMillis(), other.getMaxLoginDelayMillis())
        .append("passwordExpiryDays", object.getPasswordExpiryDays(), other.getPasswordExpiryDays())
        .append("secondsToUnlock", object.getSecondsToUnlock(), other.getSecondsToUnlock())
    ;
        db.append("maxLoginDelayIncorrectAttempts", object.getMaxLoginDelayIncorrectAttempts(), other.getMaxLoginDelayIncorrectAttempts());
        
    return db.build();
    }

    /**
     * Reached from configNotificationsImpl under "passwordExpiry". For example, daysBefore 7
     * against 14 with enabled equal gives one diff.
     */
    private DiffResult configNotificationPasswordExpiryImpl(ConfigNotificationPasswordExpiryImpl object, ConfigNotificationPasswordExpiryImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("daysBefore", object.getDaysBefore(), other.getDaysBefore())
        .append("enabled", object.getEnabled(), other.getEnabled())
    ;
        
    return db.build();
    }

    /**
     * The key "ConfigBacOfficeTokenCacheImpl" in the constructor is spelled exactly like this
     * class's simple name. Any change to either spelling without the other breaks the lookup from
     * configBackOfficeImpl.
     */
    private DiffResult configBacOfficeTokenCacheImpl(ConfigBacOfficeTokenCacheImpl object, ConfigBacOfficeTokenCacheImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("expireAfterWriteSeconds", object.getExpireAfterWriteSeconds(), other.getExpireAfterWriteSeconds())
        .append("maximumSize", object.getMaximumSize(), other.getMaximumSize())
    ;
        
    return db.build();
    }

    /**
     * Reached from configTokenImpl under "revocation". Each of the two thresholds is compared
     * independently.
     */
    private DiffResult configTokenRevocationImpl(ConfigTokenRevocationImpl object, ConfigTokenRevocationImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("minimumRevocableExpiry", object.getMinimumRevocableExpiry(), other.getMinimumRevocableExpiry())
        .append("revocableExpiryThreshold", object.getRevocableExpiryThreshold(), other.getRevocableExpiryThreshold())
    ;
        
    return db.build();
    }

    /**
     * Reached from configLdapGroupImpl under "search". It is the deepest section below security on
     * the ldap branch.
     */
    private DiffResult configLdapGroupSearchImpl(ConfigLdapGroupSearchImpl object, ConfigLdapGroupSearchImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("disableAttributesLimitation", object.getDisableAttributesLimitation(), other.getDisableAttributesLimitation())
        .append("filterThreshold", object.getFilterThreshold(), other.getFilterThreshold())
    ;
        
    return db.build();
    }

    /**
     * The nested request section is appended first, then synchronizeLdapGroups and
     * persistUserGroups in separate statements.
     */
    private DiffResult configSamlImpl(ConfigSamlImpl object, ConfigSamlImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        appendDiffResult(db, "request", diffInternalClass(this, ConfigSamlRequestImpl.class, object.getRequest(), other.getRequest()))
    ;
        db.append("synchronizeLdapGroups", object.getSynchronizeLdapGroups(), other.getSynchronizeLdapGroups());
        db.append("persistUserGroups", object.getPersistUserGroups(), other.getPersistUserGroups());
        
    return db.build();
    }

    /**
     * Reached from configTokenImpl under "cache" without a cast. It has the same pair of values as
     * the other cache types.
     */
    private DiffResult configTokenCacheImpl(ConfigTokenCacheImpl object, ConfigTokenCacheImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("expireAfterWriteSeconds", object.getExpireAfterWriteSeconds(), other.getExpireAfterWriteSeconds())
        .append("maximumSize", object.getMaximumSize(), other.getMaximumSize())
    ;
        
    return db.build();
    }

    /**
     * Both getCache values are cast to ConfigBacOfficeTokenCacheImpl before the nested call.
     * keyIds is compared as one value, after issuerId.
     */
    private DiffResult configBackOfficeImpl(ConfigBackOfficeImpl object, ConfigBackOfficeImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        appendDiffResult(db, "cache", diffInternalClass(this, ConfigBacOfficeTokenCacheImpl.class, (ConfigBacOfficeTokenCacheImpl) object.getCache(), (ConfigBacOfficeTokenCacheImpl) other.getCache()));
        db.append("issuerId", object.getIssuerId(), other.getIssuerId())
        .append("keyIds", object.getKeyIds(), other.getKeyIds())
    ;
        
    return db.build();
    }

    /**
     * Reached from configClusterImpl under "sync". All nine values sit in one chain, so a change
     * to several of them gives several diffs in this order.
     */
    private DiffResult configSyncImpl(ConfigSyncImpl object, ConfigSyncImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("backoffMaxDelayMillis", object.getBackoffMaxDelayMillis(), other.getBackoffMaxDelayMillis())
        .append("exponentialBackoffMultiplier", object.getExponentialBackoffMultiplier(), other.getExponentialBackoffMultiplier())
        .append("forceGrpc", object.getForceGrpc(), other.getForceGrpc())
        .append("forceRest", object.getForceRest(), other.getForceRest())
        .append("maximumFutureTimeDiffMillis", object.getMaximumFutureTimeDiffMillis(), other.getMaximumFutureTimeDiffMillis())
        .append("numberOfRetries", object.getNumberOfRetries(), other.getNumberOfRetries())
        .append("socketTimeoutMillis", object.getSocketTimeoutMillis(), other.getSocketTimeoutMillis())
        .append("startupSanityRetry", object.getStartupSanityRetry(), other.getStartupSanityRetry())
        .append("timeoutMillis", object.getTimeoutMillis(), other.getTimeoutMillis())
    ;
        
    return db.build();
    }

    /**
     * Only the expiry is compared. Reached from configGroupsImpl after the cast in that method.
     */
    private DiffResult configGroupCacheImpl(ConfigGroupCacheImpl object, ConfigGroupCacheImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("expireAfterWriteSeconds", object.getExpireAfterWriteSeconds(), other.getExpireAfterWriteSeconds())
    ;
        
    return db.build();
    }

    /**
     * Reached from configTaskImpl under "heartbeat". The two values are compared independently.
     */
    private DiffResult configHeartbeatImpl(ConfigHeartbeatImpl object, ConfigHeartbeatImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("considerStaleSeconds", object.getConsiderStaleSeconds(), other.getConsiderStaleSeconds())
        .append("intervalSeconds", object.getIntervalSeconds(), other.getIntervalSeconds())
    ;
        
    return db.build();
    }

    /**
     * cacheExpirySecs is appended after the chain, so it follows groupBatchSize and
     * validationFactorsEnabled in the result.
     */
    private DiffResult configCrowdImpl(ConfigCrowdImpl object, ConfigCrowdImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("groupBatchSize", object.getGroupBatchSize(), other.getGroupBatchSize())
        .append("validationFactorsEnabled", object.getValidationFactorsEnabled(), other.getValidationFactorsEnabled())
    ;
        db.append("cacheExpirySecs", object.getCacheExpirySecs(), other.getCacheExpirySecs());
        
    return db.build();
    }

    /**
     * Delegates entirely to the nested cache comparison, passing getCache without a cast.
     */
    private DiffResult configJwksImpl(ConfigJwksImpl object, ConfigJwksImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        appendDiffResult(db, "cache", diffInternalClass(this, ConfigJwksCacheImpl.class, object.getCache(), other.getCache()))
    ;
        
    return db.build();
    }

    /**
     * Delegates entirely to the nested passwordExpiry section.
     */
    private DiffResult configNotificationsImpl(ConfigNotificationsImpl object, ConfigNotificationsImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        appendDiffResult(db, "passwordExpiry", diffInternalClass(this, ConfigNotificationPasswordExpiryImpl.class, object.getPasswordExpiry(), other.getPasswordExpiry()))
    ;
        
    return db.build();
    }

    /**
     * bidiTimeoutMillis and the nested cache come before the chained values. dbBatchSize,
     * migrateBitsetActionsOnBootstrap and the nested v2 section follow the chain and close the
     * result.
     */
    private DiffResult configProjectImpl(ConfigProjectImpl object, ConfigProjectImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("bidiTimeoutMillis", object.getBidiTimeoutMillis(), other.getBidiTimeoutMillis());
        appendDiffResult(db, "cache", diffInternalClass(this, ConfigProjectCacheImpl.class, object.getCache(), other.getCache()));
        db.append("connectTimeoutMillis", object.getConnectTimeoutMillis(), other.getConnectTimeoutMillis())
        .append("minStorageQuotaBytes", object.getMinStorageQuotaBytes(), other.getMinStorageQuotaBytes())
        .append("roleLimit", object.getRoleLimit(), other.getRoleLimit())
        .append("socketTimeoutMillis", object.getSocketTimeoutMillis(), other.getSocketTimeoutMillis())
    ;
        db.append("dbBatchSize", object.getDbBatchSize(), other.getDbBatchSize());
        db.append("migrateBitsetActionsOnBootstrap", object.getMigrateBitsetActionsOnBootstrap(), other.getMigrateBitsetActionsOnBootstrap());
        appendDiffResult(db, "v2", diffInternalClass(this, ConfigV2Impl.class, object.getV2(), other.getV2()));
        
    return db.build();
    }

    /**
     * Reached from configUserLockPolicyImpl under "cache". It has the same expiry and size pair as
     * the other cache types.
     */
    private DiffResult configUserLockPolicyCacheImpl(ConfigUserLockPolicyCacheImpl object, ConfigUserLockPolicyCacheImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("expireAfterWriteSeconds", object.getExpireAfterWriteSeconds(), other.getExpireAfterWriteSeconds())
        .append("maximumSize", object.getMaximumSize(), other.getMaximumSize())
    ;
        
    return db.build();
    }

    /**
     * Reached from accessConfigurationImpl under "events". The three values are compared
     * independently.
     */
    private DiffResult configEventsImpl(ConfigEventsImpl object, ConfigEventsImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("connectionTimeoutSeconds", object.getConnectionTimeoutSeconds(), other.getConnectionTimeoutSeconds())
        .append("enabled", object.getEnabled(), other.getEnabled())
        .append("tokenRotationSeconds", object.getTokenRotationSeconds(), other.getTokenRotationSeconds())
    ;
        
    return db.build();
    }

    /**
     * Has no leaf values: the result consists of the join section followed by the sync section.
     */
    private DiffResult configClusterImpl(ConfigClusterImpl object, ConfigClusterImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        appendDiffResult(db, "join", diffInternalClass(this, ConfigJoinImpl.class, object.getJoin(), other.getJoin()));
        appendDiffResult(db, "sync", diffInternalClass(this, ConfigSyncImpl.class, object.getSync(), other.getSync()))
    ;
        
    return db.build();
    }

    /**
     * The single field persistentExpiryThreshold decides the result. Reached from configTokenImpl
     * under "persistency".
     */
    private DiffResult configTokenPersistencyImpl(ConfigTokenPersistencyImpl object, ConfigTokenPersistencyImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("persistentExpiryThreshold", object.getPersistentExpiryThreshold(), other.getPersistentExpiryThreshold())
    ;
        
    return db.build();
    }

    /**
     * Compares key and serverName for each license passed from the licenses collection, in that
     * order.
     */
    private DiffResult configLicenseImpl(ConfigLicenseImpl object, ConfigLicenseImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("key", object.getKey(), other.getKey())
        .append("serverName", object.getServerName(), other.getServerName())
    ;
        
    return db.build();
    }

    /**
     * Instance field initializers run in textual order before the constructor body, so this is set
     * before any map lambda can run, even though it is declared near the end. Each
     * DiffFunctionsImpl creates its own federation instance with new.
     */
    private DiffFunctions orgJfrogAccessServerConfigMappingFederation = new org.jalrenor.access.server.config.mapping.federation.DiffFunctionsImpl();
  
    /**
     * Reached from configTaskImpl under "casOutboxPartitionMaintenance". Only intervalSeconds is
     * compared.
     */
    private DiffResult configCasOutboxPartitionMaintenanceImpl(ConfigCasOutboxPartitionMaintenanceImpl object, ConfigCasOutboxPartitionMaintenanceImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("intervalSeconds", object.getIntervalSeconds(), other.getIntervalSeconds());
    return db.build();
    }

    /**
     * The four leaf values are compared first, then the integrations collection. That collection
     * goes to diffCollection with v -> v.getType() as its per-element function.
     */
    private DiffResult configCentralIntegrationImpl(ConfigCentralIntegrationImpl object, ConfigCentralIntegrationImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("centralRequestRetries", object.getCentralRequestRetries(), other.getCentralRequestRetries());
        db.append("centralRequestSocketTimeoutMs", object.getCentralRequestSocketTimeoutMs(), other.getCentralRequestSocketTimeoutMs());
        db.append("centralRequestConnectTimeoutMs", object.getCentralRequestConnectTimeoutMs(), other.getCentralRequestConnectTimeoutMs());
        db.append("enabled", object.getEnabled(), other.getEnabled());
        appendDiffResult(db, "integrations", diffCollection(this, ConfigCentralIntegrationItemImpl.class, v -> v.getType(), object.getIntegrations(), other.getIntegrations()));
    return db.build();
    }

    /**
     * Compares every value of a central integration item, type included, in the order written.
     */
    private DiffResult configCentralIntegrationItemImpl(ConfigCentralIntegrationItemImpl object, ConfigCentralIntegrationItemImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("type", object.getType(), other.getType());
        db.append("name", object.getName(), other.getName());
        db.append("redirectUri", object.getRedirectUri(), other.getRedirectUri());
        db.append("callbackUri", object.getCallbackUri(), other.getCallbackUri());
        db.append("revocationUri", object.getRevocationUri(), other.getRevocationUri());
        db.append("externalUri", object.getExternalUri(), other.getExternalUri());
    return db.build();
    }

    /**
     * The result names the third value "groups", but it is read from getGroups_2.
     */
    private DiffResult configClaimMappingImpl(ConfigClaimMappingImpl object, ConfigClaimMappingImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("email", object.getEmail(), other.getEmail());
        db.append("username", object.getUsername(), other.getUsername());
        db.append("groups", object.getGroups_2(), other.getGroups_2());
    return db.build();
    }

    /**
     * Has no leaf values; its result is the nested ttlSeconds section alone.
     */
    private DiffResult configClientCacheImpl(ConfigClientCacheImpl object, ConfigClientCacheImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        appendDiffResult(db, "ttlSeconds", diffInternalClass(this, ConfigClientCacheTtlSecondsImpl.class, object.getTtlSeconds(), other.getTtlSeconds()));
    return db.build();
    }

    /**
     * The single field global decides the result. Reached from configClientCacheImpl under
     * "ttlSeconds".
     */
    private DiffResult configClientCacheTtlSecondsImpl(ConfigClientCacheTtlSecondsImpl object, ConfigClientCacheTtlSecondsImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("global", object.getGlobal(), other.getGlobal());
    return db.build();
    }

    /**
     * Four nested sections, each with its own class token. The label, not the class name, is what
     * the result reports; for example, "projectAppTrustPolicyRoleActions" pairs with
     * ConfigClientProjectAppTrustPolicyRolesRequiredVersionsImpl.
     */
    private DiffResult configClientMinVersionsImpl(ConfigClientMinVersionsImpl object, ConfigClientMinVersionsImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        appendDiffResult(db, "projectDestinationRoles", diffInternalClass(this, ConfigClientProjectDestinationRolesRequiredVersionsImpl.class, object.getProjectDestinationRoles(), other.getProjectDestinationRoles()));
        appendDiffResult(db, "projectApplicationAdminRoles", diffInternalClass(this, ConfigClientProjectApplicationAdminRolesRequiredVersionsImpl.class, object.getProjectApplicationAdminRoles(), other.getProjectApplicationAdminRoles()));
        appendDiffResult(db, "projectMlRoleActions", diffInternalClass(this, ConfigClientProjectMlRoleActionsRequiredVersionsImpl.class, object.getProjectMlRoleActions(), other.getProjectMlRoleActions()));
        appendDiffResult(db, "projectAppTrustPolicyRoleActions", diffInternalClass(this, ConfigClientProjectAppTrustPolicyRolesRequiredVersionsImpl.class, object.getProjectAppTrustPolicyRoleActions(), other.getProjectAppTrustPolicyRoleActions()));
    return db.build();
    }

    /**
     * Compares the same four values as the other three RequiredVersions types:
     * excludeForAllVersions and one value each for go, java and nodejs.
     */
    private DiffResult configClientProjectAppTrustPolicyRolesRequiredVersionsImpl(ConfigClientProjectAppTrustPolicyRolesRequiredVersionsImpl object, ConfigClientProjectAppTrustPolicyRolesRequiredVersionsImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("excludeForAllVersions", object.getExcludeForAllVersions(), other.getExcludeForAllVersions());
        db.append("go", object.getGo(), other.getGo());
        db.append("java", object.getJava(), other.getJava());
        db.append("nodejs", object.getNodejs(), other.getNodejs());
    return db.build();
    }

    /**
     * Same four values as the other RequiredVersions types. Reached from
     * configClientMinVersionsImpl under "projectApplicationAdminRoles".
     */
    private DiffResult configClientProjectApplicationAdminRolesRequiredVersionsImpl(ConfigClientProjectApplicationAdminRolesRequiredVersionsImpl object, ConfigClientProjectApplicationAdminRolesRequiredVersionsImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("excludeForAllVersions", object.getExcludeForAllVersions(), other.getExcludeForAllVersions());
        db.append("go", object.getGo(), other.getGo());
        db.append("java", object.getJava(), other.getJava());
        db.append("nodejs", object.getNodejs(), other.getNodejs());
    return db.build();
    }

    /**
     * Same four values as the other RequiredVersions types. Reached under
     * "projectDestinationRoles".
     */
    private DiffResult configClientProjectDestinationRolesRequiredVersionsImpl(ConfigClientProjectDestinationRolesRequiredVersionsImpl object, ConfigClientProjectDestinationRolesRequiredVersionsImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("excludeForAllVersions", object.getExcludeForAllVersions(), other.getExcludeForAllVersions());
        db.append("go", object.getGo(), other.getGo());
        db.append("java", object.getJava(), other.getJava());
        db.append("nodejs", object.getNodejs(), other.getNodejs());
    return db.build();
    }

    /**
     * Same four values as the other RequiredVersions types. Reached under "projectMlRoleActions".
     */
    private DiffResult configClientProjectMlRoleActionsRequiredVersionsImpl(ConfigClientProjectMlRoleActionsRequiredVersionsImpl object, ConfigClientProjectMlRoleActionsRequiredVersionsImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("excludeForAllVersions", object.getExcludeForAllVersions(), other.getExcludeForAllVersions());
        db.append("go", object.getGo(), other.getGo());
        db.append("java", object.getJava(), other.getJava());
        db.append("nodejs", object.getNodejs(), other.getNodejs());
    return db.build();
    }

    /**
     * The single field prThreshold decides the result. Reached from configOIDCImpl under "github".
     */
    private DiffResult configGithubImpl(ConfigGithubImpl object, ConfigGithubImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("prThreshold", object.getPrThreshold(), other.getPrThreshold());
    return db.build();
    }

    /**
     * enabledCategories is compared as one value, so a change in it gives one diff.
     */
    private DiffResult configLifecyclesImpl(ConfigLifecyclesImpl object, ConfigLifecyclesImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("enabled", object.getEnabled(), other.getEnabled());
        db.append("enabledCategories", object.getEnabledCategories(), other.getEnabledCategories());
    return db.build();
    }

    /**
     * The four leaf values come first, then the nested claimMapping section.
     */
    private DiffResult configOauthImpl(ConfigOauthImpl object, ConfigOauthImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("autoPairUsers", object.getAutoPairUsers(), other.getAutoPairUsers());
        db.append("skipUserInfoCall", object.getSkipUserInfoCall(), other.getSkipUserInfoCall());
        db.append("useAccessToken", object.getUseAccessToken(), other.getUseAccessToken());
        db.append("populateGroupsFromToken", object.getPopulateGroupsFromToken(), other.getPopulateGroupsFromToken());
        appendDiffResult(db, "claimMapping", diffInternalClass(this, ConfigClaimMappingImpl.class, object.getClaimMapping(), other.getClaimMapping()));
    return db.build();
    }

    /**
     * Reached from configOIDCImpl under "cache". The two values are compared independently.
     */
    private DiffResult configOidcCacheImpl(ConfigOidcCacheImpl object, ConfigOidcCacheImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("expireAfterWriteSeconds", object.getExpireAfterWriteSeconds(), other.getExpireAfterWriteSeconds());
        db.append("maximumSize", object.getMaximumSize(), other.getMaximumSize());
    return db.build();
    }

    /**
     * Reached from accessConfigurationImpl under "permissions". The four values are compared in
     * the order written.
     */
    private DiffResult configPermissionsImpl(ConfigPermissionsImpl object, ConfigPermissionsImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("allowAdminAccessToPermissionsV1Api", object.getAllowAdminAccessToPermissionsV1Api(), other.getAllowAdminAccessToPermissionsV1Api());
        db.append("manageUserPermissionType", object.getManageUserPermissionType(), other.getManageUserPermissionType());
        db.append("manageUserCanAssignAnonymous", object.getManageUserCanAssignAnonymous(), other.getManageUserCanAssignAnonymous());
        db.append("manageUserAnonymousActions", object.getManageUserAnonymousActions(), other.getManageUserAnonymousActions());
    return db.build();
    }

    /**
     * The single field considerStaleSeconds decides the result. Reached from configTaskImpl under
     * "staleServerCleanup".
     */
    private DiffResult configStaleServerCleanupImpl(ConfigStaleServerCleanupImpl object, ConfigStaleServerCleanupImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("considerStaleSeconds", object.getConsiderStaleSeconds(), other.getConsiderStaleSeconds());
    return db.build();
    }

    /**
     * Reached from configSecurityImpl under "tokenExpiryWorkerNotification". It is a separate
     * class from the one handled by configTokenExpiryNotificationImpl.
     */
    private DiffResult configTokenExpiryWorkerNotificationImpl(ConfigTokenExpiryWorkerNotificationImpl object, ConfigTokenExpiryWorkerNotificationImpl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("cron", object.getCron(), other.getCron());
        db.append("enabled", object.getEnabled(), other.getEnabled());
        db.append("noticePeriodInDays", object.getNoticePeriodInDays(), other.getNoticePeriodInDays());
    return db.build();
    }

    /**
     * Reached from configProjectImpl under "v2". The six values are compared in the order written.
     */
    private DiffResult configV2Impl(ConfigV2Impl object, ConfigV2Impl other){
    DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("enabledEntities", object.getEnabledEntities(), other.getEnabledEntities());
        db.append("v2Only", object.getV2Only(), other.getV2Only());
        db.append("clientEnabled", object.getClientEnabled(), other.getClientEnabled());
        db.append("v2Internal", object.getV2Internal(), other.getV2Internal());
        db.append("clientShareWithAllEnabled", object.getClientShareWithAllEnabled(), other.getClientShareWithAllEnabled());
        db.append("forceDisableV2Only", object.getForceDisableV2Only(), other.getForceDisableV2Only());
    return db.build();
    }

    /**
     * Registers each private method under its class's simple name. Each lambda casts both Object
     * arguments to that class and delegates. A key must equal the simple name exactly: a
     * misspelled key makes diffFor throw for that class, and a missing one makes containsClass
     * return false. Lambdas only capture this and run after construction finishes.
     */
    public DiffFunctionsImpl(){ diffFunctions.put("ConfigStaleAdminRevokeImpl", (object, other)-> configStaleAdminRevokeImpl((ConfigStaleAdminRevokeImpl) object, (ConfigStaleAdminRevokeImpl) other)); diffFunctions.put("ConfigUsersCacheImpl", (object, other)-> configUsersCacheImpl((ConfigUsersCacheImpl) object, (ConfigUsersCacheImpl) other)); diffFunctions.put("ConfigDbImpl", (object, other)-> configDbImpl((ConfigDbImpl) object, (ConfigDbImpl) other)); diffFunctions.put("ConfigAffectedEntityExtractorImpl", (object, other)-> configAffectedEntityExtractorImpl((ConfigAffectedEntityExtractorImpl) object, (ConfigAffectedEntityExtractorImpl) other)); diffFunctions.put("ConfigJfrogClientLoginCacheImpl", (object, other)-> configJfrogClientLoginCacheImpl((ConfigJfrogClientLoginCacheImpl) object, (ConfigJfrogClientLoginCacheImpl) other)); diffFunctions.put("ConfigAwsImpl", (object, other)-> configAwsImpl((ConfigAwsImpl) object, (ConfigAwsImpl) other)); diffFunctions.put("ConfigGroupsImpl", (object, other)-> configGroupsImpl((ConfigGroupsImpl) object, (ConfigGroupsImpl) other)); diffFunctions.put("ConfigIntegrationTemplateImpl", (object, other)-> configIntegrationTemplateImpl((ConfigIntegrationTemplateImpl) object, (ConfigIntegrationTemplateImpl) other)); diffFunctions.put("ConfigProjectCacheImpl", (object, other)-> configProjectCacheImpl((ConfigProjectCacheImpl) object, (ConfigProjectCacheImpl) other)); diffFunctions.put("ConfigSamlRequestImpl", (object, other)-> configSamlRequestImpl((ConfigSamlRequestImpl) object, (ConfigSamlRequestImpl) other)); diffFunctions.put("ConfigJfrogClientLoginImpl", (object, other)-> configJfrogClientLoginImpl((ConfigJfrogClientLoginImpl) object, (ConfigJfrogClientLoginImpl) other)); diffFunctions.put("ConfigSamlRequestCacheImpl", (object, other)-> configSamlRequestCacheImpl((ConfigSamlRequestCacheImpl) object, (ConfigSamlRequestCacheImpl) other)); diffFunctions.put("ConfigProxyImpl", (object, other)-> configProxyImpl((ConfigProxyImpl) object, (ConfigProxyImpl) other)); diffFunctions.put("ConfigTaskImpl", (object, other)-> configTaskImpl((ConfigTaskImpl) object, (ConfigTaskImpl) other)); diffFunctions.put("ConfigFrontendImpl", (object, other)-> configFrontendImpl((ConfigFrontendImpl) object, (ConfigFrontendImpl) other)); diffFunctions.put("ConfigAuthenticationImpl", (object, other)-> configAuthenticationImpl((ConfigAuthenticationImpl) object, (ConfigAuthenticationImpl) other)); diffFunctions.put("ConfigJwksCacheImpl", (object, other)-> configJwksCacheImpl((ConfigJwksCacheImpl) object, (ConfigJwksCacheImpl) other)); diffFunctions.put("ConfigAuditImpl", (object, other)-> configAuditImpl((ConfigAuditImpl) object, (ConfigAuditImpl) other)); diffFunctions.put("ConfigJoinImpl", (object, other)-> configJoinImpl((ConfigJoinImpl) object, (ConfigJoinImpl) other)); diffFunctions.put("ConfigLdapGroupImpl", (object, other)-> configLdapGroupImpl((ConfigLdapGroupImpl) object, (ConfigLdapGroupImpl) other)); diffFunctions.put("ConfigSecurityImpl", (object, other)-> configSecurityImpl((ConfigSecurityImpl) object, (ConfigSecurityImpl) other)); diffFunctions.put("ConfigTokenImpl", (object, other)-> configTokenImpl((ConfigTokenImpl) object, (ConfigTokenImpl) other)); diffFunctions.put("ConfigLdapImpl", (object, other)-> configLdapImpl((ConfigLdapImpl) object, (ConfigLdapImpl) other)); diffFunctions.put("ConfigInviteLimitationsImpl", (object, other)-> configInviteLimitationsImpl((ConfigInviteLimitationsImpl) object, (ConfigInviteLimitationsImpl) other)); diffFunctions.put("ConfigCleanUnusedLicensesImpl", (object, other)-> configCleanUnusedLicensesImpl((ConfigCleanUnusedLicensesImpl) object, (ConfigCleanUnusedLicensesImpl) other)); diffFunctions.put("ConfigTokenExpiryNotificationImpl", (object, other)-> configTokenExpiryNotificationImpl((ConfigTokenExpiryNotificationImpl) object, (ConfigTokenExpiryNotificationImpl) other)); diffFunctions.put("ConfigScimImpl", (object, other)-> configScimImpl((ConfigScimImpl) object, (ConfigScimImpl) other)); diffFunctions.put("ConfigUsersImpl", (object, other)-> configUsersImpl((ConfigUsersImpl) object, (ConfigUsersImpl) other)); diffFunctions.put("ConfigLdapPagingImpl", (object, other)-> configLdapPagingImpl((ConfigLdapPagingImpl) object, (ConfigLdapPagingImpl) other)); diffFunctions.put("ConfigEnvironmentImpl", (object, other)-> configEnvironmentImpl((ConfigEnvironmentImpl) object, (ConfigEnvironmentImpl) other)); diffFunctions.put("ConfigMultiTenantImpl", (object, other)-> configMultiTenantImpl((ConfigMultiTenantImpl) object, (ConfigMultiTenantImpl) other)); diffFunctions.put("ConfigMultiFactorAuthenticationImpl", (object, other)-> configMultiFactorAuthenticationImpl((ConfigMultiFactorAuthenticationImpl) object, (ConfigMultiFactorAuthenticationImpl) other)); diffFunctions.put("ConfigOIDCImpl", (object, other)-> configOIDCImpl((ConfigOIDCImpl) object, (ConfigOIDCImpl) other)); diffFunctions.put("AccessConfigurationImpl", (object, other)-> accessConfigurationImpl((AccessConfigurationImpl) object, (AccessConfigurationImpl) other)); diffFunctions.put("ConfigMtlsImpl", (object, other)-> configMtlsImpl((ConfigMtlsImpl) object, (ConfigMtlsImpl) other)); diffFunctions.put("ConfigUserLockPolicyImpl", (object, other)-> configUserLockPolicyImpl((ConfigUserLockPolicyImpl) object, (ConfigUserLockPolicyImpl) other)); diffFunctions.put("ConfigNotificationPasswordExpiryImpl", (object, other)-> configNotificationPasswordExpiryImpl((ConfigNotificationPasswordExpiryImpl) object, (ConfigNotificationPasswordExpiryImpl) other)); diffFunctions.put("ConfigBacOfficeTokenCacheImpl", (object, other)-> configBacOfficeTokenCacheImpl((ConfigBacOfficeTokenCacheImpl) object, (ConfigBacOfficeTokenCacheImpl) other)); diffFunctions.put("ConfigTokenRevocationImpl", (object, other)-> configTokenRevocationImpl((ConfigTokenRevocationImpl) object, (ConfigTokenRevocationImpl) other)); diffFunctions.put("ConfigLdapGroupSearchImpl", (object, other)-> configLdapGroupSearchImpl((ConfigLdapGroupSearchImpl) object, (ConfigLdapGroupSearchImpl) other)); diffFunctions.put("ConfigSamlImpl", (object, other)-> configSamlImpl((ConfigSamlImpl) object, (ConfigSamlImpl) other)); diffFunctions.put("ConfigTokenCacheImpl", (object, other)-> configTokenCacheImpl((ConfigTokenCacheImpl) object, (ConfigTokenCacheImpl) other)); diffFunctions.put("ConfigBackOfficeImpl", (object, other)-> configBackOfficeImpl((ConfigBackOfficeImpl) object, (ConfigBackOfficeImpl) other)); diffFunctions.put("ConfigSyncImpl", (object, other)-> configSyncImpl((ConfigSyncImpl) object, (ConfigSyncImpl) other)); diffFunctions.put("ConfigGroupCacheImpl", (object, other)-> configGroupCacheImpl((ConfigGroupCacheImpl) object, (ConfigGroupCacheImpl) other)); diffFunctions.put("ConfigHeartbeatImpl", (object, other)-> configHeartbeatImpl((ConfigHeartbeatImpl) object, (ConfigHeartbeatImpl) other)); diffFunctions.put("ConfigCrowdImpl", (object, other)-> configCrowdImpl((ConfigCrowdImpl) object, (ConfigCrowdImpl) other)); diffFunctions.put("ConfigJwksImpl", (object, other)-> configJwksImpl((ConfigJwksImpl) object, (ConfigJwksImpl) other)); diffFunctions.put("ConfigNotificationsImpl", (object, other)-> configNotificationsImpl((ConfigNotificationsImpl) object, (ConfigNotificationsImpl) other)); diffFunctions.put("ConfigProjectImpl", (object, other)-> configProjectImpl((ConfigProjectImpl) object, (ConfigProjectImpl) other)); diffFunctions.put("ConfigUserLockPolicyCacheImpl", (object, other)-> configUserLockPolicyCacheImpl((ConfigUserLockPolicyCacheImpl) object, (ConfigUserLockPolicyCacheImpl) other)); diffFunctions.put("ConfigEventsImpl", (object, other)-> configEventsImpl((ConfigEventsImpl) object, (ConfigEventsImpl) other)); diffFunctions.put("ConfigClusterImpl", (object, other)-> configClusterImpl((ConfigClusterImpl) object, (ConfigClusterImpl) other)); diffFunctions.put("ConfigTokenPersistencyImpl", (object, other)-> configTokenPersistencyImpl((ConfigTokenPersistencyImpl) object, (ConfigTokenPersistencyImpl) other)); diffFunctions.put("ConfigLicenseImpl", (object, other)-> configLicenseImpl((ConfigLicenseImpl) object, (ConfigLicenseImpl) other)); diffFunctions.put("ConfigCasOutboxPartitionMaintenanceImpl", (object, other)-> configCasOutboxPartitionMaintenanceImpl((ConfigCasOutboxPartitionMaintenanceImpl) object, (ConfigCasOutboxPartitionMaintenanceImpl) other)); diffFunctions.put("ConfigCentralIntegrationImpl", (object, other)-> configCentralIntegrationImpl((ConfigCentralIntegrationImpl) object, (ConfigCentralIntegrationImpl) other)); diffFunctions.put("ConfigCentralIntegrationItemImpl", (object, other)-> configCentralIntegrationItemImpl((ConfigCentralIntegrationItemImpl) object, (ConfigCentralIntegrationItemImpl) other)); diffFunctions.put("ConfigClaimMappingImpl", (object, other)-> configClaimMappingImpl((ConfigClaimMappingImpl) object, (ConfigClaimMappingImpl) other)); diffFunctions.put("ConfigClientCacheImpl", (object, other)-> configClientCacheImpl((ConfigClientCacheImpl) object, (ConfigClientCacheImpl) other)); diffFunctions.put("ConfigClientCacheTtlSecondsImpl", (object, other)-> configClientCacheTtlSecondsImpl((ConfigClientCacheTtlSecondsImpl) object, (ConfigClientCacheTtlSecondsImpl) other)); diffFunctions.put("ConfigClientMinVersionsImpl", (object, other)-> configClientMinVersionsImpl((ConfigClientMinVersionsImpl) object, (ConfigClientMinVersionsImpl) other)); diffFunctions.put("ConfigClientProjectAppTrustPolicyRolesRequiredVersionsImpl", (object, other)-> configClientProjectAppTrustPolicyRolesRequiredVersionsImpl((ConfigClientProjectAppTrustPolicyRolesRequiredVersionsImpl) object, (ConfigClientProjectAppTrustPolicyRolesRequiredVersionsImpl) other)); diffFunctions.put("ConfigClientProjectApplicationAdminRolesRequiredVersionsImpl", (object, other)-> configClientProjectApplicationAdminRolesRequiredVersionsImpl((ConfigClientProjectApplicationAdminRolesRequiredVersionsImpl) object, (ConfigClientProjectApplicationAdminRolesRequiredVersionsImpl) other)); diffFunctions.put("ConfigClientProjectDestinationRolesRequiredVersionsImpl", (object, other)-> configClientProjectDestinationRolesRequiredVersionsImpl((ConfigClientProjectDestinationRolesRequiredVersionsImpl) object, (ConfigClientProjectDestinationRolesRequiredVersionsImpl) other)); diffFunctions.put("ConfigClientProjectMlRoleActionsRequiredVersionsImpl", (object, other)-> configClientProjectMlRoleActionsRequiredVersionsImpl((ConfigClientProjectMlRoleActionsRequiredVersionsImpl) object, (ConfigClientProjectMlRoleActionsRequiredVersionsImpl) other)); diffFunctions.put("ConfigGithubImpl", (object, other)-> configGithubImpl((ConfigGithubImpl) object, (ConfigGithubImpl) other)); diffFunctions.put("ConfigLifecyclesImpl", (object, other)-> configLifecyclesImpl((ConfigLifecyclesImpl) object, (ConfigLifecyclesImpl) other)); diffFunctions.put("ConfigOauthImpl", (object, other)-> configOauthImpl((ConfigOauthImpl) object, (ConfigOauthImpl) other)); diffFunctions.put("ConfigOidcCacheImpl", (object, other)-> configOidcCacheImpl((ConfigOidcCacheImpl) object, (ConfigOidcCacheImpl) other)); diffFunctions.put("ConfigPermissionsImpl", (object, other)-> configPermissionsImpl((ConfigPermissionsImpl) object, (ConfigPermissionsImpl) other)); diffFunctions.put("ConfigStaleServerCleanupImpl", (object, other)-> configStaleServerCleanupImpl((ConfigStaleServerCleanupImpl) object, (ConfigStaleServerCleanupImpl) other)); diffFunctions.put("ConfigTokenExpiryWorkerNotificationImpl", (object, other)-> configTokenExpiryWorkerNotificationImpl((ConfigTokenExpiryWorkerNotificationImpl) object, (ConfigTokenExpiryWorkerNotificationImpl) other)); diffFunctions.put("ConfigV2Impl", (object, other)-> configV2Impl((ConfigV2Impl) object, (ConfigV2Impl) other)); }
    
}
