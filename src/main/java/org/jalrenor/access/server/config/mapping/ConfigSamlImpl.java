/*
 * Holds SAML settings: a nested request section plus two group flags. The flags take their
 * defaults in the getters, false for synchronizing LDAP groups and true for persisting user
 * groups, until a setter stores a value.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigSaml;
import org.jalrenor.access.server.config.mutable.MutableConfigSaml;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

/**
 * SAML Configuration
 */
@EqualsAndHashCode
@GenerateDiffFunction
public class ConfigSamlImpl extends ConfigImplBase<ConfigSaml> implements MutableConfigSaml {

    /**
     * Created once with the object and never replaced; getRequest hands out this same instance, so
     * request settings are changed on it in place.
     */
    private final ConfigSamlRequestImpl request = new ConfigSamlRequestImpl();
    private Boolean synchronizeLdapGroups;
    private Boolean persistUserGroups;

    @Override
    public ConfigSamlRequestImpl getRequest() {
        return request;
    }

    @Override
    public boolean getSynchronizeLdapGroups() {
        return Optional.ofNullable(synchronizeLdapGroups).orElse(false);
    }

    /**
     * The primitive parameter means that once this is called the field is non-null and the default
     * no longer applies.
     */
    public void setSynchronizeLdapGroups(boolean synchronizeLdapGroups) {
        this.synchronizeLdapGroups = synchronizeLdapGroups;
    }

    @Override
    public boolean getPersistUserGroups() {
        return Optional.ofNullable(persistUserGroups).orElse(true);
    }

    public void setPersistUserGroups(boolean associateUserGroups) {
        this.persistUserGroups = associateUserGroups;
    }
}
