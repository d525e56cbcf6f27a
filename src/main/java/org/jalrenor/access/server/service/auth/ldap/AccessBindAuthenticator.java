package org.jalrenor.access.server.service.auth.ldap;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.authentication.LdapSetting;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.ldap.authentication.BindAuthenticator;

/**
 * Binds as the user to authenticate it: with the DN from the setting's user DN pattern, or with the
 * DN the setting's user search finds. The user's entry is refused when it carries Java object data
 * and poisoning protection is on (always in SaaS).
 */
public class AccessBindAuthenticator extends BindAuthenticator {

    private final boolean poisoningProtection;

    public AccessBindAuthenticator(LdapContextSource contextSource, LdapSetting ldapSetting, boolean isSaas) {
        super(contextSource);
        if (StringUtils.isNotBlank(ldapSetting.getUserDnPattern())) {
            setUserDnPatterns(new String[]{ldapSetting.getUserDnPattern()});
        }
        if (ldapSetting.getSearch() != null && StringUtils.isNotBlank(ldapSetting.getSearch().getSearchFilter())) {
            AccessLdapUserSearch userSearch = new AccessLdapUserSearch(ldapSetting, contextSource, isSaas);
            setUserSearch(username -> Optional.ofNullable(userSearch.searchForUser(username))
                    .orElseThrow(() -> new UsernameNotFoundException("User `%s` not found in LDAP".formatted(username))));
        }
        this.poisoningProtection = isSaas || ldapSetting.isLdapPoisoningProtection();
    }

    @Override
    public DirContextOperations authenticate(Authentication authentication) {
        DirContextOperations user = super.authenticate(authentication);
        if (poisoningProtection) {
            LdapPoisoningProtection.assertNoJavaObject(user);
        }
        return user;
    }
}
