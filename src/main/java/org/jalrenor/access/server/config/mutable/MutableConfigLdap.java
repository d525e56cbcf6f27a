/*
 * Narrows the LDAP paging and group sections to mutable subtypes, adding nothing else.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigLdap;

public interface MutableConfigLdap extends ConfigLdap {
    @Override
    MutableConfigLdapPaging getPaging();
    @Override
    MutableConfigLdapGroup getGroup();
}
