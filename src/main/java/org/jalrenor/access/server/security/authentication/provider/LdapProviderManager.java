/*
 * Authenticates username/password logins against several LDAP servers by acting as a Spring
 * ProviderManager. Its provider list is built lazily, per tenant, from the enabled LDAP settings.
 * getProviders is overridden, so the inherited authenticate walks that lazy list instead of the
 * placeholder given to the constructor. The lists are dropped on import end, stale-status
 * recovery, config-ready and relevant platform config updates, and rebuilt on the next use. On
 * failure, the user's LDAP-realm groups are removed when every cause qualifies and the user is no
 * longer found in LDAP.
 */
package org.jalrenor.access.server.security.authentication.provider;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Priority;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.jalrenor.access.common.PlatformConfigUpdateType;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.model.authentication.LdapSetting;
import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.security.authentication.AuthenticationUtils;
import org.jalrenor.access.server.security.authentication.ldap.LdapManagerAuthentication;
import org.jalrenor.access.server.security.authentication.ldap.LdapManagerAuthenticationServiceException;
import org.jalrenor.access.server.security.authentication.ldap.LdapUtils;
import org.jalrenor.access.server.service.auth.UserLoginService;
import org.jalrenor.access.server.service.auth.exception.UiBlockedException;
import org.jalrenor.access.server.service.auth.ldap.AccessBindAuthenticator;
import org.jalrenor.access.server.service.auth.ldap.LdapGroupService;
import org.jalrenor.access.server.service.auth.ldap.LdapSettingService;
import org.jalrenor.access.server.service.auth.ldap.LdapUserService;
import org.jalrenor.access.server.service.auth.ldap.UserAuthDetailsContextMapper;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.cache.TenantAwareLazyObject;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.jfconfig.JFConfigEventOrder;
import org.jalrenor.access.server.service.jfconfig.JFConfigReadyEvent;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigUpdate;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.ldap.CommunicationException;
import org.springframework.ldap.UncategorizedLdapException;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;
import org.springframework.stereotype.Component;

/**
 * Implementation of LDAP as a {@link org.springframework.security.authentication.ProviderManager}, to support multiple LDAP servers.
 */
@Slf4j
@Priority(5)
@Component
public class LdapProviderManager extends ProviderManager implements AuthenticationProvider, ApplicationListener<JFConfigReadyEvent>, Ordered {

    private final LdapSettingService ldapSettingService;
    private final UserLoginService loginService;
    private final LdapGroupService groupService;
    private final LdapUserService userService;
    private final InternalConfigurationServicePool configurationServicePool;
    /**
     * Read once at construction and passed to every bind authenticator that is created later.
     */
    private final boolean isSaas;

    /**
     * Per-tenant cache of the clean-on-fail flag; the configuration listener registered in the
     * constructor invalidates it.
     */
    private final TenantAwareLazyObject<Boolean> cleanOnFailSupplier;
    /**
     * Per-tenant provider list produced by authenticatorsSuppliers on first get after an
     * invalidation.
     */
    private final TenantAwareLazyObject<List<AuthenticationProvider>> authenticators;

    public LdapProviderManager(LdapSettingService ldapSettingService,
                               UserLoginService loginService,
                               LdapGroupService groupService,
                               LdapUserService userService,
                               InternalConfigurationServicePool configurationServicePool,
                               MultiTenantService multiTenantService) {
        // ProviderManager rejects an empty provider list when there is no parent, so a placeholder
        // that supports nothing is passed; the real providers come from getProviders.
        super(List.of(new NullAuthenticationProvider()));
        this.authenticators = new TenantAwareLazyObject<>(this::authenticatorsSuppliers, multiTenantService);
        this.ldapSettingService = ldapSettingService;
        this.loginService = loginService;
        this.groupService = groupService;
        this.userService = userService;
        this.configurationServicePool = configurationServicePool;
        this.isSaas = this.configurationServicePool.getSystemConfiguration().getIsSaas();
        this.cleanOnFailSupplier = new TenantAwareLazyObject<>(this::isCleanOnFail, multiTenantService);
        // A change to the clean-on-fail key invalidates the cached flag, so the next get reads it
        // again.
        this.configurationServicePool.register(AccessConfigurationKey.securityAuthenticationLdapGroupCleanOnFail, o -> cleanOnFailSupplier.invalidate());
    }

    private boolean isCleanOnFail() {
        return this.configurationServicePool
                .getInternalConfigurationService()
                .getConfiguration()
                .getSecurity()
                .getAuthentication()
                .getLdap().getGroup().getCleanOnFail();
    }

    @EventListener(value = {ImportEndEvent.class, RecoverFromStaleStatusEvent.class})
    public void init() {
        log.debug("Refreshing ldap authenticators");
        // Drops the cached lists so the next get rebuilds them from current settings.
        authenticators.invalidateAll();
    }

    @Nonnull
    private List<AuthenticationProvider> authenticatorsSuppliers() {
        // Disabled settings are skipped, and a setting whose provider throws is logged and left
        // out, so one bad server does not block the others. For example, three enabled settings
        // where the second fails give a list of two providers.
        return ldapSettingService.list().stream()
                .filter(LdapSetting::isEnabled)
                .map(ldapSetting -> {
                    try {
                        return Optional.of(createProvider(ldapSetting));
                    } catch (Exception e) {
                        log.warn("Could not initialize ldap provider: {}; skipping", ldapSetting.getKey(), e);
                        return Optional.<AuthenticationProvider>empty();
                    }
                })
                .flatMap(Optional::stream)
                .toList();
    }

