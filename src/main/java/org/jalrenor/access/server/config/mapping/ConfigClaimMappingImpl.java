/*
 * Keeps three claim names as plain strings behind the mutable claim-mapping interface. Each setter
 * overwrites its field and each getter returns it unchanged, with no default or check, so an unset
 * name reads as null. Lombok equality compares only these three fields.
 */
package org.jalrenor.access.server.config.mapping;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigClaimMapping;
import org.jalrenor.access.server.config.mutable.MutableConfigClaimMapping;
import org.jalrenor.config.bean.ConfigImplBase;

/**
 * Names of the OAuth token claims that carry the user's email, username and groups.
 */
@EqualsAndHashCode(callSuper = false)
public class ConfigClaimMappingImpl extends ConfigImplBase<ConfigClaimMapping> implements MutableConfigClaimMapping {
    private String email;
    private String username;
    private String groups;

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getUsername() {
        return username;
    }

    /**
     * Reads the field written by setGroups. The getter and setter names differ, so rename both
     * together.
     */
    @Override
    public String getGroups_2() {
        return groups;
    }

    @Override
    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public void setGroups(String groups) {
        this.groups = groups;
    }
}
