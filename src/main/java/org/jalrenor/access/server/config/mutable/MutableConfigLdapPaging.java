/*
 * LDAP paging settings placed in the mutable tree with no members.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigLdapPaging;

public interface MutableConfigLdapPaging extends ConfigLdapPaging {
}
