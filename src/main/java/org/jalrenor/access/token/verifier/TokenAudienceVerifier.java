/*
 * Decides whether any of a token's audiences names a service, either directly or after expansion
 * through a helper mapping from one audience string to a set of others. Each candidate is cut at
 * its first "/" and split on "@" into a type and an instance. Each part matches either
 * case-insensitively or through the "*" wildcard.
 */
package org.jalrenor.access.token.verifier;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ServiceId;

/**
 * Matches token audiences ("serviceType@instanceId", either part may be "*", optionally followed
 * by "/nodes/...") against a service id.
 */
public final class TokenAudienceVerifier {

    private static final String ANY = "*";

    private TokenAudienceVerifier() {
    }

    public static Optional<String> getMatchingAudience(List<String> audiences, ServiceId serviceId,
                                                       Map<String, Set<String>> helperServiceIdMapping) {
        // Keeps instance checking on.
        return getMatchingAudience(audiences, serviceId, helperServiceIdMapping, false);
    }

    /**
     * The first audience that names the service, directly or through the helper mapping (an
     * audience equal to a "from" entry also counts as each of its "to" entries).
     */
    public static Optional<String> getMatchingAudience(List<String> audiences, ServiceId serviceId,
                                                       Map<String, Set<String>> helperServiceIdMapping,
                                                       boolean instanceVerifyDisabled) {
        // A token without audiences matches nothing.
        if (audiences == null) {
            return Optional.empty();
        }
        return audiences.stream()
                .filter(audience -> Stream.concat(Stream.of(audience), mapped(helperServiceIdMapping, audience))
                        .anyMatch(candidate -> matches(candidate, serviceId, instanceVerifyDisabled)))
                .findFirst();
    }

    private static Stream<String> mapped(Map<String, Set<String>> helperServiceIdMapping, String audience) {
        if (helperServiceIdMapping == null) {
            return Stream.empty();
        }
        // The lookup uses the audience string exactly as written, before the trimming that matches
        // applies.
        Collection<String> mapped = helperServiceIdMapping.get(audience);
        return mapped == null ? Stream.empty() : mapped.stream();
    }

    private static boolean matches(String audience, ServiceId serviceId, boolean instanceVerifyDisabled) {
        if (audience == null) {
            return false;
        }
        // For "jfrt@01abc/nodes/n1" this gives ["jfrt", "01abc"]; "jfrt" alone, "a@b@c", or
        // "jfrt@" (split drops the trailing empty part) fails the length check.
        String[] parts = StringUtils.substringBefore(audience.trim(), "/").split("@");
        if (parts.length != 2) {
            return false;
        }
        boolean typeMatches = ANY.equals(parts[0]) || parts[0].equalsIgnoreCase(serviceId.getServiceType());
        // With instance checks disabled, "jfrt@other" still matches any jfrt service.
        boolean instanceMatches = instanceVerifyDisabled || ANY.equals(parts[1])
                || parts[1].equalsIgnoreCase(serviceId.getInstanceId());
        return typeMatches && instanceMatches;
    }
}
