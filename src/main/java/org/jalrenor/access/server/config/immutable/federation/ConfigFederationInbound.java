package org.jalrenor.access.server.config.immutable.federation;

import com.google.common.collect.ImmutableList;
import java.util.Map;
import java.util.Set;

/**
 * Inbound federation settings: a timeout with retry and backoff bounds, service id mappings,
 * permission resource renames and two sync flags, all lists immutable.
 */
public interface ConfigFederationInbound {
    int getTimeoutMillis();
    int getExponentialBackoffMultiplier();
    int getNumberOfRetries();
    int getBackoffMaxDelayMillis();
    ImmutableList<? extends ConfigFederationServiceIdMapping> getServiceIdMapping();
    ImmutableList<? extends ConfigFederationPermissionResourceRename> getPermissionsResourceRename();
    boolean getForwardPropagation();
    boolean getAllowPartialEntitySync();
    /**
     * Not a get or is method, so AccessConfigurationKey's lookup can never reach it; it returns
     * the service id mapping as a map of sets.
     */
    Map<String, Set<String>> helperServiceIdMappingAsMap();
}
