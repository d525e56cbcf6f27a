/*
 * Mutable root configuration. Scalar values are boxed fields that read as fixed defaults when
 * null, and each subtree is a section object created with the instance and held final, so section
 * getters never return null. Setters pass values through ConfigArgUtils checks before storing
 * them. Lombok's equals compares the raw fields without the base class, so a null value and an
 * explicit default read the same through the getters but are not equal.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.config.mapping.federation.ConfigFederationImpl;
import org.jalrenor.access.server.config.mutable.MutableAccessConfiguration;
import org.jalrenor.access.server.config.mutable.MutableConfigLicense;
import org.jalrenor.access.server.service.configuration.migration.AccessConfigMigrationVersion;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

/**
 * Root of the access configuration document (the YAML kept in the database).
 */
@GenerateDiffFunction
@EqualsAndHashCode(callSuper = false)
public class AccessConfigurationImpl extends ConfigImplBase<AccessConfiguration> implements MutableAccessConfiguration {
    /**
     * A primitive, so it reads as 0 until set. Only the defaults constructor puts the latest
     * migration version here.
     */
    private int schemaVersion;
    /**
     * The boxed fields below use null to mean unset; the getters turn null into 5000, 50, 10 and
     * true respectively.
     */
    private Long crtGraceMillisBetweenWrites;
    private Integer globalRoleLimit;
    private Integer maxConfigFilesToRetain;
    private Boolean integrationsEnabled;
    /**
     * Both lists may be null; the two getters handle null differently, one with a fresh list and
     * one with List.of().
     */
    private List<ConfigIntegrationTemplateImpl> integrationTemplates;
    private List<ConfigLicenseImpl> licenses;

    /**
     * Final and created up front, so a path such as task.heartbeat.interval-seconds always gets
     * past the root. Sections are changed in place, never replaced.
     */
    private final ConfigClusterImpl cluster = new ConfigClusterImpl();
    private final ConfigDbImpl db = new ConfigDbImpl();
    private final ConfigEnvironmentImpl environments = new ConfigEnvironmentImpl();
    private final ConfigEventsImpl events = new ConfigEventsImpl();
    private final ConfigFederationImpl federation = new ConfigFederationImpl();
    private final ConfigFrontendImpl frontend = new ConfigFrontendImpl();
    private final ConfigMultiTenantImpl multiTenant = new ConfigMultiTenantImpl();
    private final ConfigNotificationsImpl notifications = new ConfigNotificationsImpl();
    private final ConfigProjectImpl project = new ConfigProjectImpl();
    private final ConfigProxyImpl proxy = new ConfigProxyImpl();
    private final ConfigSecurityImpl security = new ConfigSecurityImpl();
    private final ConfigTaskImpl task = new ConfigTaskImpl();
    private final ConfigTokenImpl token = new ConfigTokenImpl();
    private final ConfigCentralIntegrationImpl centralIntegrations = new ConfigCentralIntegrationImpl();
    private final ConfigLifecyclesImpl lifecycles = new ConfigLifecyclesImpl();
    private final ConfigPermissionsImpl permissions = new ConfigPermissionsImpl();
    private final ConfigClientCacheImpl clientCache = new ConfigClientCacheImpl();
    private final ConfigClientMinVersionsImpl clientMinVersions = new ConfigClientMinVersionsImpl();

    /**
     * An empty document: every value reads as its default and the schema version is unset (0).
     */
    public AccessConfigurationImpl() {
        // Passes false, so schemaVersion stays 0.
        this(false);
    }

    /**
     * @param defaults true for the default configuration of a new installation, which is at the latest schema
     *                 version
     */
    public AccessConfigurationImpl(boolean defaults) {
        // Without defaults, the version stays 0 until setSchemaVersion is called.
        if (defaults) {
            schemaVersion = AccessConfigMigrationVersion.getLatestVersion();
        }
    }

    @Override
    public int getSchemaVersion() {
        return schemaVersion;
    }

