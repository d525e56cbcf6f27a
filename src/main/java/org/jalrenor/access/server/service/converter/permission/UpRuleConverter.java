/*
 * Spring component for the UP rule resource type, keyed by that type's key; all action mapping is
 * inherited from the shared UP base.
 */
package org.jalrenor.access.server.service.converter.permission;

import org.jalrenor.access.common.ResourceType;
import org.springframework.stereotype.Component;

/**
 * Converter for AppTrust UP Rule Resources.
 */
@Component
public class UpRuleConverter extends AppTrustUpResourceConverter {

    @Override
    protected String getConverterType() {
        return ResourceType.UP_RULE.getKey();
    }
}
