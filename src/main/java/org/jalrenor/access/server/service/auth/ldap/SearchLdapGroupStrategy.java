package org.jalrenor.access.server.service.auth.ldap;

import org.jalrenor.access.server.model.authentication.LdapGroupPopulatorStrategies;
import org.springframework.ldap.filter.AbstractFilter;

/**
 * Builds the filter that finds a user's groups for one group strategy (static, dynamic,
 * hierarchical).
 */
public interface SearchLdapGroupStrategy {

    AbstractFilter getFilter(GroupLdapContext context);

    LdapGroupPopulatorStrategies getStrategyType();
}
