/*
 * Spring component for the UP waiver resource type, keyed by that type's key; all action mapping
 * is inherited from the shared UP base.
 */
package org.jalrenor.access.server.service.converter.permission;

import org.jalrenor.access.common.ResourceType;
import org.springframework.stereotype.Component;

/**
 * Converter for AppTrust UP Waiver Resources.
 */
@Component
public class UpWaiverConverter extends AppTrustUpResourceConverter {

    @Override
    protected String getConverterType() {
        return ResourceType.UP_WAIVER.getKey();
    }
}
