/*
 * Validates a password by running it through every building-block policy in a set, in the set's
 * iteration order, and the set can be replaced later through setPolicies.
 */
package org.jalrenor.access.server.security.policy;

import java.util.Set;

import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.security.policy.buildingblock.BuildingBlockPasswordPolicy;

public class CompoundPasswordPolicy implements PasswordPolicy {

    Set<BuildingBlockPasswordPolicy> policies;

    CompoundPasswordPolicy(Set<BuildingBlockPasswordPolicy> policies) {
        this.policies = policies;
    }

    @Override
    public void validatePassword(String password, User user, boolean createFlow) {
        // With an empty set no check runs.
        policies.forEach(policy -> policy.validatePassword(password, user, createFlow));
    }

    public void setPolicies(Set<BuildingBlockPasswordPolicy> policies) {
        this.policies = policies;
    }
}
