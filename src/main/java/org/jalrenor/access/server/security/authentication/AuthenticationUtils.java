/*
 * Static helpers for authentication code. One collects the usernames affected by a batch of
 * security changes. The other tells whether an authentication came from a login request by
 * inspecting its details object.
 */
package org.jalrenor.access.server.security.authentication;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.auth.LoginWebAuthenticationDetails;
import org.jalrenor.access.server.service.security.SecurityChanges;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.springframework.security.core.Authentication;

/**
 * Utilities relevant for authentication and authentication related requests.
 */
public final class AuthenticationUtils {

    private AuthenticationUtils() {}

    /**
     * Extracts usernames from a given {@code changes}
     */
    public static Set<String> extractUsernames(SecurityChanges changes) {
        // Keeps only user changes. A change with null diffs counts. A change whose diffs touch
        // only lastLoginTime or modified (case-insensitively) is dropped, so login bookkeeping
        // alone yields no names.
        return changes.getSecurityChangesList().stream()
                .filter(c -> c.getEntityType() == SecurityEntityType.users)
                .filter(securityChange -> securityChange.getDiffs() == null ||
                        securityChange.getDiffs().stream().anyMatch(dataDiff -> {
                            String fieldName = dataDiff.getFieldName();
                            return !fieldName.equalsIgnoreCase("lastLoginTime")
                                    && !fieldName.equalsIgnoreCase("modified");
                        }))
                .flatMap(c -> Stream.of(c.getOldData(), c.getData()))
                .filter(Objects::nonNull)
                .map(e -> ((User) e).getUsername())
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
    }

    /**
     * @param authentication the user authentication object
     * @return {@code true} if this authentication corresponds to a login request, {@code false} otherwise
     */
    public static boolean isLoginRequest(Authentication authentication) {
        // The instanceof check guards the cast. Details of any other type, or null details, give
        // false.
        return authentication.getDetails() instanceof LoginWebAuthenticationDetails
                && ((LoginWebAuthenticationDetails) authentication.getDetails()).isLoginRequest();
    }
}
