/*
 * Holds the multi-factor authentication settings: a list of authenticator providers and an
 * application name. The providers setter lowercases the list, drops duplicates and checks it
 * against the allowed set before storing it. Passing null clears the list instead. The getters
 * fall back to an empty list and a default name when nothing is set, and whether the feature is
 * enabled depends only on the stored list.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.EqualsAndHashCode;

import org.apache.commons.collections.CollectionUtils;
import org.jalrenor.access.server.config.immutable.ConfigMultiFactorAuthentication;
import org.jalrenor.access.server.config.mutable.MutableConfigMultiFactorAuthentication;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@EqualsAndHashCode(callSuper = false)
@GenerateDiffFunction
public class ConfigMultiFactorAuthenticationImpl extends ConfigImplBase<ConfigMultiFactorAuthentication> implements MutableConfigMultiFactorAuthentication {
    private static final Set<String> ALLOWED_PROVIDERS = Set.of("google");

    private List<String> authenticators;
    private String applicationName;

    @Override
    public List<String> getAuthenticators() {
        return Optional.ofNullable(authenticators).orElse(Collections.emptyList());
    }

    @Override
    public void setAuthenticators(List<String> authenticatorProviders) {
        // Normalising happens before the check, so two entries that differ only in case collapse
        // into one lowercase entry, and containsAll then tests that list. The error message quotes
        // the list as it was requested, not the normalised one.
        this.authenticators = authenticatorProviders == null ? null :
                ConfigArgUtils.requireSatisfies(ALLOWED_PROVIDERS::containsAll,
                        authenticatorProviders.stream()
                                .map(String::toLowerCase)
                                .distinct()
                                .toList(),
                        "Unrecognized authenticators; allowed: %s, requested: %s".formatted(ALLOWED_PROVIDERS, authenticatorProviders));
    }

    @Override
    public String getApplicationName() {
        return Optional.ofNullable(applicationName).orElse("JFrog Platform");
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    @Override
    public boolean isEnabled() {
        // This reads the field directly, so a null list and an empty list both count as disabled.
        return CollectionUtils.isNotEmpty(authenticators);
    }

}