    private AuthenticationProvider createProvider(LdapSetting ldapSetting) {
        // One context source per setting, built from the setting plus the global LDAP
        // configuration and shared by the bind authenticator and the details mapper below.
        LdapContextSource securityContext = LdapUtils.createSecurityContext(
                ldapSetting,
                this.configurationServicePool.getInternalConfigurationService().getConfiguration().getSecurity().getAuthentication().getLdap()
        );
        AccessBindAuthenticator accessBindAuthenticator = new AccessBindAuthenticator(securityContext, ldapSetting, isSaas);
        LdapAuthenticationProvider ldapAuthenticationProvider = new AccessLdapAuthenticationProvider(accessBindAuthenticator, ldapSetting);
        // The mapper turns the LDAP result into the principal, using the login and group services
        // with this setting in the LDAP realm.
        ldapAuthenticationProvider.setUserDetailsContextMapper(new UserAuthDetailsContextMapper(loginService, groupService, ldapSetting, securityContext, Realm.LDAP));
        return ldapAuthenticationProvider;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        try {
            // Precondition: the token must be a UsernamePasswordAuthenticationToken, or the cast
            // throws; the wrapped token is what the inherited authenticate offers to each
            // provider.
            LdapManagerAuthentication ldapManagerAuthentication = new LdapManagerAuthentication((UsernamePasswordAuthenticationToken) authentication);
            Authentication authenticated = super.authenticate(ldapManagerAuthentication);
            // UI blocking applies only on login requests and only when the principal is a
            // LoginUser.
            if (authenticated.getPrincipal() instanceof LoginUser user && user.isBlockedUiAccess() && AuthenticationUtils.isLoginRequest(authentication)) {
                throw new UiBlockedException("UI Access is Disabled For This User");
            }
            return authenticated;
        } catch (LdapManagerAuthenticationServiceException e) {
            // The exception's collected causes are judged together, then the original exception is
            // rethrown unchanged.
            handleLdapException(authentication, e.getCauses());
            throw e;
        } catch (RuntimeException e) {
            // Any other runtime failure, including the UiBlockedException above, is judged as a
            // single cause.
            handleLdapException(authentication, Set.of(e));
            throw e;
        }
    }

    private void handleLdapException(Authentication authentication, Set<? extends Exception> e) {
        String username = authentication.getName();
        log.debug("Failed to authenticate user: '{}' using ldap.", username);
        // Every cause must qualify; one bad-credentials cause among several keeps the groups. An
        // empty set passes allMatch.
        if (e.stream().allMatch(this::shouldRemoveUserLdapRelatedGroups)) {
            // Groups are removed only when the user can no longer be found in LDAP; this lookup
            // runs only after the cheaper checks have passed.
            if (userService.searchForOptionalUser(username).isEmpty()) {
                loginService.removeUserAssociatedGroups(username, Realm.LDAP);
            }
        }
    }

    private boolean shouldRemoveUserLdapRelatedGroups(Throwable e) {
        // A null cause counts as removable even when clean-on-fail is off.
        if (e == null) {
            return true;
        }
        // Otherwise clean-on-fail must be on, and the error must not be bad credentials, a
        // communication failure, or an uncategorized LDAP error whose cause message contains the
        // read-timeout text. For example, with the flag on, an UncategorizedLdapException caused
        // by "LDAP response read timed out" gives false.
        return cleanOnFailSupplier.get() &&
                !(e instanceof BadCredentialsException) &&
                !(e instanceof CommunicationException) &&
                !((e instanceof UncategorizedLdapException) &&
                        e.getCause() != null && e.getCause().getMessage() != null &&
                        e.getCause().getMessage().contains("LDAP response read timed out"));
    }

    @Override
    public List<AuthenticationProvider> getProviders() {
        // Calling get builds the tenant's list on first use after an invalidation, so this call
        // may contact settings storage.
        return authenticators.get();
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Requires at least one successfully built provider, so a supports check can itself
        // trigger a rebuild.
        return ProviderUtils.isBasicAuthToken(authentication) && CollectionUtils.isNotEmpty(authenticators.get()) && isRealmEnabled();
    }

    /**
     * The SpEL condition drops KEEP_ALIVE events before this method runs.
     */
    @EventListener(value = PlatformConfigUpdate.class, condition = "#event.type.name() != 'KEEP_ALIVE'")
    public void invalidate(PlatformConfigUpdate event) {
        log.trace("Got event `{}`", event);
        String configKey = event.getConfigKey();
        // UPDATE events invalidate only for keys under "ldap.setting."; every other event type
        // invalidates unconditionally. For example, UPDATE of "ldap.setting.a" invalidates, while
        // UPDATE of "mail.host" is ignored.
        if (event.getType() == PlatformConfigUpdateType.UPDATE && !configKey.startsWith("ldap.setting.")) {
            log.trace("Ignoring update for key {}", configKey);
            return;
        }
        authenticators.invalidate();
    }

    @Override
    public void onApplicationEvent(JFConfigReadyEvent event) {
        this.init();
    }

    @Override
    public int getOrder() {
        // Places this listener in the OTHERS slot among the config-ready listeners.
        return JFConfigEventOrder.OTHERS.getOrder();
    }

    private boolean isRealmEnabled() {
        return loginService.isEnabledRealm(Realm.LDAP);
    }

    /**
     * Placeholder that satisfies the superclass constructor; because supports is false, the
     * manager never calls its authenticate.
     */
    private static class NullAuthenticationProvider implements AuthenticationProvider {

        @Override
        public Authentication authenticate(Authentication authentication) throws AuthenticationException {
            return null;
        }

        @Override
        public boolean supports(Class<?> authentication) {
            return false;
        }
    }
}
