/*
 * Finds the LDAP groups a user belongs to under the static populate strategy. It takes the
 * membership filter built by StaticSearchLdapGroupStrategy and, when the known LDAP-realm groups
 * are few enough, narrows it to those group names. It then runs the search and returns only the
 * entries the group cache resolves. The narrowing threshold is read lazily per tenant and reloaded
 * after its configuration key changes.
 */
package org.jalrenor.access.server.service.auth.ldap;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.model.authentication.LdapGroup;
import org.jalrenor.access.server.model.authentication.LdapGroupMappingStrategy;
import org.jalrenor.access.server.model.authentication.LdapGroupPopulatorStrategies;
import org.jalrenor.access.server.model.authentication.LdapGroupsSetting;
import org.jalrenor.access.server.model.mapping.cache.GroupCachingRepo;
import org.jalrenor.access.server.service.cache.TenantAwareLazyObject;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.group.RealmGroupsCache;
import org.springframework.ldap.filter.AbstractFilter;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.BinaryLogicalFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.filter.Filter;
import org.springframework.ldap.filter.OrFilter;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class StaticPopulateLdapGroupStrategy implements PopulateLdapGroupStrategy {

	private final LdapSearchService ldapSearchService;
	private final StaticSearchLdapGroupStrategy searchLdapGroupStrategy;
	/**
	 * Threshold is cached per tenant; a value of 0 turns name narrowing off completely.
	 */
	private final TenantAwareLazyObject<Integer> filterThresholdSupplier;
	private final RealmGroupsCache realmGroups;
	private final GroupCachingRepo groupCachingRepo;

	public StaticPopulateLdapGroupStrategy(InternalConfigurationServicePool internalConfigurationServicePool,
																				 LdapSearchService ldapSearchService,
																				 StaticSearchLdapGroupStrategy searchLdapGroupStrategy, MultiTenantService multiTenantService,
																				 RealmGroupsCache realmGroups, GroupCachingRepo groupCachingRepo) {
		this.ldapSearchService = ldapSearchService;
		this.searchLdapGroupStrategy = searchLdapGroupStrategy;
		this.realmGroups = realmGroups;
		this.groupCachingRepo = groupCachingRepo;
		this.filterThresholdSupplier = new TenantAwareLazyObject<>(() ->
				internalConfigurationServicePool.getInternalConfigurationService().getConfiguration()
						.getSecurity().getAuthentication().getLdap().getGroup().getSearch().getFilterThreshold(),
				multiTenantService);
		// Invalidating on change makes the next get() reread the threshold instead of serving the
		// old cached value.
		internalConfigurationServicePool.register(AccessConfigurationKey.securityAuthenticationLdapGroupSearchFilterThreshold,
				configurationDiffResult -> filterThresholdSupplier.invalidate());
	}

	@Override
	@Nonnull
	public List<String> getGroups(GroupLdapContext context) {
		// The cast below depends on getFilter always returning an AndFilter; appending mutates
		// that filter in place before it is encoded.
		AbstractFilter filter = searchLdapGroupStrategy.getFilter(context);
		appendGroupNameFiltering(context.getGroupsSetting(), (AndFilter) filter);
		List<String> groupNames = ldapSearchService.search(context, filter.encode()).stream()
				.map(LdapGroup::getGroupName)
				.toList();
		// Entries whose Optional value is empty are dropped, so groups found in LDAP but unknown
		// to the repository are not returned.
		return groupCachingRepo.getGroupIdsByNames(groupNames).entrySet().stream()
				.filter(entry -> entry.getValue().isPresent())
				.map(Map.Entry::getKey)
				.toList();
	}

	private void appendGroupNameFiltering(LdapGroupsSetting groupsSetting, AndFilter andFilter) {
		// Example: with a threshold of 50 and 30 LDAP-realm groups, the names are added to the
		// filter. With 80 groups, or a threshold of 0, or no LDAP-realm groups at all, the search
		// runs unnarrowed.
		if (filterThresholdSupplier.get() != 0 && !CollectionUtils.isEmpty(realmGroups.get(Realm.LDAP)) &&
				(filterThresholdSupplier.get() >= realmGroups.get(Realm.LDAP).size())) {
			// Builds one equality term per known group on the configured name attribute, collects
			// them into a set and wraps them in a single OR. For groups admins and devs with
			// attribute cn, this appends (|(cn=admins)(cn=devs)) inside the existing AND.
			BinaryLogicalFilter groupsFilter = realmGroups.get(Realm.LDAP).values().stream()
					.map(group -> new EqualsFilter(groupsSetting.getGroupNameAttribute(), group.getName()))
					.collect(Collectors.collectingAndThen(Collectors.<Filter>toSet(),
							filters -> new OrFilter().appendAll(filters)));
			andFilter.append(groupsFilter);
		}
	}

	@Override
	public LdapGroupPopulatorStrategies getStrategyType() {
		return LdapGroupPopulatorStrategies.STATIC;
	}

	@Override
	public LdapGroupMappingStrategy getMapping() {
		// These are fixed defaults: groups are groupOfNames entries, members are in member and the
		// name is in cn.
		return LdapGroupMappingStrategy.builder().groupKeyMember("member")
				.filter("(objectClass=groupOfNames)")
				.groupNameAttribute("cn")
				.description("description")
				.build();
	}
}
