/*
 * Builds a YAML document with a single security mapping that holds the settings reported by every
 * injected AuthSettingCollector, and hands it to the bundle's conf section as
 * access.security.latest.yml. Spring supplies the collector list, and each collector's collect
 * result is placed under its own setting name. With no collectors, or none returning data, the
 * output is just an empty security mapping.
 */
package org.jalrenor.access.server.service.support;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;

import org.jalrenor.access.server.model.mapping.jackson.ModelMappingHelper;
import org.jalrenor.access.server.service.auth.AuthSettingCollector;
import org.jalrenor.access.server.service.support.config.AccessConfigConfiguration;
import org.jalrenor.common.YamlUtils;
import org.jalrenor.support.common.core.AbstractGenericContentCollector;
import org.jalrenor.support.common.core.exceptions.BundleConfigurationException;
import org.jalrenor.support.common.utils.StringBuilderWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Collects the authentication providers' settings into the security configuration file.
 */
@Component
public class AuthProviderConfigCollector extends AbstractGenericContentCollector<AccessConfigConfiguration> {
    private static final Logger log = LoggerFactory.getLogger(AuthProviderConfigCollector.class);
    private static final String SECURITY_KEY = "security";
    private final List<AuthSettingCollector> providerCollectors;
    private final YamlUtils yamlUtils = ModelMappingHelper.createAccessYamlUtils();

    @Autowired
    public AuthProviderConfigCollector(List<AuthSettingCollector> providerCollectors) {
        super("conf");
        this.providerCollectors = providerCollectors;
    }

    @Override
    protected StringBuilderWrapper doProduceContent(AccessConfigConfiguration configuration) {
        // Converting a map to a tree gives a mutable ObjectNode under the security key, which the
        // loop fills in place. securityNode is serialized afterwards, so the additions appear in
        // the output.
        JsonNode securityNode = yamlUtils.valueToTree(Map.of(SECURITY_KEY, Map.of()));
        ObjectNode configs = (ObjectNode) securityNode.get(SECURITY_KEY);
        providerCollectors.forEach(collector -> {
                    JsonNode collected = collector.collect();
                    // Null results are skipped, so a provider with nothing to report adds no key.
                    // If two collectors share a setting name, the later one in list order replaces
                    // the earlier.
                    if (collected != null) {
                        configs.set(collector.getSettingName(), collected);
                    }
                }
        );
        return new StringBuilderWrapper(yamlUtils.valueToString(securityNode));
    }

    @Override
    protected void doEnsureConfiguration(AccessConfigConfiguration configuration) throws BundleConfigurationException {
    }

    protected String getFileName() {
        return "access.security.latest.yml";
    }

    protected Logger getLog() {
        return log;
    }
}
