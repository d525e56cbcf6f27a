/*
 * Read-only root of the access configuration tree: a few scalar values and one getter per section.
 * The first segment of an AccessConfigurationKey path names one of these getters, for example task
 * for getTask.
 */
package org.jalrenor.access.server.config.immutable;

import java.util.List;
import org.jalrenor.access.server.config.immutable.federation.ConfigFederation;

public interface AccessConfiguration {
    /**
     * AccessConfigurationImpl returns 0 when this is unset, and the latest migration version for
     * defaults.
     */
    int getSchemaVersion();
    long getCrtGraceMillisBetweenWrites();
    int getGlobalRoleLimit();
    int getMaxConfigFilesToRetain();
    boolean getIntegrationsEnabled();
    /**
     * The implementation returns a fresh copy here, but getLicenses returns its stored list.
     */
    List<? extends ConfigIntegrationTemplate> getIntegrationTemplates();
    List<? extends ConfigLicense> getLicenses();
    ConfigCluster getCluster();
    ConfigDb getDb();
    ConfigEnvironment getEnvironments();
    ConfigEvents getEvents();
    ConfigFederation getFederation();
    ConfigFrontend getFrontend();
    ConfigMultiTenant getMultiTenant();
    ConfigNotifications getNotifications();
    ConfigProject getProject();
    ConfigProxy getProxy();
    ConfigSecurity getSecurity();
    ConfigTask getTask();
    ConfigToken getToken();
    ConfigCentralIntegration getCentralIntegrations();
    ConfigLifecycles getLifecycles();
    ConfigPermissions getPermissions();
    ConfigClientCache getClientCache();
    ConfigClientMinVersions getClientMinVersions();
}
