/*
 * Tests LDAP integration against an in-memory directory. A connection setting is created and
 * tested, and a groups setting maps directory groups onto program groups. UI login is then checked
 * for realm, email and groups. The first test also shows that the licence-gated search and import
 * return nothing, and that deleting the setting stops LDAP login. The second test writes a
 * groupOfNames entry straight over LDAP and builds its groups setting from the static mapping
 * defaults. Both tests create the program group first, since login keeps only directory groups
 * that already exist in the program.
 */
package org.jalrenor.access.server.service.auth.ldap;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.jalrenor.access.server.testsupport.AccessTestServer.bean;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPURL;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.model.authentication.LdapGroupMappingStrategy;
import org.jalrenor.access.server.model.authentication.LdapGroupPopulatorStrategies;
import org.jalrenor.access.server.model.authentication.LdapGroupsSetting;
import org.jalrenor.access.server.model.authentication.LdapSearchPattern;
import org.jalrenor.access.server.model.authentication.LdapSetting;
import org.jalrenor.access.server.service.auth.UserAuthenticationService;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.server.testsupport.auth.ServiceAdmin;
import org.jalrenor.stubs.ldap.LdapServerStandIn;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.AuthenticationException;

/**
 * LDAP login, LDAP settings and group search/import against an in-memory directory. The group search and import
 * need a licence, which the program does not have, so they find nothing.
 */
class LdapLoginJobTest {

    @Test
    void settingsLoginGroupsAndLicenceGatedSearch() throws Exception {
        ServiceAdmin.login();
        LdapSettingService settings = bean(LdapSettingService.class);
        LdapGroupService groups = bean(LdapGroupService.class);
        UserAuthenticationService login = bean(UserAuthenticationService.class);
        // Only "ldap-devs" exists as a program group; "ldap-ops" is added to the directory but not
        // here, and that difference is what the group assertion after login checks.
        bean(GroupsService.class).create(GroupSpec.builder().name("ldap-devs").build());
        try (LdapServerStandIn ldap = new LdapServerStandIn()) {
            ldap.addUser("lina", "ldap-pass", "lina@example.com");
            ldap.addGroup("ldap-devs", "developers", "lina");
            ldap.addGroup("ldap-ops", "operators", "lina");
            // The setting carries both a DN pattern, giving uid=<name>,ou=people, and a search
            // block that looks users up under ou=people with uid={0} as the manager account.
            LdapSetting setting = LdapSetting.builder().key("dir1").enabled(true).ldapUrl(ldap.getUrl())
                    .userDnPattern("uid={0},ou=people").emailAttribute("mail").autoCreateUser(true)
                    .search(LdapSearchPattern.builder().searchFilter("uid={0}").searchBase("ou=people").searchSubTree(true)
                            .managerDn(LdapServerStandIn.MANAGER_DN).managerPassword(LdapServerStandIn.MANAGER_PASSWORD).build())
                    .build();

            settings.create(setting);
            assertThat(settings.get("dir1")).hasValueSatisfying(stored -> assertThat(stored.getLdapUrl()).isEqualTo(ldap.getUrl()));
            // With valid test credentials the call returns normally; with the wrong password the
            // next call must surface BadCredentialsException.
            settings.testConnection(setting.toBuilder().testUsername("lina").testPassword("ldap-pass").build());
            assertThatThrownBy(() -> settings.testConnection(setting.toBuilder().testUsername("lina").testPassword("nope").build()))
                    .isInstanceOf(BadCredentialsException.class);
            // Linked to the connection by the key "dir1", this reads groupOfUniqueNames entries
            // under ou=groups, taking the name from cn, the members from uniqueMember and the
            // description from description.
            LdapGroupsSetting groupsSetting = LdapGroupsSetting.builder().name("dir1-groups").ldapSettingKey("dir1")
                    .groupBaseDn("ou=groups").groupNameAttribute("cn").groupMemberAttribute("uniqueMember")
                    .descriptionAttribute("description").filter("(objectClass=groupOfUniqueNames)").subTree(true)
                    .strategy(LdapGroupPopulatorStrategies.STATIC).build();
            // Stored before the login, because the login's group list comes from the directory
            // groups this setting describes.
            groups.create(groupsSetting);

            LoginUser lina = (LoginUser) login.uiLogin("lina", "ldap-pass").getPrincipal();
            assertThat(lina.getRealm()).isEqualTo(Realm.LDAP);
            assertThat(lina.getEmail()).isEqualTo("lina@example.com");
            // Login takes the user's directory groups that exist in the program.
            assertThat(lina.getGroups()).contains("ldap-devs").doesNotContain("ldap-ops");
            assertThat(bean(UsersService.class).findByUsername("lina").getRealm()).isEqualTo(Realm.LDAP);
            assertThatThrownBy(() -> login.uiLogin("lina", "wrong")).isInstanceOf(AuthenticationException.class);

            // Without a licence the group search finds nothing and nothing is imported.
            assertThat(groups.searchGroups(null, groupsSetting)).isEmpty();
            // The import refresh returns a number, and it must be zero because nothing was found
            // to import.
            assertThat(groups.refresh(null, "dir1-groups", LdapGroupOperation.IMPORT)).isZero();

            // After the connection setting is deleted it drops out of the list, and the same valid
            // credentials no longer authenticate.
            settings.delete("dir1");
            assertThat(settings.list()).extracting(LdapSetting::getKey).doesNotContain("dir1");
            assertThatThrownBy(() -> login.uiLogin("lina", "ldap-pass")).isInstanceOf(AuthenticationException.class);
        }
    }

