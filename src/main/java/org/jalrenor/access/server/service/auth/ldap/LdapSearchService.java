/*
 * Searches an LDAP directory for groups and maps each hit to an `LdapGroup`: either every group
 * matching a setting's filter, or the groups of one user. Both public entry points first check
 * entitlement, through the entitlement service or the legacy Pro license depending on system
 * configuration, and return an empty list when it is missing. A user search first finds the user's
 * entry, then asks the strategy registered for the setting's strategy type to build the group
 * filter. Searches use paging on a single context when the LDAP setting allows it and its key is
 * not blacklisted. A paging error blacklists the key in an expiring cache and falls back to an
 * unpaged search. The page size and the attribute-limitation flag are lazily read per tenant and
 * reset when their configuration keys change.
 */
package org.jalrenor.access.server.service.auth.ldap;

import com.google.common.cache.Cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.audit.request.out.RequestOutLdapMethods;
import org.jalrenor.access.server.audit.request.out.RequestOutLogger;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.model.authentication.LdapGroup;
import org.jalrenor.access.server.model.authentication.LdapGroupPopulatorStrategies;
import org.jalrenor.access.server.model.authentication.LdapGroupsSetting;
import org.jalrenor.access.server.model.authentication.LdapSetting;
import org.jalrenor.access.server.security.authentication.ldap.LdapUtils;
import org.jalrenor.access.server.service.auth.model.AccessDirContextOperations;
import org.jalrenor.access.server.service.cache.MTCacheFactory;
import org.jalrenor.access.server.service.cache.TenantAwareLazyObject;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.entitlements.EntitlementService;
import org.jalrenor.access.server.service.entitlements.Requirement;
import org.jalrenor.access.server.service.entitlements.Result;
import org.jalrenor.access.server.service.license.LegacyLicenseService;
import org.jalrenor.access.server.service.license.Product;
import org.jalrenor.common.platform.subscription.SubscriptionType;
import org.springframework.ldap.OperationNotSupportedException;
import org.springframework.ldap.control.PagedResultsCookie;
import org.springframework.ldap.control.PagedResultsDirContextProcessor;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.LdapOperations;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.core.support.SingleContextSource;
import org.springframework.ldap.filter.AbstractFilter;
import org.springframework.security.ldap.SpringSecurityLdapTemplate;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class LdapSearchService {

    /**
     * When the DYNAMIC strategy uses this attribute as its member attribute, the attribute is left
     * out of the attributes requested for groups.
     */
    static final String MSDS_MEMBER_OF_TRANSITIVE = "msds-memberOfTransitive";

    private final LegacyLicenseService licenseService;
    private final InternalConfigurationServicePool configurationServicePool;
    /**
     * Maps each strategy type to its strategy; `searchUserGroups` uses it to pick the filter
     * builder named by the group setting.
     */
    private final Map<LdapGroupPopulatorStrategies, SearchLdapGroupStrategy> strategiesMap;
    /**
     * Keyed by LDAP setting key. `search` checks only whether a key is present, and a present key
     * turns paging off for that setting until the entry expires.
     */
    private final Cache<String, Boolean> pagingSupportBlackListCache;
    private final boolean isSaas;
    /**
     * Page size used for every paged request, read lazily per tenant.
     */
    private final TenantAwareLazyObject<Integer> maxPageSize;
    /**
     * When true, `buildControls` does not restrict which attributes the server returns.
     */
    private final TenantAwareLazyObject<Boolean> disableAttributesLimitation;
    private final EntitlementService entitlementService;
    /**
     * Minimum requirement checked in the new entitlement flow.
     */
    private final Requirement requirement;

    public LdapSearchService(LegacyLicenseService licenseService,
                             List<SearchLdapGroupStrategy> strategies,
                             InternalConfigurationServicePool configurationServicePool,
                             MTCacheFactory mtCacheFactory,
                             EntitlementService entitlementService) {
        // `Collectors.toMap` throws `IllegalStateException` if two strategies report the same
        // type.
        this.strategiesMap = strategies
                .stream()
                .collect(Collectors.toMap(SearchLdapGroupStrategy::getStrategyType, Function.identity()));
        this.licenseService = licenseService;
        this.configurationServicePool = configurationServicePool;
        this.isSaas = configurationServicePool.getSystemConfiguration().getIsSaas();
        this.maxPageSize = mtCacheFactory.createTenantAwareLazyObject(c -> c.getSecurity()
                .getAuthentication().getLdap().getPaging().getMaxPageSize());
        this.entitlementService = entitlementService;
        // Invalidating the lazy value on a config change makes the next `get()` reread the page
        // size.
        this.configurationServicePool.register(AccessConfigurationKey.securityAuthenticationLdapPagingMaxPageSize, diff -> maxPageSize.invalidate());
        this.disableAttributesLimitation = mtCacheFactory.createTenantAwareLazyObject(c -> c.getSecurity()
                .getAuthentication().getLdap().getGroup().getSearch().getDisableAttributesLimitation());
        this.configurationServicePool.register(AccessConfigurationKey.securityAuthenticationLdapGroupSearchDisableAttributesLimitation, diff -> disableAttributesLimitation.invalidate());
        // The blacklist expiry is configured in minutes and converted to seconds; for example, 60
        // minutes gives 3600.
        this.pagingSupportBlackListCache = mtCacheFactory.createCache(
                Boolean::parseBoolean,
                s -> TimeUnit.MINUTES.toSeconds(s.getSecurity().getAuthentication().getLdap().getPaging()
                        .getBlacklistExpireAfterWriteMinutes()),
                "ldap-paging-support-blacklist");
        // Requires at least a PRO subscription and a COMMERCIAL license type.
        this.requirement = Requirement.builder().entitlementName("").minSubscriptionType(SubscriptionType.PRO)
                .minLicenseType(Product.Type.COMMERCIAL).build();
    }

    /**
     * Requires a non-blank search filter, otherwise it throws `IllegalArgumentException`. A new
     * context source is built on each call and returned with the result, so the group search that
     * follows reuses the same context. The wrapped result may be null, which `searchUserGroups`
     * checks.
     */
    private AccessDirContextOperations searchForUser(String username, LdapSetting ldapSettings, String[] returningAttributes) {
        if (ldapSettings.getSearch() != null && !StringUtils.isBlank(ldapSettings.getSearch()
                .getSearchFilter())) {
            LdapContextSource securityContext = LdapUtils.createSecurityContext(ldapSettings, configurationServicePool
                    .getInternalConfigurationService()
                    .getConfiguration().getSecurity().getAuthentication().getLdap());
            AccessLdapUserSearch accessLdapUserSearch = new AccessLdapUserSearch(ldapSettings, securityContext, isSaas, returningAttributes);
            DirContextOperations result = accessLdapUserSearch.searchForUser(username);
            return new AccessDirContextOperations(result, securityContext, ldapSettings);
        }
        throw new IllegalArgumentException("No search filter defined.");
    }

    /**
     * Uses the group setting's own filter unchanged and builds a fresh context source for the
     * search.
     */
    public List<LdapGroup> searchGroups(LdapGroupsSetting groupsSettings, LdapSetting ldapSettings) {
        if (!isEntitled()) {
            log.warn("Search Ldap groups only supported for Pro license");
            return Collections.emptyList();
        }
        String groupsFilter = groupsSettings.getFilter();
        LdapContextSource ldapContextSource = LdapUtils.createSecurityContext(ldapSettings, configurationServicePool
                .getInternalConfigurationService().getConfiguration().getSecurity().getAuthentication().getLdap());
        return search(GroupLdapContext.builder().securityContext(ldapContextSource)
                        .ldapSetting(ldapSettings)
                        .groupsSetting(groupsSettings)
                        .build(),
                groupsFilter);
    }

    /**
     * The system configuration chooses the flow: the new flow checks `requirement` through the
     * entitlement service, and the old flow asks the legacy license service whether this is Pro.
     */
    boolean isEntitled() {
        if (configurationServicePool.getSystemConfiguration().useNewEntitlementFlow()) {
            Result result = entitlementService.isEntitled(requirement);
            if (!result.isEntitled()) {
                log.debug("insufficient entitlement for ldap. missing {}", requirement);
                return false;
            }
            return true;
        } else {
            return licenseService.isPro();
        }
    }

    /**
     * Normalizes the message by removing all whitespace and lowercasing it, so "LDAP: error code
     * 12" becomes "ldap:errorcode12". Only that case is treated as paging not being supported and
     * blacklists the key; any other message, including a null one, is rethrown.
     */
    private void handleGroupRequestError(String key, OperationNotSupportedException e) {
        String exceptionMessage = e.getMessage();
        exceptionMessage = exceptionMessage == null ? StringUtils.EMPTY : exceptionMessage.replaceAll("\\s", "").toLowerCase();
        boolean pagingIsNotSupportedByServer = exceptionMessage.contains("ldap:errorcode12");
        if (pagingIsNotSupportedByServer) {
            log.warn("LDAP Paged search failed. Will try to use not paged search.", e);
            log.warn("LDAP Settings {} blacklisted", key);
            pagingSupportBlackListCache.put(key, true);
        } else {
            throw e;
        }
    }

    /**
     * Returns an empty list when the user lookup yields no entry. Otherwise the user's DN and
     * entry are put into the context, so the strategy can build a filter from them.
     */
    public List<LdapGroup> searchUserGroups(String username, LdapGroupsSetting groupsSettings, LdapSetting ldapSettings) {
        if (!isEntitled()) {
            log.warn("Search Ldap groups only supported for Pro license");
            return Collections.emptyList();
        }
        AccessDirContextOperations ldap = searchForUser(username, ldapSettings, getReturningAttributes(groupsSettings));
        if (ldap.dirContextOperations() == null) {
            return Collections.emptyList();
        }
        String userDn = ldap.dirContextOperations().getNameInNamespace();
        log.debug("DN for user: '{}' is {}", username, userDn);
        log.debug("Populating groups for {}", userDn);

        GroupLdapContext context = GroupLdapContext.builder()
                .username(username)
                .userDn(userDn)
                .ldapSetting(ldapSettings)
                .groupsSetting(groupsSettings)
                .securityContext(ldap.securityContext())
                .contextOperations(ldap.dirContextOperations()).build();
        AbstractFilter groupSearchFilter = strategiesMap.get(groupsSettings.getStrategy()).getFilter(context);
        return search(context, groupSearchFilter.encode());
    }

    /**
     * With forced attribute search, the user lookup asks only for the group member attribute.
     */
    private String[] getReturningAttributes(LdapGroupsSetting groupsSettings) {
        if (groupsSettings.isForceAttributeSearch()) {
            return new String[]{groupsSettings.getGroupMemberAttribute()};
        } else {
            return new String[0];
        }
    }

    /**
     * Paging is used only when it is enabled for the setting and the setting key is not in the
     * blacklist cache. If the paged attempt fails with a handled paging error, control falls
     * through to the unpaged search below; any other `OperationNotSupportedException` propagates
     * from `handleGroupRequestError`.
     */
    public List<LdapGroup> search(GroupLdapContext context, String filter) {
        log.debug("Searching `{}` by filter `{}`", context.getGroupsSetting().getName(), filter);
        LdapGroupsSetting groupSetting = context.getGroupsSetting();
        LdapSetting ldapSetting = context.getLdapSetting();
        boolean usePaging = ldapSetting.isPagingSupportEnabled() &&
                pagingSupportBlackListCache.getIfPresent(ldapSetting.getKey()) == null;
        if (usePaging) {
            try {
                return searchPaged(context.getSecurityContext(), context.getGroupsSetting(), filter);
            } catch (OperationNotSupportedException e) {
                handleGroupRequestError(ldapSetting.getKey(), e);
            }
        }
        return search(context.getSecurityContext(), groupSetting, filter,
                searchResult -> mapToLdapGroup(groupSetting, searchResult));
    }

    /**
     * Runs one unpaged search and ignores partial-result exceptions. It records the outbound
     * request as status 200 on success, or as 400 with the error message before rethrowing.
     */
    private <T> List<T> search(LdapContextSource securityContext, LdapGroupsSetting groupSetting, String filter,
                               SearchResultMapper<T> mapper) {
        SpringSecurityLdapTemplate template = new SpringSecurityLdapTemplate(securityContext);
        template.setIgnorePartialResultException(true);
        SearchResultCallbackHandler<T> resultsCollector = new SearchResultCallbackHandler<>(mapper);
        RequestOutLogger logger = new RequestOutLogger(RequestOutLdapMethods.SEARCH_LDAP_GROUPS.name(), securityContext.getBaseLdapPathAsString() + "/" + filter, -1);
        try {
            template.search(groupSetting.getGroupBaseDn(),
                    filter,
                    buildControls(groupSetting),
                    resultsCollector);
            logger.log(200, "NA", -1);
        } catch (Exception e) {
            logger.log(400, e.getMessage(), -1);
            throw e;
        }
        return resultsCollector.getList();
    }

    @SneakyThrows
    private List<LdapGroup> searchPaged(LdapContextSource securityContext,
                                        LdapGroupsSetting groupSetting,
                                        String filter) {
        RequestOutLogger logger = new RequestOutLogger(RequestOutLdapMethods.SEARCH_LDAP_GROUPS_PAGED.name(), securityContext.getBaseLdapPathAsString() + "/" + filter, -1);
        try {
            List<LdapGroup> ldapGroups = SingleContextSource.doWithSingleContext(securityContext, operations -> collectPagedGroups(groupSetting, filter, operations), false, true, false);
            logger.log(200, "NA", -1);
            return ldapGroups;
        } catch (Exception e) {
            logger.log(400, e.getMessage(), -1);
            throw e;
        }
    }

    /**
     * Starts with a null cookie and requests pages of `maxPageSize` until the server returns a
     * null or empty cookie. For example, 2500 groups with a page size of 1000 take three requests,
     * and the third returns an empty cookie. The same search controls are reused for every page.
     */
    private List<LdapGroup> collectPagedGroups(LdapGroupsSetting groupSetting,
                                               String filter,
                                               LdapOperations operations) {
        List<LdapGroup> results = new ArrayList<>();
        SearchControls searchControls = buildControls(groupSetting);
        PagedResultsCookie cookie = null;
        do {
            // A new processor is needed for each page: it sends the previous cookie and captures
            // the next one, which is read after the batch.
            PagedResultsDirContextProcessor pagedResultsDirContextProcessor = new PagedResultsDirContextProcessor(maxPageSize.get(), cookie);
            List<LdapGroup> groups = getNextBatch(groupSetting, filter, pagedResultsDirContextProcessor, searchControls, operations);
            log.debug("Import found {} external groups.", groups.size());
            results.addAll(groups);
            cookie = pagedResultsDirContextProcessor.getCookie();
        } while (cookie != null && cookie.getCookie() != null && cookie.getCookie().length > 0);
        log.debug("Import found {} external groups.", results.size());
        return results;
    }

    private List<LdapGroup> getNextBatch(LdapGroupsSetting groupSetting,
                                         String filter,
                                         PagedResultsDirContextProcessor pagedResultsDirContextProcessor,
                                         SearchControls searchControls,
                                         LdapOperations operations) {
        SearchResultCallbackHandler<LdapGroup> handler = new SearchResultCallbackHandler<>(searchResult -> mapToLdapGroup(groupSetting, searchResult));
        operations.search(groupSetting.getGroupBaseDn(),
                filter,
                searchControls,
                handler,
                pagedResultsDirContextProcessor);
        return handler.getList();
    }

    /**
     * The setting's subTree flag chooses subtree or one-level scope. When the limitation is
     * disabled, no returning attributes are set, so the server returns all attributes.
     */
    private SearchControls buildControls(LdapGroupsSetting groupSetting) {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(groupSetting.isSubTree() ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE);

        if (!disableAttributesLimitation.get()) {
            String[] ldapReturningAttributes = getLdapReturningAttributes(groupSetting);
            controls.setReturningAttributes(ldapReturningAttributes);
        }

        return controls;
    }

    /**
     * All three attributes must be set, otherwise `IllegalArgumentException` is thrown. This
     * applies to paged and unpaged searches alike, since both build their controls here.
     */
    private String[] getLdapReturningAttributes(LdapGroupsSetting groupSetting) {
        if (groupSetting.getGroupMemberAttribute() == null || groupSetting.getGroupNameAttribute() == null || groupSetting.getDescriptionAttribute() == null) {
            throw new IllegalArgumentException("One or more of the groupSettings attributes is null");
        }

        if (isGroupTransitiveAttribute(groupSetting)) { //Transitive attributes require the groupMemberAttribute not to be added
            return new String[]{groupSetting.getGroupNameAttribute(), groupSetting.getDescriptionAttribute()};
        }

        return new String[]{groupSetting.getGroupMemberAttribute(), groupSetting.getGroupNameAttribute(), groupSetting.getDescriptionAttribute()};
    }

    private boolean isGroupTransitiveAttribute(LdapGroupsSetting groupSetting) {
        return LdapGroupPopulatorStrategies.DYNAMIC.getType()
                .equals(groupSetting.getStrategy().getType()) && MSDS_MEMBER_OF_TRANSITIVE.equals(groupSetting.getGroupMemberAttribute());
    }

    /**
     * Lowercases the group name. A missing or blank name gives `LdapGroup.EMPTY` instead of null,
     * while the description may be null.
     */
    private LdapGroup mapToLdapGroup(LdapGroupsSetting ldapGroupSetting, SearchResult searchResult) {
        String groupNameAttribute = ldapGroupSetting.getGroupNameAttribute();
        String descriptionAttribute = ldapGroupSetting.getDescriptionAttribute();
        String groupDn = searchResult.getNameInNamespace();
        log.debug("Mapping group '{}' from LDAP with group attribute '{}' and description attribute '{}'", groupDn, groupNameAttribute, descriptionAttribute);
        String groupName = getStringAttribute(searchResult, groupNameAttribute);
        String description = getStringAttribute(searchResult, descriptionAttribute);

        return Optional.ofNullable(groupName).filter(StringUtils::isNotBlank)
                .map(name -> LdapGroup.builder().groupName(name.toLowerCase()).description(description).groupDn(groupDn).build())
                .orElse(LdapGroup.EMPTY);
    }

    /**
     * `Attribute.get()` yields one value, so a multi-valued attribute contributes only that value,
     * cast to String.
     */
    private String getStringAttribute(SearchResult result, String name) {
        return (String) getObjectAttribute(result, name);
    }

    /**
     * Returns null when the result has no attributes or the named attribute is absent or empty. A
     * `NamingException` is converted into Spring's unchecked LDAP exception.
     */
    private Object getObjectAttribute(SearchResult result, String name) {
        if (result.getAttributes() == null) {
            return null;
        } else {
            Attribute oneAttr = result.getAttributes().get(name);
            if (oneAttr != null && oneAttr.size() != 0) {
                try {
                    return oneAttr.get();
                } catch (NamingException e) {
                    throw org.springframework.ldap.support.LdapUtils.convertLdapException(e);
                }
            } else {
                return null;
            }
        }
    }
}
