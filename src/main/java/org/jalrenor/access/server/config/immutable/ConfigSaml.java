package org.jalrenor.access.server.config.immutable;

/**
 * SAML settings: the request subsection, plus LDAP group sync and group persistence flags.
 */
public interface ConfigSaml {
    ConfigSamlRequest getRequest();
    boolean getSynchronizeLdapGroups();
    boolean getPersistUserGroups();
}