    /**
     * A groups setting that takes the default static mapping finds the user's groups in a directory whose groups are
     * standard groupOfNames entries, which list their members in the member attribute.
     */
    @Test
    void defaultStaticMappingFindsGroupOfNamesGroups() throws Exception {
        ServiceAdmin.login();
        LdapSettingService settings = bean(LdapSettingService.class);
        LdapGroupService groups = bean(LdapGroupService.class);
        // Created first so that the directory group added below matches an existing program group.
        bean(GroupsService.class).create(GroupSpec.builder().name("ldap-names").build());
        try (LdapServerStandIn ldap = new LdapServerStandIn()) {
            ldap.addUser("nora", "ldap-pass", "nora@example.com");
            // Host and port are parsed from the server URL so the entry can be written over a
            // plain connection bound as the manager.
            LDAPURL url = new LDAPURL(ldap.getUrl());
            try (LDAPConnection connection = new LDAPConnection(url.getHost(), url.getPort(), LdapServerStandIn.MANAGER_DN,
                    LdapServerStandIn.MANAGER_PASSWORD)) {
                // The group lists the user's full DN, uid=<name>,ou=people under the base, in
                // member, the attribute the test's doc comment says groupOfNames uses.
                connection.add("dn: cn=ldap-names,ou=groups," + LdapServerStandIn.BASE, "objectClass: groupOfNames",
                        "cn: ldap-names", "description: names", "member: uid=nora,ou=people," + LdapServerStandIn.BASE);
            }
            // Unlike the first test, this setting has no manager search block, only the DN
            // pattern.
            settings.create(LdapSetting.builder().key("dir2").enabled(true).ldapUrl(ldap.getUrl())
                    .userDnPattern("uid={0},ou=people").emailAttribute("mail").autoCreateUser(true).build());
            // The name, member, description and filter values come from the "static" mapping
            // defaults, so the test tracks whatever those defaults are.
            LdapGroupMappingStrategy mapping = groups.getLdapGroupMappingStrategy("static");
            groups.create(LdapGroupsSetting.builder().name("dir2-groups").ldapSettingKey("dir2").groupBaseDn("ou=groups")
                    .groupNameAttribute(mapping.getGroupNameAttribute()).groupMemberAttribute(mapping.getGroupKeyMember())
                    .descriptionAttribute(mapping.getDescription()).filter(mapping.getFilter()).subTree(true)
                    .strategy(LdapGroupPopulatorStrategies.STATIC).build());

            LoginUser nora = (LoginUser) bean(UserAuthenticationService.class).uiLogin("nora", "ldap-pass").getPrincipal();
            assertThat(nora.getGroups()).contains("ldap-names");
            // Removes the connection setting so later logins do not reach this directory.
            settings.delete("dir2");
        }
    }
}
