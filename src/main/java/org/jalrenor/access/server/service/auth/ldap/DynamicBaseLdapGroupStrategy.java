package org.jalrenor.access.server.service.auth.ldap;

import com.google.common.collect.Iterables;

import java.util.List;

import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.audit.request.out.RequestOutLdapMethods;
import org.jalrenor.access.server.audit.request.out.RequestOutLogger;
import org.jalrenor.access.server.model.authentication.LdapGroupPopulatorStrategies;
import org.jalrenor.access.server.model.authentication.LdapGroupsSetting;
import org.jalrenor.access.server.model.authentication.LdapSetting;
import org.jalrenor.access.server.security.authentication.ldap.LdapUtils;
import org.jalrenor.access.server.service.auth.model.AccessDirContextOperations;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;

/**
 * Encapsulates all the operation required to complete the search for the DYNAMIC ldap group strategy.
 */
@Slf4j
public abstract class DynamicBaseLdapGroupStrategy {
    private static final String ACTIVE_DIRECTORY_MEMBEROF_TRANSITIVE_ATTR = "msds-memberOfTransitive";
    private static final String OBJECT_SEARCH_FILTER = "objectClass=Person";

    private final InternalConfigurationServicePool internalConfigurationServicePool;

    protected DynamicBaseLdapGroupStrategy(InternalConfigurationServicePool internalConfigurationServicePool) {
        this.internalConfigurationServicePool = internalConfigurationServicePool;
    }

    /**
     * Get group DNs based on user attributes.
     *
     * @return array of group DNs
     */
    protected String[] getGroupsDns(GroupLdapContext searchContext) {
        LdapGroupsSetting groupsSetting = searchContext.getGroupsSetting();
        // Transitive lookup runs only on an exact, case-sensitive match of this attribute name.
        // Any other value is read straight from the user entry.
        if (ACTIVE_DIRECTORY_MEMBEROF_TRANSITIVE_ATTR.equals(groupsSetting.getGroupMemberAttribute())) {
            log.debug("{} is set ", ACTIVE_DIRECTORY_MEMBEROF_TRANSITIVE_ATTR);
            return activeDirectoryTransitiveGroupsSearch(searchContext);
        } else {
            // This may return null; both subclasses check for that.
            return searchContext.getContextOperations().getStringAttributes(groupsSetting.getGroupMemberAttribute());
        }
    }

    /**
     * Search for AD transitive group DNs based on user attributes.
     * Basically if the User is direct member of 2 Groups Alpha, Bravo and
     * Alpha belongs to Charlie group, all three groups Alpha, Bravo, Charlie
     * are resolved for the User.
     *
     * @return array of group DNs
     */
    private String[] activeDirectoryTransitiveGroupsSearch(GroupLdapContext searchContext) {
        GroupLdapContext transitiveSearchContext = getTransitiveContext(searchContext);
        // If the user cannot be looked up, the result is an empty array rather than null.
        if (transitiveSearchContext == null) {
            return new String[0];
        }

        LdapContextSource securityContext = transitiveSearchContext.getSecurityContext();
        LdapTemplate ldapTemplate = new LdapTemplate(securityContext);
        // Partial-result exceptions, such as unfollowed referrals from Active Directory, are
        // skipped instead of failing the search.
        ldapTemplate.setIgnorePartialResultException(true);

        // System properties are read on every call, so a change takes effect without a restart.
        String transitiveMemberOfAttribute = getTransitiveSearchAttribute();
        String transitiveMemberOfFilter = getTransitiveSearchFilter();
        log.trace("Transitive object search parameters are: Attribute: {}, Filter {}, ",
                transitiveMemberOfAttribute, transitiveMemberOfFilter);

        // OBJECT_SCOPE with the user DN as base reads only the user entry itself.
        SearchControls objectSearchControls = getObjectSearchControls(transitiveMemberOfAttribute);
        @SuppressWarnings("ConstantConditions")
        RequestOutLogger loggingHelper = new RequestOutLogger(RequestOutLdapMethods.LDAP_TRANSITIVE_GROUPS_SEARCH.name(), transitiveSearchContext.getUserDn() + "/" + transitiveMemberOfFilter, -1);
        try {
            // It is expected that the search will return a single result containing the
            // transitive member of attribute
            List<String[]> listOfAttributeStrings = ldapTemplate.search(
                    transitiveSearchContext.getUserDn(),
                    transitiveMemberOfFilter,
                    objectSearchControls,
                    (Attributes attrs) -> LdapUtils.getStringAttributes(attrs, transitiveMemberOfAttribute));
            loggingHelper.log(200, "NA", -1);

            // There can be only 1 object describing the transitive member of attribute.
            log.debug("Object search retrieved list {} items for {}.", listOfAttributeStrings.size(),
                    transitiveSearchContext.getUserDn());

            // Throws if the search returned zero or several entries. The catch below logs that and
            // rethrows it.
            String[] memberOfTransitiveAttributeValues = Iterables.getOnlyElement(listOfAttributeStrings);
            log.debug("Object search retrieved {} items for {}.", memberOfTransitiveAttributeValues.length,
                    transitiveSearchContext.getUserDn());

            return memberOfTransitiveAttributeValues;
        } catch (Exception e) {
            // Logs the failure as an outbound LDAP request and rethrows the original exception
            // unchanged.
            loggingHelper.log(400, e.getMessage(), -1);
            throw e;
        }
    }

