/*
 * Turns a SAML assertion into a login user. It looks up the SAML setting by registration id, reads
 * the email and username from the assertion, finds or creates the external user, runs the user
 * details checker and attaches the session index. Groups come from the assertion's group
 * attribute, matched against stored groups with ambiguous matches dropped, plus LDAP groups when
 * configured. The persist-user-groups flag sets the order: when on, groups are resolved first and
 * passed into user lookup; when off, the user is looked up with no groups and the resolved groups
 * are set only on the returned copy.
 */
package org.jalrenor.access.server.service.auth.saml;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.authentication.SamlSetting;
import org.jalrenor.access.server.service.auth.UserLoginService;
import org.jalrenor.access.server.service.auth.ldap.LdapGroupService;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.group.GroupsService;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.security.saml2.provider.service.authentication.Saml2ResponseAssertionAccessor;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class SamlLoginService {
    private final SamlService samlService;
    private final InternalConfigurationServicePool configurationService;
    private final UserLoginService userLoginService;
    private final LdapGroupService ldapGroupService;
    private final GroupsService groupsService;
    private final UserDetailsChecker userDetailsChecker;

    public SamlLoginService(SamlService samlService,
                            InternalConfigurationServicePool configurationService,
                            UserLoginService userLoginService,
                            LdapGroupService ldapGroupService,
                            GroupsService groupsService, UserDetailsChecker userDetailsChecker) {
        this.samlService = samlService;
        this.configurationService = configurationService;
        this.userLoginService = userLoginService;
        this.ldapGroupService = ldapGroupService;
        this.groupsService = groupsService;
        this.userDetailsChecker = userDetailsChecker;
    }

    public LoginUser login(Saml2ResponseAssertionAccessor assertion, String sessionIndex, String registrationId) {
        SamlSetting samlSetting = resolveSetting(registrationId);

        // A missing email attribute yields an empty string.
        String email = getAttribute(assertion, samlSetting.emailAttribute(), "");
        String username = resolveUsername(assertion, samlSetting);

        if (persistUserGroups()) {
            // the resolved groups are handed to the user lookup/creation
            Set<String> userGroups = Collections.emptySet();
            Set<String> groups = populateGroups(username, assertion, samlSetting, userGroups);
            LoginUser user = findOrCreateExternalAuthUser(groups, email, username, samlSetting);
            return user.toBuilder().samlSessionIndex(sessionIndex).build();
        }

        // the resolved groups are only set on the returned user
        LoginUser user = findOrCreateExternalAuthUser(Collections.emptySet(), email, username, samlSetting);
        // The user's existing groups are merged into the resolved ones before they replace the
        // groups on the returned copy.
        Set<String> groups = populateGroups(username, assertion, samlSetting, user.getGroups());
        return user.toBuilder().samlSessionIndex(sessionIndex).groups(groups).build();
    }

    private LoginUser findOrCreateExternalAuthUser(Set<String> groups, String email, String username, SamlSetting samlSetting) {
        LoginUser user = userLoginService.findOrCreateExternalAuthUser(username, Realm.SAML, samlSetting.autoUserCreation(),
                samlSetting.allowUserToAccessProfile(), email, groups);
        // The checker runs on every login, and any exception it throws aborts the login before the
        // session index is attached.
        userDetailsChecker.check(user);
        return user;
    }

    private SamlSetting resolveSetting(String registrationId) {
        SamlSetting samlSetting = samlService.getSetting(registrationId)
                .orElseThrow(() -> new NotFoundException("saml setting configuration not found. name: " + registrationId));

        // A setting that exists but has integration turned off fails with IllegalStateException
        // rather than NotFoundException.
        if (!samlSetting.enableIntegration()) {
            throw new IllegalStateException("Saml is disabled");
        }
        return samlSetting;
    }

    private String resolveUsername(Saml2ResponseAssertionAccessor assertion, SamlSetting samlSetting) {
        // The NameID is the username unless nameIdAttribute is set; then that attribute wins, and
        // the NameID is used only when the attribute is absent.
        String username = assertion.getNameId();
        if (StringUtils.isNotBlank(samlSetting.nameIdAttribute())) {
            username = getAttribute(assertion, samlSetting.nameIdAttribute(), username);
            log.debug("Using nameIdAttribute {} as username: {}", samlSetting.nameIdAttribute(), username);
        }
        return username;
    }

    private Set<String> populateGroups(String username, Saml2ResponseAssertionAccessor assertion, SamlSetting samlSetting,
                                       Set<String> userGroups) {
        Set<String> groups = resolveGroups(samlSetting, assertion);
        log.debug("Added groups {}", groups);
        groups.addAll(userGroups);

        // LDAP lookup runs only when the setting lists LDAP group settings and global LDAP group
        // sync is on.
        if (ldapGroupsNeeded(samlSetting)) {
            log.debug("Retrieving ldap groups for user: {}; ldap groups settings: {}", username, samlSetting.ldapGroupSettings());
            groups.addAll(getLdapGroups(samlSetting, username));
        }

        return groups;
    }

    private String getAttribute(Saml2ResponseAssertionAccessor assertion, String attributeKey, String defaultValue) {
        // Takes the first non-null, non-blank value of a multi-valued attribute. The default is
        // used only when the key is absent, and if every value is blank the result is an empty
        // string.
        return assertion.getAttributes().getOrDefault(attributeKey, List.of(defaultValue))
                .stream().filter(Objects::nonNull)
                .map(Object::toString)
                .filter(StringUtils::isNotBlank)
                .findFirst()
                .orElse("");
    }

    private boolean persistUserGroups() {
        return configurationService.getInternalConfigurationService().getConfiguration().getSecurity().getAuthentication().getSaml().getPersistUserGroups();
    }

    private boolean ldapGroupsNeeded(SamlSetting samlSetting) {
        if (CollectionUtils.isEmpty(samlSetting.ldapGroupSettings())) {
            return false;
        }

        return configurationService.getInternalConfigurationService().getConfiguration().getSecurity().getAuthentication().getSaml().getSynchronizeLdapGroups();
    }

    private Set<String> getLdapGroups(SamlSetting samlSetting, String username) {
        // Each LDAP setting is queried separately; a failure in one is logged and contributes no
        // groups, so the others still count and login continues.
        return samlSetting.ldapGroupSettings().stream()
                .flatMap(setting -> {
                    try {
                        return ldapGroupService.getLdapGroupsNames(username, setting).stream();
                    } catch (Exception e) {
                        log.warn("Could not find LDAP groups for setting: {}", setting);
                        log.debug("error in getting LDAP groups", e);
                        return Stream.empty();
                    }
                })
                .collect(Collectors.toSet());
    }

    private Set<String> resolveGroups(SamlSetting samlSetting, Saml2ResponseAssertionAccessor assertion) {
        // Both syncGroups and a non-blank group attribute are required; otherwise assertion groups
        // are skipped, though LDAP groups can still be added afterwards.
        if (!samlSetting.syncGroups() || StringUtils.isBlank(samlSetting.groupAttribute())) {
            log.debug("Skipping groups retrieval");
            return new HashSet<>();
        }
        Set<String> groups = Optional.ofNullable(assertion.getAttributes().get(samlSetting.groupAttribute()))
                .stream()
                .flatMap(value -> value.stream().map(Object::toString))
                .collect(Collectors.toSet());
        log.debug("Groups retrieved: {}", groups);
        // Assertion values are matched against stored groups by case-insensitive name or external
        // id, so the returned names use the stored spelling.
        List<Group> groupsInDb = groupsService.findGroupByCaseInsensitiveNameOrExternalID(groups);

        return keepUniqueValues(groupsInDb);
    }

    private Set<String> keepUniqueValues(List<Group> list) {
        // A group is dropped when its external id or its lowercased name appears on more than one
        // matched group. Example: stored groups Dev and dev both match, the name count for dev is
        // 2, so neither is kept. A blank external id is not counted and never causes removal.
        Map<String, Long> externalIdCount = list.stream()
                .filter(group -> StringUtils.isNotBlank(group.getExternalId()))
                .collect(Collectors.groupingBy(Group::getExternalId, Collectors.counting()));

        Map<String, Long> namingCount = list.stream()
                .collect(Collectors.groupingBy(group -> group.getName().toLowerCase(), Collectors.counting()));

        list.removeIf(group ->
                externalIdCount.getOrDefault(group.getExternalId(), 0L) > 1 ||
                        namingCount.get(group.getName().toLowerCase()) > 1
        );

        logDuplicates(externalIdCount, namingCount);

        // The names of the surviving groups form the result.
        return list.stream()
                .map(Group::getName)
                .collect(Collectors.toSet());
    }

    private void logDuplicates(Map<String, Long> externalIdCount, Map<String, Long> namingCount) {
        namingCount.forEach((k, v) -> {
            if (v > 1) {
                log.warn("Group with name '{}' exists multiple times", k);
            }
        });
        externalIdCount.forEach((k, v) -> {
            if (v > 1) {
                log.warn("Group with externalId '{}' exists multiple times", k);
            }
        });
    }
}
