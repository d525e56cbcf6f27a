/*
 * Serves Spring Security's LDAP authentication as the UserDetailsContextMapper: after a successful
 * bind, mapUserFromContext reads the email, syncs the user's groups and returns the login user
 * from UserLoginService. Each instance is bound to one LDAP setting, its context source and one
 * realm, so each setting needs its own mapper. Writing a user back to the directory always throws.
 */
package org.jalrenor.access.server.service.auth.ldap;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.model.authentication.LdapSetting;
import org.jalrenor.access.server.service.auth.UserLoginService;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.ldap.userdetails.UserDetailsContextMapper;

/**
 * Turns an authenticated LDAP entry into the login user: its email from the setting's email
 * attribute and its groups from the group settings of the LDAP setting. The user is found or
 * created in the given realm, as the setting allows.
 */
public class UserAuthDetailsContextMapper implements UserDetailsContextMapper {

    private final UserLoginService loginService;
    private final LdapGroupService groupService;
    private final LdapSetting ldapSetting;
    private final LdapContextSource securityContext;
    private final Realm realm;

    public UserAuthDetailsContextMapper(UserLoginService loginService, LdapGroupService groupService,
                                        LdapSetting ldapSetting, LdapContextSource securityContext, Realm realm) {
        this.loginService = loginService;
        this.groupService = groupService;
        this.ldapSetting = ldapSetting;
        this.securityContext = securityContext;
        this.realm = realm;
    }

    @Override
    public UserDetails mapUserFromContext(DirContextOperations ctx, String username,
                                          Collection<? extends GrantedAuthority> authorities) {
        // A blank email attribute name means no email is read, and null is passed on to the login
        // service.
        String email = StringUtils.isBlank(ldapSetting.getEmailAttribute()) ? null
                : ctx.getStringAttribute(ldapSetting.getEmailAttribute());
        // The context has no groups setting, and the DN is the entry's full name in the namespace,
        // passed along with the entry itself.
        Set<String> groups = groupService.syncPopulatedUserGroups(GroupLdapContext.builder()
                .username(username)
                .userDn(ctx.getNameInNamespace())
                .ldapSetting(ldapSetting)
                .securityContext(securityContext)
                .contextOperations(ctx)
                .build());
        // Groups are synced first, so if the sync throws, no user is found or created; the create
        // and profile flags come straight from the LDAP setting.
        return loginService.findOrCreateExternalAuthUser(username, realm, ldapSetting.isAutoCreateUser(),
                ldapSetting.isAllowUserToAccessProfile(), email, groups);
    }

    @Override
    public void mapUserToContext(UserDetails user, DirContextAdapter ctx) {
        // Throws on every call, so this mapper only reads entries.
        throw new UnsupportedOperationException("LDAP users are read only");
    }
}
