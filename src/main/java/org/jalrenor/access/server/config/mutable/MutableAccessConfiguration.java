/*
 * Writable view of the whole access configuration. It narrows each section getter of the read-only
 * parent to that section's mutable subtype, so code holding this interface can walk down and edit
 * nested settings in place. Licenses are the only section replaced as a whole through a setter.
 */
package org.jalrenor.access.server.config.mutable;

import java.util.List;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.config.mutable.federation.MutableConfigFederation;

public interface MutableAccessConfiguration extends AccessConfiguration {
    @Override
    List<? extends MutableConfigLicense> getLicenses();
    /**
     * Takes a list of mutable licenses, matching the wildcard type that getLicenses returns.
     */
    void setLicenses(List<? extends MutableConfigLicense> licenses);
    @Override
    MutableConfigCluster getCluster();
    @Override
    MutableConfigDb getDb();
    @Override
    MutableConfigEnvironment getEnvironments();
    @Override
    MutableConfigEvents getEvents();
    @Override
    MutableConfigFederation getFederation();
    @Override
    MutableConfigFrontend getFrontend();
    @Override
    MutableConfigMultiTenant getMultiTenant();
    @Override
    MutableConfigNotifications getNotifications();
    @Override
    MutableConfigProject getProject();
    @Override
    MutableConfigProxy getProxy();
    @Override
    MutableConfigSecurity getSecurity();
    @Override
    MutableConfigTask getTask();
    @Override
    MutableConfigToken getToken();
    @Override
    MutableConfigCentralIntegration getCentralIntegrations();
    @Override
    MutableConfigLifecycles getLifecycles();
    @Override
    MutableConfigPermissions getPermissions();
    @Override
    MutableConfigClientCache getClientCache();
    @Override
    MutableConfigClientMinVersions getClientMinVersions();
}
