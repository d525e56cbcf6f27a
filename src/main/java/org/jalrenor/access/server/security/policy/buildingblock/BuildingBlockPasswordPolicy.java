package org.jalrenor.access.server.security.policy.buildingblock;

import org.jalrenor.access.server.security.policy.PasswordPolicy;

/**
 * A building block of password policy.
 */
public interface BuildingBlockPasswordPolicy extends PasswordPolicy {

    /**
     * @return The type of the policy.
     */
    String getType();

    /**
     * Set the policy argument.
     */
    void setArgument(String arg);
}
