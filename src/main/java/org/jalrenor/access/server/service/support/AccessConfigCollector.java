/*
 * Produces the current access configuration as YAML for the support bundle's conf section, with
 * the top-level licenses entry removed. The content step reads the configuration string from the
 * configuration service, parses it into a tree, drops that key and writes the tree back out. An
 * empty result yields the inherited failure outcome. The output file is named
 * access.config.latest.yml.
 */
package org.jalrenor.access.server.service.support;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Strings;

import org.jalrenor.access.server.model.mapping.jackson.ModelMappingHelper;
import org.jalrenor.access.server.service.configuration.ConfigurationService;
import org.jalrenor.access.server.service.support.config.AccessConfigConfiguration;
import org.jalrenor.common.YamlUtils;
import org.jalrenor.support.common.core.AbstractGenericContentCollector;
import org.jalrenor.support.common.core.exceptions.BundleConfigurationException;
import org.jalrenor.support.common.utils.StringBuilderWrapper;

public class AccessConfigCollector extends AbstractGenericContentCollector<AccessConfigConfiguration> {

    private ConfigurationService configurationService;

    private final YamlUtils yamlUtils = ModelMappingHelper.createAccessYamlUtils();

    protected AccessConfigCollector(ConfigurationService configurationService) {
        super("conf");
        this.configurationService = configurationService;
    }

    @Override
    protected StringBuilderWrapper doProduceContent(AccessConfigConfiguration configuration) {
        // A null or empty serialized string gives the failure result instead of an empty file.
        String accessConfig = getAccessConfigWithoutLicense();
        if (!Strings.isNullOrEmpty(accessConfig)) {
            return new StringBuilderWrapper(accessConfig);
        }
        return failure();
    }

    @Override
    protected void doEnsureConfiguration(AccessConfigConfiguration configuration) throws BundleConfigurationException {
    }

    protected String getFileName() {
        return "access.config.latest.yml";
    }

    private String getAccessConfig() {
        return configurationService.getAccessConfigurationAsString();
    }

    private String getAccessConfigWithoutLicense() {
        // The parsed tree is cast to ObjectNode on the next line, so the stored configuration must
        // have a mapping at its top level. Removing a licenses key that is absent leaves the tree
        // unchanged.
        JsonNode accessConfiguration = yamlUtils.readTree(getAccessConfig());
        ((ObjectNode) accessConfiguration).remove("licenses");
        return yamlUtils.valueToString(accessConfiguration);
    }
}
