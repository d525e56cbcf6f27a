package org.jalrenor.access.server.service.auth.ldap;

import jakarta.annotation.Nonnull;

import java.util.List;

import org.jalrenor.access.server.model.authentication.LdapGroupMappingStrategy;
import org.jalrenor.access.server.model.authentication.LdapGroupPopulatorStrategies;

/**
 * Finds the names of a user's LDAP groups for one group strategy, and gives the strategy's default
 * attribute mapping.
 */
public interface PopulateLdapGroupStrategy {

    @Nonnull
    List<String> getGroups(GroupLdapContext context);

    LdapGroupPopulatorStrategies getStrategyType();

    LdapGroupMappingStrategy getMapping();
}
