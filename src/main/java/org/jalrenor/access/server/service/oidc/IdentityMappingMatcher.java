package org.jalrenor.access.server.service.oidc;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.ToIntFunction;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.IdentityMapping;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;

@Component
@Slf4j
public class IdentityMappingMatcher {
    private final IdentityMappingService identityMappingService;
    private final AntPathMatcher antPathMatcher;


    public IdentityMappingMatcher(IdentityMappingService identityMappingService) {

        this.identityMappingService = identityMappingService;
        antPathMatcher = new AntPathMatcher();
    }

    /**
     * Get the matching identity mapping based on the claims and other parameters
     * If mappingName is provided, use the specific identity mapping, after verifying claims match
     * If isGithub is true, use the GitHub provider name
     * If projectKey is provided, look for identity mappings with that project key
     *
     * @param providerName OIDC provider name
     * @param projectKey   Project key (can be null)
     * @param claims       Map with claims
     * @param mappingName  Specific identity mapping name (can be null)
     * @param isGithub     Is the provider GitHub
     * @return Matching identity mapping or empty Optional if none found
     */
    Optional<IdentityMapping> getMatchingIdentityMapping(String providerName, @Nullable String projectKey, Map<String, Object> claims, String mappingName, boolean isGithub) {
        // Mappings are tried in the order getIdentityMappings returns, and the first whose claims
        // all match wins. That order decides which mapping applies when several would match.
        List<IdentityMapping> toCheck = getIdentityMappings(projectKey, providerName, mappingName, isGithub);
        return toCheck.stream()
                .filter(m -> isClaimsMatch(claims, m.claims()))
                .peek(m -> log.debug("Found matching claim {}", m.name()))
                .findFirst();
    }

    /**
     * Get the list of identity mappings based on the provider name
     * If the provider is GitHub, return a list with a single identity mapping
     * Otherwise, retrieve all identity mappings for the provider
     *
     * @param projectKey   The project key
     * @param providerName The OIDC provider name
     * @param mappingName  The identity mapping name (can be null or empty)
     * @param isGithub     True if the provider is GitHub
     * @return List of IdentityMapping objects
     */
    private List<IdentityMapping> getIdentityMappings(String projectKey, String providerName, String mappingName, boolean isGithub) {
        // The GitHub flag takes precedence, so mappingName is ignored for GitHub providers. At
        // most one mapping is looked up by key.
        if (isGithub) {
            return identityMappingService.getIdentityMapping("oidc.github.identitymapping." + providerName)
                    .map(List::of)
                    .orElse(Collections.emptyList());
        } else if (StringUtils.isNotBlank(mappingName)) {
            // Only reached for a non-blank mappingName. A missing mapping yields an empty list, so
            // the result is empty rather than falling back to the other mappings.
            return identityMappingService.getIdentityMapping("oidc.identitymapping." + providerName + "." + mappingName)
                    .map(List::of)
                    .orElse(Collections.emptyList());
        } else {
            // The filter keeps a mapping when no project key was requested, when the mapping has
            // no project key or has "default" (any case), or when the keys are equal. The sort
            // puts project-specific mappings first, then lower priority values, then older created
            // values.
            return identityMappingService.getAllIdentityMappings(providerName,
                    mapping -> StringUtils.isBlank(projectKey)
                            || StringUtils.isBlank(mapping.projectKey())
                            || "default".equalsIgnoreCase(mapping.projectKey())
                            || Objects.equals(projectKey, mapping.projectKey()),
                    Comparator.comparingInt(projectKeyComparator(projectKey))
                            .thenComparingInt(IdentityMapping::priority)
                            .thenComparingLong(IdentityMapping::created));
        }
    }

    /**
     * A blank or "default" request returns 0 for every mapping, so priority and created alone
     * decide the order. Otherwise a non-null key other than "default" returns -1, which places
     * project-specific mappings ahead of shared ones.
     */
    private ToIntFunction<IdentityMapping> projectKeyComparator(String projectKey) {
        return value -> {
            if (StringUtils.isBlank(projectKey) || "default".equalsIgnoreCase(projectKey)) {
                return 0;
            }
            return (value.projectKey() != null && !"default".equalsIgnoreCase(value.projectKey())) ? -1 : 1;
        };
    }

