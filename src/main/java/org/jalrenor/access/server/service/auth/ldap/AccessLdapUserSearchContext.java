/*
 * Bundles an LDAP context source with its LdapSetting and user search. The setting's order and
 * creation time are exposed as sort keys.
 */
package org.jalrenor.access.server.service.auth.ldap;

import org.jalrenor.access.server.model.authentication.LdapSetting;
import org.springframework.ldap.core.support.LdapContextSource;

/**
 * Holds an LDAP context source together with its LDAP setting and user search.
 */
public record AccessLdapUserSearchContext(LdapContextSource contextSource, LdapSetting ldapSetting,
                                          AccessLdapUserSearch search) {

    /**
     * Placeholder whose context source and search are null and whose setting is an empty built
     * LdapSetting.
     */
    public static final AccessLdapUserSearchContext DUMMY = new AccessLdapUserSearchContext(null,
            LdapSetting.builder().build(), null);

    public int ldapOrder() {
        return ldapSetting.getOrder();
    }

    public long ldapCreationTime() {
        return ldapSetting.getCreated();
    }
}
