/*
 * Looks up login users in the configured LDAP servers and, when headless validation is on,
 * refreshes their details and groups from the directory entry found. A search context is built
 * lazily and cached for each setting key. A lookup tries the enabled contexts by order, then
 * creation time, and takes the first server whose entry passes the account checks. Those checks
 * reject a password-policy lock time, a disabled userAccountControl value, or a lockoutTime still
 * inside the domain's lockoutDuration, which is cached per setting for a day. Config-change,
 * import and recovery events refresh the search cache.
 */
package org.jalrenor.access.server.service.auth.ldap;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.util.concurrent.UncheckedExecutionException;

import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.PlatformConfigUpdateType;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.audit.request.out.RequestOutLdapMethods;
import org.jalrenor.access.server.audit.request.out.RequestOutLogger;
import org.jalrenor.access.server.model.authentication.LdapSetting;
import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.security.authentication.ldap.LdapUtils;
import org.jalrenor.access.server.service.auth.ExternalUserSearch;
import org.jalrenor.access.server.service.auth.UserLoginService;
import org.jalrenor.access.server.service.auth.httpsso.HttpSsoSettingService;
import org.jalrenor.access.server.service.auth.model.AccessDirContextOperations;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.cache.TenantAwareLoadingCache;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigUpdate;
import org.springframework.context.event.EventListener;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.query.LdapQuery;
import org.springframework.ldap.query.LdapQueryBuilder;
import org.springframework.ldap.query.SearchScope;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class LdapUserService implements ExternalUserSearch {

    /**
     * Matching is by exact value. A userAccountControl value not in this set counts as enabled.
     */
    private static final Set<Integer> DISABLED_ACCOUNT_FLAGS = Set.of(
            // Account disable state
            66050, 66082, 514, 546, 262658, 262690, 328194, 328226);
    /**
     * Difference between 1601-01-01 UTC (windows time) and 1970-01-01 (java time) in milliseconds.
     */
    private static final long DIFF_NET_JAVA_FOR_DATES = 11644473600000L;
    /**
     * Divide a value in one hundred nano-second units by this to convert it to milliseconds.
     * (10,000 ticks (one hundred nanoseconds) per millisecond)
     */
    private static final long ONE_HUNDRED_NS_TO_MS_FACTOR = 10000L;
    private static final String LOCKOUT_DURATION = "lockoutDuration";
    private final UserLoginService loginService;
    private final InternalConfigurationServicePool configurationServicePool;
    private final LdapGroupService groupService;
    private final LdapSettingService ldapSettingService;
    /**
     * Per-tenant search contexts keyed by setting key. Guava reloads an entry on the first access
     * a day after it was written.
     */
    private final TenantAwareLoadingCache<String, AccessLdapUserSearchContext> userSearches;
    /**
     * Per-tenant domain lockoutDuration for each setting key, expiring a day after write. The
     * value is empty when the setting is missing or the attribute cannot be read.
     */
    private final TenantAwareLoadingCache<String, Optional<Long>> accountLockoutDurationCache;
    private final boolean isSaas;
    private final HttpSsoSettingService httpSsoSettingService;

    public LdapUserService(UserLoginService loginService,
                           InternalConfigurationServicePool configurationServicePool,
                           LdapGroupService groupService,
                           LdapSettingService ldapSettingService,
                           MultiTenantService multiTenantService,
                           HttpSsoSettingService httpSsoSettingService) {
        this.loginService = loginService;
        this.configurationServicePool = configurationServicePool;
        this.groupService = groupService;
        this.ldapSettingService = ldapSettingService;
        this.httpSsoSettingService = httpSsoSettingService;
        this.isSaas = configurationServicePool.getSystemConfiguration().getIsSaas();
        // The second supplier lists the non-blank keys of every stored setting, disabled ones
        // included. getUserSearch turns disabled keys into the DUMMY context.
        this.userSearches = new TenantAwareLoadingCache<>(
                multiTenantService,
                () -> CacheBuilder.newBuilder()
                        .refreshAfterWrite(1, TimeUnit.DAYS)
                        .build(CacheLoader.from(this::getUserSearch)),
                () -> ldapSettingService.list().stream()
                        .map(LdapSetting::getKey)
                        .filter(StringUtils::isNotBlank)
                        .collect(Collectors.toSet())
        );
        accountLockoutDurationCache = new TenantAwareLoadingCache<>(
                multiTenantService, () -> CacheBuilder.newBuilder()
                .expireAfterWrite(1, TimeUnit.DAYS)
                .build(CacheLoader.from(this::lockoutDurationCacheLoader)));
    }

    private Optional<Long> lockoutDurationCacheLoader(String settingKey) {
        Optional<LdapSetting> ldapSetting = ldapSettingService.get(settingKey);
        if (ldapSetting.isEmpty()) {
            return Optional.empty();
        }

        // Connects with the setting plus the global LDAP authentication configuration, as
        // getUserSearch does.
        LdapContextSource securityContext = LdapUtils.createSecurityContext(ldapSetting.get(),
                configurationServicePool.getInternalConfigurationService().getConfiguration()
                        .getSecurity()
                        .getAuthentication()
                        .getLdap()
        );
        LdapTemplate ldapTemplate = new LdapTemplate(securityContext);
        // Partial-result exceptions are ignored instead of failing the query.
        ldapTemplate.setIgnorePartialResultException(true);

        // Reads lockoutDuration from the base entry alone (object scope), which matches only if
        // that entry is a domain object.
        LdapQuery query = LdapQueryBuilder.query()
                .attributes(LOCKOUT_DURATION)
                .searchScope(SearchScope.OBJECT)
                .where("objectclass").is("domain");
        // The outgoing request is logged with a synthetic status: 200 on success, or 400 with the
        // error message on failure.
        RequestOutLogger requestLogger = new RequestOutLogger(
                RequestOutLdapMethods.LDAP_GET_LOCKOUT_DURATION_VALUE.name(),
                securityContext.getBaseLdapPathAsString() + "/" + query.filter(),
                -1);
        try {
            List<Long> values = ldapTemplate.search(query, this::getLockoutDurationAttributeValue);
            requestLogger.log(200, "NA", -1);
            // Only the first value counts. A value that could not be parsed arrives as null and
            // becomes empty.
            return values.isEmpty() ? Optional.empty() : Optional.ofNullable(values.get(0));
        } catch (Exception e) {
            log.debug("Could not fetch {} for ldap key `{}`", LOCKOUT_DURATION, settingKey, e);
            requestLogger.log(400, e.getMessage(), -1);
            // Rethrown, so the cache keeps no value and the next lookup queries the server again.
            // getAccountLockoutDuration turns the wrapped failure into empty.
            throw e;
        }
    }

    public LoginUser refreshLdapUserIfNeeded(LoginUser user) {
        // The user is returned unchanged unless headless validation is on and the user is either
        // LDAP-realm or HTTP SSO with proxied SSO and LDAP group sync. By short-circuiting, the
        // SSO check runs only for non-LDAP users.
        if (!(Realm.LDAP.equals(user.getRealm()) || refreshHttpSsoUser(user))
                || !configurationServicePool.getInternalConfigurationService().getConfiguration()
                .getSecurity()
                .getAuthentication()
                .getLdap()
                .getApplyHeadlessValidation()) {
            return user;
        }
        log.debug("Searching for user `{}` in ldap", user.getUsername());
        return refreshUser(user);
    }

    private boolean refreshHttpSsoUser(LoginUser user) {
        return Realm.HTTPSSO.equals(user.getRealm())
                && httpSsoSettingService.getCachedSetting().isHttpSsoProxied()
                && httpSsoSettingService.getCachedSetting().isSyncLdapGroups();
    }

    public LoginUser refreshUser(LoginUser user) {
        try {
            // searchForUser swallows lookup errors, so a user that is missing or invalid on every
            // enabled server reaches this exception.
            AccessDirContextOperations contextOperations = searchForOptionalUser(user.getUsername())
                    .orElseThrow(() -> new AuthenticationServiceException("Could not find LDAP user `%s`".formatted(
                            user.getUsername())));
            return refreshLdapUser(contextOperations, user);
        } catch (AuthenticationServiceException e) {
            // Remove the user's LDAP groups when configured to clean on failure
            if (configurationServicePool.getInternalConfigurationService().getConfiguration()
                    .getSecurity()
                    .getAuthentication()
                    .getLdap()
                    .getGroup().getCleanOnFail()) {
                loginService.removeUserAssociatedGroups(user.getUsername(), Realm.LDAP);
            }
            // Rethrown after any cleanup, so the caller still sees the failure.
            throw e;
        }
    }

    public Optional<LoginUser> refreshOptionalLdapUserIfNeeded(LoginUser user) {
        // Covers only HTTP SSO and mTLS users, so an LDAP-realm user gets empty here. Returns
        // empty instead of throwing when no server has the user.
        if (!(Realm.HTTPSSO.equals(user.getRealm())
                || Realm.MTLS.equals(user.getRealm()))
                || !configurationServicePool.getInternalConfigurationService().getConfiguration()
                .getSecurity()
                .getAuthentication()
                .getLdap()
                .getApplyHeadlessValidation()) {
            return Optional.empty();
        }
        log.debug("Searching for user `{}` in ldap", user.getUsername());
        return searchForOptionalUser(user.getUsername())
                .map(accessDirContextOperations -> refreshLdapUser(accessDirContextOperations, user));

    }

    public Optional<AccessDirContextOperations> searchForOptionalUser(String username) {
        // Because sorted is a stateful stream step, every key's context is loaded before any
        // search starts. findFirst then stops at the first server returning a valid entry.
        // Contexts that fail to load are logged and skipped, and disabled ones are dropped. With
        // orders 1 and 0, the order-0 server is queried first, and the order-1 server only if that
        // finds nothing.
        return userSearches.getKeys().stream()
                .map(key -> {
                    try {
                        return userSearches.get(key);
                    } catch (ExecutionException e) {
                        log.warn("Could not init user search; skipping...", e);
                        return null;
                    }
                })
                .filter(userSearchContext -> userSearchContext != null
                        && userSearchContext.ldapSetting().isEnabled())
                .sorted(Comparator.comparingInt(AccessLdapUserSearchContext::ldapOrder)
                        .thenComparingLong(AccessLdapUserSearchContext::ldapCreationTime))
                .map(accessLdapUserSearchContext -> searchForUser(username, accessLdapUserSearchContext))
                .filter(Objects::nonNull)
                .findFirst();
    }

    @Nullable
    private AccessDirContextOperations searchForUser(String username,
                                                     AccessLdapUserSearchContext accessLdapUserSearchContext) {
        try {
            // Any search failure, including user not found, is logged at debug and becomes null,
            // as does an entry failing isValidUser, so the next server is tried.
            DirContextOperations dirContextOperations = accessLdapUserSearchContext.search().searchForUser(username);
            AccessDirContextOperations accessDirContextOperations = new AccessDirContextOperations(dirContextOperations,
                            accessLdapUserSearchContext.contextSource(),
                            accessLdapUserSearchContext.ldapSetting());
            if (isValidUser(accessDirContextOperations)) {
                return accessDirContextOperations;
            }
        } catch (Exception e) {
            log.debug(String.format("Failed to find user `%s` in LDAP server, error: %s", username, e.getMessage()));
        }
        return null;
    }

    private LoginUser refreshLdapUser(AccessDirContextOperations contextOperations, LoginUser user) {
        // Built with the entry's own setting, context source and the user's original realm, so the
        // mapping uses the server that found the entry.
        UserAuthDetailsContextMapper detailsContextMapper = new UserAuthDetailsContextMapper(loginService,
                groupService,
                contextOperations.ldapSetting(),
                contextOperations.securityContext(),
                user.getRealm()
        );
        return (LoginUser) detailsContextMapper.mapUserFromContext(contextOperations.dirContextOperations(), user.getUsername(), Collections.emptyList());
    }

    public boolean exist(String username) {
        return searchForOptionalUser(username).isPresent();
    }

    public Set<Realm> getRealm() {
        return Set.of(Realm.LDAP);
    }

    private AccessLdapUserSearchContext getUserSearch(String ldapSettingKey) {
        // Missing or disabled settings map to DUMMY rather than null, because a Guava CacheLoader
        // may not return null.
        return ldapSettingService.get(ldapSettingKey)
                .filter(LdapSetting::isEnabled)
                .map(ldapSetting -> {
                    LdapContextSource securityContext = LdapUtils.createSecurityContext(ldapSetting,
                            configurationServicePool.getInternalConfigurationService().getConfiguration()
                                    .getSecurity()
                                    .getAuthentication()
                                    .getLdap()
                    );
                    return new AccessLdapUserSearchContext(securityContext,
                            ldapSetting,
                            new AccessLdapUserSearch(ldapSetting, securityContext, isSaas));
                }).orElse(AccessLdapUserSearchContext.DUMMY);
    }

    private boolean isValidUser(AccessDirContextOperations accessDirContextOperations) {
        DirContextOperations context = accessDirContextOperations.dirContextOperations();
        // Any of the three attributes may be absent. The entry passes only when
        // pwdAccountLockedTime is absent and neither Active Directory check flags it.
        Attribute pwdAccountLockedTime = context.getAttributes().get("pwdAccountLockedTime");
        Attribute lockoutTime = context.getAttributes().get("lockoutTime");
        Attribute userAccountControlAttr = context.getAttributes().get("userAccountControl");
        return pwdAccountLockedTime == null
                && !isActiveDirectoryAccountDisabled(userAccountControlAttr)
                && !isActiveDirectoryLockout(lockoutTime, accessDirContextOperations.ldapSetting().getKey());
    }

    private boolean isActiveDirectoryAccountDisabled(@Nullable Attribute userAccountControlAttr) {
        if (userAccountControlAttr == null) {
            return false;
        }
        try {
            // Parsed as unsigned, so a value above Integer.MAX_VALUE still parses. An unreadable
            // or non-numeric value is logged and treated as enabled.
            int accountControl = Integer.parseUnsignedInt((String) userAccountControlAttr.get(0));
            return DISABLED_ACCOUNT_FLAGS.contains(accountControl);
        } catch (NamingException | NumberFormatException e) {
            log.error(e.getMessage());
            return false;
        }
    }

    /**
     * Checks the Active Directory lockoutTime attribute of a user against the domain's lockoutDuration.
     * A lockoutTime of zero means the account is not locked.
     */
    private boolean isActiveDirectoryLockout(@Nullable Attribute lockoutTime, String ldapSettingKey) {
        try {
            // don't worry about lockout if lockedTime is not set
            if (lockoutTime == null || lockoutTime.size() == 0 || "0".equals(lockoutTime.get(0))) {
                return false;
            }

            // Without the domain's lockoutDuration, the lock's end cannot be worked out, so the
            // account is treated as not locked.
            Optional<Long> lockoutDurationOpt = getAccountLockoutDuration(ldapSettingKey);
            if (lockoutDurationOpt.isEmpty()) {
                return false;
            }
            // Both values are in 100 ns units. lockoutDuration is negative, so dividing gives
            // minus the lock length in ms; for example -18000000000 gives -1800000, which is 30
            // minutes.
            long lockoutDuration = lockoutDurationOpt.get() / ONE_HUNDRED_NS_TO_MS_FACTOR;
            // The result is locked while lockout is later than now minus the lock length. With a
            // 30-minute duration and a lock set 10 minutes ago, now - 1800000 - lockout is about
            // -1200000, so the user is locked. After 30 minutes the value turns non-negative and
            // the user is allowed.
            long lockout = Long.parseLong((String) lockoutTime.get(0));
            // Change windows time to java time
            lockout = (lockout / ONE_HUNDRED_NS_TO_MS_FACTOR) - DIFF_NET_JAVA_FOR_DATES;

            // this is the time we can try logging in again.
            return (System.currentTimeMillis() + lockoutDuration) - lockout < 0;

        } catch (NamingException | NumberFormatException e) {
            log.error(e.getMessage());
            return false;
        }
    }

    private Optional<Long> getAccountLockoutDuration(String settingKey) {
        try {
            // Loader failures arrive wrapped in ExecutionException or UncheckedExecutionException.
            // Both are logged and treated as no known duration.
            return accountLockoutDurationCache.get(settingKey);
        } catch (ExecutionException | UncheckedExecutionException e) {
            log.warn(e.getMessage());
            return Optional.empty();
        }
    }

    private Long getLockoutDurationAttributeValue(Attributes attrs) {
        try {
            // A missing attribute or non-numeric value returns null instead of throwing. The
            // loader turns that null into empty.
            String lockoutDuration = (String) attrs.get(LOCKOUT_DURATION).get(0);
            // Should be a negative number
            return Long.valueOf(lockoutDuration);
        } catch (Exception e) {
            return null;
        }
    }

    @EventListener(classes = PlatformConfigUpdate.class, condition = "#event.type.name() != 'KEEP_ALIVE'")
    public void invalidate(PlatformConfigUpdate event) {
        log.trace("Got event `{}`", event);

        // Plain updates of non-LDAP keys don't affect the user searches
        String configKey = event.getConfigKey();
        if (event.getType() == PlatformConfigUpdateType.UPDATE && !configKey.startsWith("ldap.setting.")) {
            log.trace("Ignoring update for key {}", configKey);
            return;
        }
        userSearches.refresh();
    }

    @EventListener({ImportEndEvent.class, RecoverFromStaleStatusEvent.class})
    public void invalidateAll() {
        log.trace("Got invalidate all event");
        userSearches.refresh();
    }

}