    /**
     * Stored with no range check, unlike the setters below.
     */
    public void setSchemaVersion(int schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    @Override
    public long getCrtGraceMillisBetweenWrites() {
        // A document without this value yields 5000; one that sets 0 yields 0.
        return Optional.ofNullable(crtGraceMillisBetweenWrites).orElse(5000L);
    }

    public void setCrtGraceMillisBetweenWrites(Long crtGraceMillisBetweenWrites) {
        // Checked with requireNonNegative under its YAML name before storing.
        this.crtGraceMillisBetweenWrites = ConfigArgUtils.requireNonNegative(crtGraceMillisBetweenWrites,
                "crt-grace-millis-between-writes");
    }

    @Override
    public int getGlobalRoleLimit() {
        // Unset reads as 50.
        return Optional.ofNullable(globalRoleLimit).orElse(50);
    }

    public void setGlobalRoleLimit(Integer globalRoleLimit) {
        this.globalRoleLimit = ConfigArgUtils.requireNonNegative(globalRoleLimit, "global-role-limit");
    }

    @Override
    public int getMaxConfigFilesToRetain() {
        // Unset reads as 10.
        return Optional.ofNullable(maxConfigFilesToRetain).orElse(10);
    }

    public void setMaxConfigFilesToRetain(Integer maxConfigFilesToRetain) {
        // Uses requirePositive, where the two setters above use requireNonNegative.
        this.maxConfigFilesToRetain = ConfigArgUtils.requirePositive(maxConfigFilesToRetain,
                "max-config-files-to-retain");
    }

    @Override
    public boolean getIntegrationsEnabled() {
        // Unset reads as true, so integrations stay on unless the document sets false.
        return Optional.ofNullable(integrationsEnabled).orElse(true);
    }

    public void setIntegrationsEnabled(Boolean integrationsEnabled) {
        // Stored with no check; storing null brings the getter back to its default.
        this.integrationsEnabled = integrationsEnabled;
    }

    /**
     * A copy, so a caller may add to the list without changing the configuration.
     */
    @Override
    public List<ConfigIntegrationTemplateImpl> getIntegrationTemplates() {
        // A new ArrayList on each call, empty when unset. The copy is shallow, so the template
        // objects are shared with the configuration.
        return integrationTemplates == null ? new ArrayList<>() : new ArrayList<>(integrationTemplates);
    }

    public void setIntegrationTemplates(List<ConfigIntegrationTemplateImpl> integrationTemplates) {
        // Keeps the caller's list itself, so later changes to that list show up in the copies the
        // getter returns.
        this.integrationTemplates = integrationTemplates;
    }

    @Override
    public List<ConfigLicenseImpl> getLicenses() {
        // Returns the stored list itself, not a copy; when unset it returns List.of(), which
        // rejects changes.
        return licenses == null ? List.of() : licenses;
    }

    @Override
    public void setLicenses(List<? extends MutableConfigLicense> licenses) {
        // Null clears the value. Otherwise requireType checks the elements against
        // ConfigLicenseImpl, the field's element type, and the result is copied, so the caller's
        // list is not kept.
        this.licenses = licenses == null ? null
                : new ArrayList<>(ConfigArgUtils.requireType(licenses, ConfigLicenseImpl.class, "licenses"));
    }

    @Override
    public ConfigClusterImpl getCluster() {
        // Returns the live section, so callers change the configuration through it; the same holds
        // for every section getter below.
        return cluster;
    }

    @Override
    public ConfigDbImpl getDb() {
        return db;
    }

    @Override
    public ConfigEnvironmentImpl getEnvironments() {
        return environments;
    }

    @Override
    public ConfigEventsImpl getEvents() {
        return events;
    }

    @Override
    public ConfigFederationImpl getFederation() {
        return federation;
    }

    @Override
    public ConfigFrontendImpl getFrontend() {
        return frontend;
    }

    @Override
    public ConfigMultiTenantImpl getMultiTenant() {
        return multiTenant;
    }

    @Override
    public ConfigNotificationsImpl getNotifications() {
        return notifications;
    }

    @Override
    public ConfigProjectImpl getProject() {
        return project;
    }

    @Override
    public ConfigProxyImpl getProxy() {
        return proxy;
    }

    @Override
    public ConfigSecurityImpl getSecurity() {
        return security;
    }

    @Override
    public ConfigTaskImpl getTask() {
        return task;
    }

    @Override
    public ConfigTokenImpl getToken() {
        return token;
    }

    @Override
    public ConfigCentralIntegrationImpl getCentralIntegrations() {
        return centralIntegrations;
    }

    @Override
    public ConfigLifecyclesImpl getLifecycles() {
        return lifecycles;
    }

    @Override
    public ConfigPermissionsImpl getPermissions() {
        return permissions;
    }

    @Override
    public ConfigClientMinVersionsImpl getClientMinVersions() {
        return clientMinVersions;
    }

    @Override
    public ConfigClientCacheImpl getClientCache() {
        return clientCache;
    }
}
