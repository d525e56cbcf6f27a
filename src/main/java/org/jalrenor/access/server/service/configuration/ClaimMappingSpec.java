package org.jalrenor.access.server.service.configuration;

import lombok.Builder;
import lombok.Value;

/**
 * Names of the OAuth token claims that carry the user's email, username and groups.
 */
@Value
@Builder
public class ClaimMappingSpec {
    String email;
    String username;
    String groups;
}
