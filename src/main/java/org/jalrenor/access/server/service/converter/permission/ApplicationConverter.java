/*
 * Ties the "application" converter type to the legacy APPLICATION resource type, and leaves every
 * other conversion step to LegacyPermissionConverterByType.
 */
package org.jalrenor.access.server.service.converter.permission;

import jakarta.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.ResourceType;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ApplicationConverter extends LegacyPermissionConverterByType {

    @Nonnull
    @Override
    protected String getConverterType() {
        return "application";
    }

    @Override
    protected ResourceType getLegacyResourceType() {
        return ResourceType.APPLICATION;
    }
}
