/*
 * Acts as the primary password policy, starting with every injected building-block policy active
 * and, unless multi-tenancy is enabled, narrowing the active set to those named in the security
 * password-policy configuration. Each configuration change rebuilds the set by looking up each
 * configured key by policy type, handing the configured value to that policy as its argument and
 * skipping unknown keys with a warning. A read-write lock lets validations run concurrently while
 * keeping a rebuild from replacing the set during a check.
 */
package org.jalrenor.access.server.security.policy;

import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.security.policy.buildingblock.BuildingBlockPasswordPolicy;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Primary
@Service
public class ReadConfigPasswordPolicy extends CompoundPasswordPolicy {

    /**
     * Every injected policy keyed by its type, so configuration keys must match these types
     * exactly to take effect.
     */
    private final Map<String, BuildingBlockPasswordPolicy> allPolicies;
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    private static final Logger log = LoggerFactory.getLogger(ReadConfigPasswordPolicy.class);

    @Autowired
    public ReadConfigPasswordPolicy(List<BuildingBlockPasswordPolicy> buildingBlockPasswordPolicies,
                                    AccessInternalConfigurationService internalConfigurationService,
                                    MultiTenantService multiTenantService) {
        // Until configuration is applied, all injected policies are active.
        super(ImmutableSet.copyOf(buildingBlockPasswordPolicies));
        // Collectors.toMap throws IllegalStateException when two policies report the same type, so
        // construction fails on duplicates.
        this.allPolicies = buildingBlockPasswordPolicies.stream()
                .collect(Collectors.toMap(BuildingBlockPasswordPolicy::getType, Function.identity()));
        // With multi-tenancy enabled no listener is registered, so the full injected set stays in
        // force.
        if (multiTenantService.isEnabled()) {
            return;
        }
        // Each change to this configuration key replaces the active set with one built from the
        // new configuration.
        internalConfigurationService.registerAndExecute(
                AccessConfigurationKey.securityPasswordPolicy,
                diffResult -> setAccessConfiguration(diffResult.getNewConfiguration())
        );
    }

    private void setAccessConfiguration(AccessConfiguration accessConfiguration) {
        try {
            // The write lock waits for running validations to finish before the set is replaced.
            readWriteLock.writeLock().lock();
            this.setPolicies(filterPolicies(accessConfiguration));
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    private Set<BuildingBlockPasswordPolicy> filterPolicies(AccessConfiguration accessConfiguration) {
        Map<String, String> policies =
                accessConfiguration
                        .getSecurity()
                        .getPasswordPolicy();

        // A map with one known and one unknown key yields a one-policy set, and an empty map
        // leaves no policy active.
        return policies.entrySet().stream()
                .map(this::extractPolicy)
                .filter(Objects::nonNull) // Filter out unknown policies
                .collect(Collectors.toSet()
        );
    }

    private BuildingBlockPasswordPolicy extractPolicy(Map.Entry<String, String> entry) {
        BuildingBlockPasswordPolicy policy = allPolicies.get(entry.getKey());
        if (policy == null) {
            log.warn("Unknown password policy {} [{}], list of policies: {}",
                    entry.getKey(),
                    entry.getValue(),
                    String.join(", ", allPolicies.keySet()));
            return null;
        }
        // The shared policy instance is mutated, so it keeps the latest configured value, and this
        // runs under the write lock.
        policy.setArgument(entry.getValue());
        return policy;
    }

    @Override
    public void validatePassword(String password, User user, boolean createFlow) {
        try {
            // The read lock lets many validations run together but blocks a configuration swap
            // until they finish.
            readWriteLock.readLock().lock();
            super.validatePassword(password, user, createFlow);
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

}
