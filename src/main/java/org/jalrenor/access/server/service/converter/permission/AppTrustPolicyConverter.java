/*
 * Ties the "apptrust_policy" converter type to the legacy APPTRUST_POLICY resource type, and
 * leaves every other conversion step to LegacyPermissionConverterByType.
 */
package org.jalrenor.access.server.service.converter.permission;

import jakarta.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.ResourceType;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AppTrustPolicyConverter extends LegacyPermissionConverterByType {

    @Nonnull
    @Override
    protected String getConverterType() {
        return "apptrust_policy";
    }

    @Override
    protected ResourceType getLegacyResourceType() {
        return ResourceType.APPTRUST_POLICY;
    }
}
