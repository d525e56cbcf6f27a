/*
 * Builds the LDAP filter that selects the groups a user is a member of. The configured group
 * filter is combined with a member-attribute match on the user. A per-tenant flag, loaded lazily
 * and invalidated when its configuration key changes, controls the match. With the flag set, only
 * the user's full DN is matched; otherwise either the DN or the plain username is accepted.
 */
package org.jalrenor.access.server.service.auth.ldap;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.model.authentication.LdapGroupPopulatorStrategies;
import org.jalrenor.access.server.model.authentication.LdapGroupsSetting;
import org.jalrenor.access.server.service.cache.TenantAwareLazyObject;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.springframework.ldap.filter.AbstractFilter;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.filter.HardcodedFilter;
import org.springframework.ldap.filter.OrFilter;
import org.springframework.stereotype.Component;

@Component
public class StaticSearchLdapGroupStrategy implements SearchLdapGroupStrategy {

	/**
	 * Per-tenant cached flag; reset by the listener registered in the constructor so a
	 * configuration change takes effect on the next call.
	 */
	private final TenantAwareLazyObject<Boolean> forceGroupMemberAttFullDnSupplier;

	public StaticSearchLdapGroupStrategy(InternalConfigurationServicePool internalConfigurationServicePool,
																			 MultiTenantService multiTenantService) {
		this.forceGroupMemberAttFullDnSupplier = new TenantAwareLazyObject<>(() ->
				internalConfigurationServicePool.getInternalConfigurationService().getConfiguration()
						.getSecurity().getAuthentication().getLdap().getForceGroupMemberAttFullDn(),
				multiTenantService);
		internalConfigurationServicePool.register(AccessConfigurationKey.securityAuthenticationLdapForceGroupMemberAttFullDn,
				diff -> forceGroupMemberAttFullDnSupplier.invalidate());
	}

	/**
	 * Always returns an AndFilter, which the populate strategy casts to. The configured filter is
	 * inserted verbatim and must already be valid filter syntax. Example with the flag off:
	 * (&(objectClass=groupOfNames)(|(member=<userDn>)(member=<username>))).
	 */
	@Override
	public AbstractFilter getFilter(GroupLdapContext context) {
		AndFilter andFilter = new AndFilter();
		LdapGroupsSetting groupsSetting = context.getGroupsSetting();
		String filter = groupsSetting.getFilter();
		andFilter.append(new HardcodedFilter(filter));
		// The same DN equality term is used in both branches, either on its own or as one side of
		// the OR.
		EqualsFilter fullDnFilter = new EqualsFilter(groupsSetting.getGroupMemberAttribute(), context.getUserDn());
		// Boolean.TRUE.equals treats a null flag as false, so an unset value falls through to the
		// DN-or-username match.
		if (Boolean.TRUE.equals(forceGroupMemberAttFullDnSupplier.get())) {
			andFilter.append(fullDnFilter);
		} else {
			OrFilter dnOrIdFilter = new OrFilter();
			dnOrIdFilter.append(fullDnFilter);
			dnOrIdFilter.append(new EqualsFilter(groupsSetting.getGroupMemberAttribute(), context.getUsername()));
			andFilter.append(dnOrIdFilter);
		}
		return andFilter;
	}

	@Override
	public LdapGroupPopulatorStrategies getStrategyType() {
		return LdapGroupPopulatorStrategies.STATIC;
	}
}