    /**
     * Lookup AD to get transitive user dn.
     *
     * @return Ldap Group search context containing AD transitive user dn, or null if no user was found
     */
    private GroupLdapContext getTransitiveContext(GroupLdapContext searchContext) {
        // Throws IllegalArgumentException when the LDAP setting has no search filter.
        AccessDirContextOperations dirContextOperations = createBaseLessOperations(searchContext);
        if (dirContextOperations.dirContextOperations() == null) {
            return null;
        }
        // Full DN of the user, used below as the search base.
        String userDn = dirContextOperations.dirContextOperations().getNameInNamespace();
        log.debug("DN for user: '{}' is {}", searchContext.getUsername(), userDn);
        log.debug("Populating groups for {}", userDn);

        // Carries the baseless security context, while the directory operations stay those of the
        // original context.
        return GroupLdapContext.builder()
                .username(searchContext.getUsername())
                .userDn(userDn)
                .ldapSetting(searchContext.getLdapSetting())
                .groupsSetting(searchContext.getGroupsSetting())
                .securityContext(dirContextOperations.securityContext())
                .contextOperations(dirContextOperations.dirContextOperations())
                .build();
    }

    /**
     * Create operations bound to a baseless security context of the LDAP setting.
     *
     * @return operations wrapping the original context operations and the baseless security context
     */
    private AccessDirContextOperations createBaseLessOperations(GroupLdapContext searchContext) {
        LdapSetting ldapSetting = searchContext.getLdapSetting();
        if (ldapSetting.getSearch() == null || StringUtils.isBlank(ldapSetting.getSearch().getSearchFilter())) {
            throw new IllegalArgumentException("No search filter defined.");
        }

        LdapContextSource baselessSecurityContext = LdapUtils.createBaselessSecurityContext(
                ldapSetting,
                internalConfigurationServicePool.getInternalConfigurationService().getConfiguration()
                        .getSecurity()
                        .getAuthentication()
                        .getLdap());
        return new AccessDirContextOperations(searchContext.getContextOperations(), baselessSecurityContext, ldapSetting);
    }

    /**
     * Defines the search depth, scope, attributes etc.
     *
     * @return SearchControls
     */
    private SearchControls getObjectSearchControls(String returningAttribute) {
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
        searchControls.setReturningObjFlag(false);
        // Returns only the requested attribute and no bound Java object.
        searchControls.setReturningAttributes(new String[]{returningAttribute});
        return searchControls;
    }

    /**
     * Attribute of the transitive search, can be overridden by a system property.
     *
     * @return TransitiveSearch attribute
     */
    private String getTransitiveSearchAttribute() {
        String ldapTransitiveMemberOfAttribute = System.getProperty("ldapTransitiveMemberOfAttribute");
        if (StringUtils.isNotBlank(ldapTransitiveMemberOfAttribute)) {
            // A blank value falls back to the default; other values are trimmed.
            return StringUtils.trim(ldapTransitiveMemberOfAttribute);
        }
        return ACTIVE_DIRECTORY_MEMBEROF_TRANSITIVE_ATTR;
    }

    /**
     * Filter of the transitive search, can be overridden by a system property.
     *
     * @return TransitiveSearch filter
     */
    private String getTransitiveSearchFilter() {
        String ldapTransitiveMemberOfSearchFilter = System.getProperty("ldapTransitiveMemberOfSearchFilter");
        if (StringUtils.isNotBlank(ldapTransitiveMemberOfSearchFilter)) {
            // A blank value falls back to the default; other values are trimmed.
            return StringUtils.trim(ldapTransitiveMemberOfSearchFilter);
        }
        return OBJECT_SEARCH_FILTER;
    }

    public LdapGroupPopulatorStrategies getStrategyType() {
        return LdapGroupPopulatorStrategies.DYNAMIC;
    }
}
