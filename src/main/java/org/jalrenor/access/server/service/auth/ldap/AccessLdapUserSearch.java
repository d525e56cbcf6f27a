package org.jalrenor.access.server.service.auth.ldap;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.authentication.LdapSearchPattern;
import org.jalrenor.access.server.model.authentication.LdapSetting;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.ldap.search.FilterBasedLdapUserSearch;
import org.springframework.security.ldap.search.LdapUserSearch;

/**
 * Finds a user's entry with the search filter, base and scope of an LDAP setting. An entry that
 * carries Java object data is refused when poisoning protection is on (always in SaaS).
 */
public class AccessLdapUserSearch implements LdapUserSearch {

    private final FilterBasedLdapUserSearch search;
    private final boolean poisoningProtection;

    public AccessLdapUserSearch(LdapSetting ldapSetting, LdapContextSource contextSource, boolean isSaas) {
        this(ldapSetting, contextSource, isSaas, null);
    }

    /**
     * @param returningAttributes the attributes to read; null for all of them, empty for none
     */
    public AccessLdapUserSearch(LdapSetting ldapSetting, LdapContextSource contextSource, boolean isSaas,
                                String[] returningAttributes) {
        LdapSearchPattern searchPattern = ldapSetting.getSearch();
        this.search = new FilterBasedLdapUserSearch(StringUtils.defaultString(searchPattern.getSearchBase()),
                searchPattern.getSearchFilter(), contextSource);
        this.search.setSearchSubtree(searchPattern.isSearchSubTree());
        this.search.setReturningAttributes(returningAttributes);
        this.poisoningProtection = isSaas || ldapSetting.isLdapPoisoningProtection();
    }

    /**
     * @return the user's entry, or null when the directory has none
     */
    @Override
    public DirContextOperations searchForUser(String username) {
        DirContextOperations user;
        try {
            user = search.searchForUser(username);
        } catch (UsernameNotFoundException e) {
            return null;
        }
        if (poisoningProtection) {
            LdapPoisoningProtection.assertNoJavaObject(user);
        }
        return user;
    }
}
