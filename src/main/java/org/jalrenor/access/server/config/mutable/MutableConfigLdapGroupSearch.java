/*
 * LDAP group search settings typed as mutable, adding no members.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigLdapGroupSearch;

public interface MutableConfigLdapGroupSearch extends ConfigLdapGroupSearch {
}
