package org.jalrenor.access.server.service.server;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * Name patterns of the permissions federated to a server.
 */
@Value
@Builder
@Jacksonized
public class FederationPermissionFilters {
    List<String> includePatterns;
    List<String> excludePatterns;
}
