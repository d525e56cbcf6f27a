/*
 * Narrows the group search getter to its mutable subtype and nothing else.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigLdapGroup;

public interface MutableConfigLdapGroup extends ConfigLdapGroup {
    @Override
    MutableConfigLdapGroupSearch getSearch();
}
