/*
 * Writable inbound federation settings. Both list getters are narrowed to mutable element types
 * but still return a Guava ImmutableList. This interface adds a setter only for the service id
 * mappings, so that list is changed by passing a whole new list to setServiceIdMapping.
 */
package org.jalrenor.access.server.config.mutable.federation;

import com.google.common.collect.ImmutableList;
import java.util.List;
import org.jalrenor.access.server.config.immutable.federation.ConfigFederationInbound;

public interface MutableConfigFederationInbound extends ConfigFederationInbound {
    @Override
    ImmutableList<? extends MutableConfigFederationServiceIdMapping> getServiceIdMapping();
    @Override
    ImmutableList<? extends MutableConfigFederationPermissionResourceRename> getPermissionsResourceRename();
    void setServiceIdMapping(List<? extends MutableConfigFederationServiceIdMapping> serviceIdMapping);
}
