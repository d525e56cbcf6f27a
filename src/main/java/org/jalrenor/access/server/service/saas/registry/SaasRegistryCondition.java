/*
 * Matches only when the registry client endpoints setting exists and holds more than whitespace, a
 * value SaasRegistryServiceImpl also requires to be non-blank.
 */
package org.jalrenor.access.server.service.saas.registry;

import com.jalrenor.sysconf.SysConfig;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.service.SystemConfigCondition;

public class SaasRegistryCondition extends SystemConfigCondition {

    @Override
    public boolean matches(SysConfig config) {
        return config.get("shared.multiTenant.saasRegistryClient.endpoints").filter(StringUtils::isNotBlank).isPresent();
    }
}
