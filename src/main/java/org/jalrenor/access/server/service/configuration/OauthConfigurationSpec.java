/*
 * An immutable, builder-made value of OAuth login flags, with the token claim names nested as a
 * ClaimMappingSpec.
 */
package org.jalrenor.access.server.service.configuration;

import lombok.Builder;
import lombok.Value;

/**
 * General OAuth login settings.
 */
@Value
@Builder
public class OauthConfigurationSpec {
    boolean autoPairUsers;
    boolean skipUserInfoCall;
    boolean useAccessToken;
    boolean populateGroupsFromToken;
    ClaimMappingSpec claimMapping;
}