    /**
     * Check if the claims in the token match the claims in the identity mapping
     *
     * @param claims        Token claims
     * @param mappingClaims Identity mapping claims
     * @return True if claims match
     */
    private boolean isClaimsMatch(Map<String, Object> claims, Map<String, Object> mappingClaims) {
        // Every mapping claim must match (AND). Extra token claims are ignored, and an empty
        // mapping claim map matches any token.
        for (var mappingClaim : mappingClaims.entrySet()) {
            // A claim that is absent or present with a null value both fail the match.
            var tokenClaimValue = claims.getOrDefault(mappingClaim.getKey(), null);
            var mappingClaimValue = mappingClaim.getValue();
            if (tokenClaimValue == null) {
                log.trace("Claim {} not found in token", mappingClaim.getKey());
                return false;
            }

            // A collection-valued token claim is compared against either a single pattern or a
            // list of patterns.
            if (tokenClaimValue instanceof Collection<?> tokenClaimValues) {
                if (!allMatchOrContains(tokenClaimValues, mappingClaimValue)) {
                    logFailure(mappingClaimValue, tokenClaimValues);
                    return false;
                }
            } else if (mappingClaimValue instanceof Collection<?> mappingClaimValues) {
                if (!anyMatch(tokenClaimValue, mappingClaimValues)) {
                    logFailure(mappingClaimValue, tokenClaimValue);
                    return false;
                }
            } else if (!antPathMatcher.match(mappingClaimValue.toString(), tokenClaimValue.toString())) {
                logFailure(mappingClaimValue, tokenClaimValue);
                return false;
            }
        }
        return true;
    }

    /**
     * Check if all token claims match the mapping claim value
     *
     * @param tokenClaimValues All token claims values
     * @param mappingClaimValue Mapping claim value (can be a single value or a collection)
     * @return True if all token claims match the mapping claim value
     */
    private boolean allMatchOrContains(Collection<?> tokenClaimValues, Object mappingClaimValue) {
        if (mappingClaimValue instanceof Collection<?> mappingClaimValues) {
            return allMatch(tokenClaimValues, mappingClaimValues);
        } else {
            return contains(tokenClaimValues, mappingClaimValue);
        }
    }

    /**
     * Check if the token claims contains the mapping claim value
     * If the token claims contains the mapping claim value, return true
     * Otherwise, check if any of the token claims match the mapping claim value
     *
     * @param tokenClaimValues  All token claims values
     * @param mappingClaimValue Mapping claim value (can be a single value or a collection)
     * @return True if the token claims contains the mapping claim value
     */
    private boolean contains(Collection<?> tokenClaimValues, Object mappingClaimValue) {
        // we first check if the mapping claim value is contained in the token claim values
        // thus improve performances (no need to iterate over all token claims values)
        if (tokenClaimValues.contains(mappingClaimValue)) {
            // An exact equals hit avoids pattern matching altogether. Otherwise one element
            // matching the pattern is enough, and both sides are compared through toString().
            return true;
        }

        //then we check if any of the token claim values match the mapping : we do not care which one is matching, so no need to iterate over all tokens
        boolean matched = false;
        for (var tokenClaim : tokenClaimValues) {
            if (antPathMatcher.match(mappingClaimValue.toString(), Objects.toString(tokenClaim, null))) {
                matched = true;
                break;
            }
        }

        if (!matched) {
            logFailure(mappingClaimValue, tokenClaimValues);
        }
        return matched;
    }

    /**
     * Check if all token claims matches every mapping claim values
     *
     * @param tokenClaimValues   All token claims values
     * @param mappingClaimValues All mapping claim values
     * @return True if all token claims matches every mapping claim values
     */
    private boolean allMatch(Collection<?> tokenClaimValues, Collection<?> mappingClaimValues) {
        // we first check if the mapping claim values are strictly contained in the token claim values
        // thus improve performances (no need to iterate over all mapping claims)
        if (tokenClaimValues.containsAll(mappingClaimValues)) {
            // An empty mapping list is contained in any token list, so it always matches.
            return true;
        }

        //if both collections aren't of the same size, we can't have all collection contains the same elements
        if (tokenClaimValues.size() != mappingClaimValues.size()) {
            // Pattern matching is only tried when both lists have the same size. For example,
            // token [a, b, c] against mapping ["a*"] fails here, because only exact containment
            // can pass with differing sizes.
            return false;
        }

        //then we iterate over all mapping claim values and check if any of the token claim match
        // we do not care which token matches, so no need to iterate over all tokens
        //as soon as one mapping claim values does not match any of the token claim, we can return false without checking all other tokens
        boolean matched = false;
        // Each mapping pattern needs at least one matching token value. The same token value may
        // satisfy several patterns.
        for (var mappingClaim : mappingClaimValues) {
            matched = false;
            for (var tokenClaim : tokenClaimValues) {
                if (antPathMatcher.match(mappingClaim.toString(), tokenClaim.toString())) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                return matched;
            }
        }
        return matched;
    }

    /**
     * Check if any of the mapping claim values match the token claim
     *
     * @param tokenClaim         Token claim value
     * @param mappingClaimValues All mapping claim values
     * @return True if any of the mapping claim values match the token claim
     */
    private boolean anyMatch(Object tokenClaim, Collection<?> mappingClaimValues) {
        // An empty mapping list never matches. Both sides are compared through toString().
        for (var mappingClaim : mappingClaimValues) {
            if (antPathMatcher.match(mappingClaim.toString(), tokenClaim.toString())) {
                return true;
            }
        }
        return false;
    }

    private void logFailure(Object mappingClaimValue, Object tokenClaimValue) {
        log.trace("Claim values {} does not match token claim {}", mappingClaimValue, tokenClaimValue);
    }
}
