package org.jalrenor.access.server.model.mapping;

import com.fasterxml.jackson.databind.module.SimpleModule;

import org.jalrenor.access.server.config.mapping.federation.ConfigFederationServerImpl;
import org.jalrenor.access.server.config.mapping.federation.ConfigFederationServiceIdMappingImpl;
import org.jalrenor.access.server.config.mutable.federation.MutableConfigFederationServer;
import org.jalrenor.access.server.config.mutable.federation.MutableConfigFederationServiceIdMapping;

/**
 * Lets the YAML config mapper build concrete classes for properties typed as the mutable
 * federation interfaces, which Jackson cannot instantiate on its own.
 */
public class ConfigMappingModule extends SimpleModule {

    public ConfigMappingModule() {
        addAbstractTypeMapping(MutableConfigFederationServer.class, ConfigFederationServerImpl.class);
        addAbstractTypeMapping(MutableConfigFederationServiceIdMapping.class, ConfigFederationServiceIdMappingImpl.class);
    }
}
