package org.jalrenor.access.server.model.mapping;

import com.fasterxml.jackson.databind.module.SimpleModule;

import org.jalrenor.access.server.config.immutable.ConfigCentralIntegrationItem;
import org.jalrenor.access.server.config.mapping.ConfigCentralIntegrationItemImpl;
import org.jalrenor.access.server.config.mapping.ConfigLicenseImpl;
import org.jalrenor.access.server.config.mapping.federation.ConfigFederationServerImpl;
import org.jalrenor.access.server.config.mapping.federation.ConfigFederationServiceIdMappingImpl;
import org.jalrenor.access.server.config.mutable.MutableConfigLicense;
import org.jalrenor.access.server.config.mutable.federation.MutableConfigFederationServer;
import org.jalrenor.access.server.config.mutable.federation.MutableConfigFederationServiceIdMapping;

/**
 * Lets the YAML config mapper build concrete classes for properties typed as the mutable
 * federation interfaces, the central integration items and the licences, which Jackson cannot instantiate on its own.
 */
public class ConfigMappingModule extends SimpleModule {

    public ConfigMappingModule() {
        addAbstractTypeMapping(MutableConfigFederationServer.class, ConfigFederationServerImpl.class);
        addAbstractTypeMapping(MutableConfigFederationServiceIdMapping.class, ConfigFederationServiceIdMappingImpl.class);
        addAbstractTypeMapping(ConfigCentralIntegrationItem.class, ConfigCentralIntegrationItemImpl.class);
        addAbstractTypeMapping(MutableConfigLicense.class, ConfigLicenseImpl.class);
    }
}
