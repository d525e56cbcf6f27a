package org.jalrenor.access.server.service.server;

import com.google.common.collect.ImmutableSet;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import org.jalrenor.access.server.service.communication.federation.FederationEntityType;

/**
 * A federation target server. Null entity types mean the outbound configuration's global set.
 */
@Value
@Builder
@Jacksonized
public class FederationServer {
    String name;
    String url;
    Boolean active;
    ImmutableSet<FederationEntityType> entityTypesToSync;
    FederationPermissionFilters permissionFilters;
    FederationGroupFilters groupFilter;
    Boolean forceOverride;
}
