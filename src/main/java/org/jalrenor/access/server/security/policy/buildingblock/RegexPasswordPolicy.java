/*
 * Base for policies that accept a password when a compiled Pattern finds a match anywhere in it.
 * The times field only feeds the failure message, so any count has to be encoded in the pattern
 * itself. setRegex must run, either directly or through the one-argument constructor, before a
 * password is validated.
 */
package org.jalrenor.access.server.security.policy.buildingblock;

import java.util.regex.Pattern;

import org.jalrenor.access.server.exception.PasswordPolicyException;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.auth.PasswordAuthenticationPolicy;

public abstract class RegexPasswordPolicy implements BuildingBlockPasswordPolicy, PasswordAuthenticationPolicy {
    /**
     * Stays null after the no-argument constructor until setRegex is called.
     */
    private Pattern regex;
    private int times = 0;

    public RegexPasswordPolicy() {
    }

    public RegexPasswordPolicy(String regex) {
        setRegex(regex);
    }

    @Override
    public void validatePassword(String password, User user, boolean createFlow) {
        if (!isValidPassword(password)) {
            throw new PasswordPolicyException(getType() + " requirement is invalid. Should include at least " + times);
        }
    }

    @Override
    public boolean isValidPassword(String password) {
        // find accepts a match at any position, so the pattern need not cover the whole password.
        return regex.matcher(password).find();
    }

    public void setRegex(String regex) {
        this.regex = Pattern.compile(regex);
    }

    public void setTimes(int times) {
        this.times = times;
    }
}
