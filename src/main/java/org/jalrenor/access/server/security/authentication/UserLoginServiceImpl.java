/*
 * Resolves users who sign in through an external realm, either as a stored user upserted through
 * UsersService or as a transient LoginUser that is never saved, and adds cached auto join groups
 * to transient users. Spring authentication events feed failed and successful logins into
 * UsersService, with the locking policy giving the attempt limit and unlock delay. Group changes,
 * deletes, imports and cluster invalidations all clear the one auto join groups cache. The rest
 * reads and atomically updates the security authentication section of the internal configuration:
 * enabled realm names and the two API key switches.
 */
package org.jalrenor.access.server.security.authentication;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.AffectedEntitiesType;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.mutable.MutableAccessConfiguration;
import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.model.mapping.event.PostDeleteProcessEvent;
import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.security.policy.UserLockingPolicy;
import org.jalrenor.access.server.service.affected.entities.AffectedEntities;
import org.jalrenor.access.server.service.auth.LoginWebAuthenticationDetails;
import org.jalrenor.access.server.service.auth.UserLoginService;
import org.jalrenor.access.server.service.auth.event.LoginAuthFailureEvent;
import org.jalrenor.access.server.service.auth.event.LoginAuthSuccessEvent;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.cache.TenantAwareLoadingCache;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.security.SecurityChanges;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.jalrenor.access.server.service.user.CustomDatumSpec;
import org.jalrenor.access.server.service.user.UserSpec;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.user.UsersUtil;
import org.jalrenor.common.ExecutionUtils;
import org.springframework.context.event.EventListener;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.event.AbstractAuthenticationEvent;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class UserLoginServiceImpl implements UserLoginService {

  /**
   * Only users of these realms have external group associations removed;
   * removeUserAssociatedGroups does nothing for any other realm.
   */
  private static final Set<Realm> EXTERNAL_GROUPS_REALMS = Set.of(Realm.CROWD, Realm.JIRA, Realm.LDAP);
  private final UsersService usersService;
  private final UserLockingPolicy lockingPolicy;
  private final UserAuthenticationMapper mapper;
  /**
   * Tenant-aware cache that holds the full set of auto join group names under one key; every event
   * listener below clears it so the next transient login reloads the set.
   */
  private final TenantAwareLoadingCache<String, Set<String>> autoJoinGroups;
  private final InternalConfigurationServicePool configurationService;

  /**
   * Constructor which will be autowired.
   *
   * @param usersService         Provides user access
   * @param lockingPolicy        Provides configuration for the user locking policy
   * @param groupsService        Provides group access
   * @param mapper               Mapper for user authentication
   * @param configurationService Provides configuration access
   * @param multiTenantService   Provides tenant awareness for the auto join groups cache
   */
  public UserLoginServiceImpl(
      UsersService usersService,
      UserLockingPolicy lockingPolicy,
      GroupsService groupsService,
      UserAuthenticationMapper mapper,
      InternalConfigurationServicePool configurationService,
      MultiTenantService multiTenantService) {
    this.usersService = usersService;
    this.lockingPolicy = lockingPolicy;
    this.mapper = mapper;
    this.configurationService = configurationService;

    // The cache supplier reads the configurationService field whenever it builds a cache, so that
    // field is assigned before this call.
    autoJoinGroups = initGroupCache(multiTenantService, groupsService);
  }

  /**
   * Builds a supplier of per-tenant Guava caches; TenantAwareLoadingCache calls it to create the
   * cache it uses for a tenant.
   */
  private TenantAwareLoadingCache<String, Set<String>> initGroupCache(MultiTenantService multiTenantService,
      final GroupsService groupsService) {
    // The refresh interval is read from configuration when a cache is built, not on each lookup;
    // with refreshAfterWrite, once that many seconds pass, the next read starts a reload and Guava
    // keeps serving the old set until the reload finishes.
    Supplier<LoadingCache<String, Set<String>>> cacheSupplier = () -> CacheBuilder.newBuilder()
        .refreshAfterWrite(configurationService.getInternalConfigurationService().getConfiguration().getSecurity()
            .getAuthentication()
            .getGroups()
            .getCache()
            .getExpireAfterWriteSeconds(), TimeUnit.SECONDS)
        .build(new CacheLoader<>() {
          @Override
          public Set<String> load(String key) {
            return groupsService.findAllAutoJoinGroupNames();
          }

          @Override
          public ListenableFuture<Set<String>> reload(@Nonnull final String key, Set<String> oldValue) {
            return ExecutionUtils.submit(() -> load(key));
          }
        });
    return new TenantAwareLoadingCache<>(multiTenantService, cacheSupplier);
  }

  /**
   * Convenience form: the login realm is also used as the group realm, and stored groups are not
   * overridden.
   */
  @Override
  public LoginUser findOrCreateExternalAuthUser(String userName,
                                                Realm realm,
                                                boolean autoCreateUser,
                                                boolean allowUserToAccessProfile,
                                                String email,
                                                Set<String> externalGroups) {
    return findOrCreateExternalAuthUser(userName, realm, realm, autoCreateUser, allowUserToAccessProfile, email,
        externalGroups, false);
  }

  @Override
  public LoginUser findOrCreateExternalAuthUser(String userName,
                                                Realm realm,
                                                Realm groupRealm,
                                                boolean autoCreateUser,
                                                boolean allowUserToAccessProfile,
                                                String email,
                                                Set<String> externalGroups,
                                                boolean overrideGroups) {
    // The spec marks the user enabled, stores the profile flag as the text "true" or "false", and
    // always sets disabled_password to "true", since the password lives in the external realm.
    UserSpec userSpec = UserSpec.builder()
        .username(userName)
        .email(email)
        .realm(realm)
        .status(UserStatus.ENABLED)
        .customData(Map.of(
            UsersUtil.BuiltInUserProperty.updatable_profile.name(),
            CustomDatumSpec.builder().value(String.valueOf(allowUserToAccessProfile)).build(),
            UsersUtil.BuiltInUserProperty.disabled_password.name(),
            CustomDatumSpec.builder().value(String.valueOf(true)).build()
        ))
        .groups(externalGroups)
        .build();
    // Three cases: auto-create off and no stored user gives a transient user; auto-create off with
    // a stored user, or auto-create on, upserts the spec. For example, autoCreateUser=false with a
    // new name never touches the database.
    if (!autoCreateUser && usersService.findOptionalUser(userSpec.getUsername()).isEmpty()) {
      return createTransientUser(userName, realm, externalGroups);
    } else {
      return mapper.toLoginUser(usersService.upsertExternalUser(userSpec, overrideGroups, groupRealm));
    }
  }

  @Override
  public LoginUser createTransientUser(String username, Realm realm, Set<String> externalGroups) {
    // A transient user is not stored in the DB; it carries the external groups plus the auto join groups.
    try {
      // A new set is built so that adding the auto join groups never changes the caller's
      // externalGroups; the result is their union.
      Set<String> groupNames = Sets.newHashSet(externalGroups);
      // "autojoin" is the only key ever used, so each tenant's cache holds a single entry.
      groupNames.addAll(autoJoinGroups.getUnchecked("autojoin"));
      return LoginUser.builder()
          .username(username.toLowerCase().trim())
          .transientUser(true)
          .updatableProfile(false)
          .disabledPassword(true)
          .realm(realm)
          .groups(groupNames)
          .build();
    } catch (Throwable ex) {
      throw ex;
    }
  }

  @Override
  public void removeUserAssociatedGroups(String username, Realm realm) {
    if (!EXTERNAL_GROUPS_REALMS.contains(realm)) {
      return;
    }

    log.debug("Removing associated external `{}` groups for user `{}`", realm, username);
    // Group associations of JIRA users are removed under the CROWD group realm; for CROWD and LDAP
    // the group realm is the login realm itself.
    usersService.removeUserExternalGroups(username, realm, realm == Realm.JIRA ? Realm.CROWD : realm);
  }

  @Override
  public LoginWebAuthenticationDetails getAuthenticationDetails() {
    // Returns null when the current authentication carries details of any other type.
    if (SecurityContextHolder.getContext().getAuthentication().getDetails() instanceof LoginWebAuthenticationDetails) {
      return (LoginWebAuthenticationDetails) SecurityContextHolder.getContext().getAuthentication().getDetails();
    }

    return null;
  }

  public List<String> getEnabledRealms() {
    return configurationService.getInternalConfigurationService().getConfiguration().getSecurity().getAuthentication()
        .getEnabledRealms();
  }

  public List<String> enableRealm(String realm) {
    List<String> enabledRealms = getEnabledRealms();
    // Enabling an already enabled realm changes nothing and returns the current list.
    if (enabledRealms.contains(realm)) {
      log.debug("Realm {} already enabled", realm);
      return enabledRealms;
    }

    // The new list is built as a copy, so the change reaches configuration only through
    // atomicUpdateConfiguration.
    ArrayList<String> updated = Lists.newArrayList(enabledRealms);
    updated.add(realm);

    configurationService.getInternalConfigurationService()
        .atomicUpdateConfiguration(mutableConfiguration -> setEnabledRealmsConfig(updated, mutableConfiguration));

    // Re-reads configuration, so the caller gets the list as stored after the update, not the
    // local copy.
    return getEnabledRealms();
  }

  /**
   * Replaces the whole enabled realm list rather than adding or removing one entry.
   */
  @Nonnull
  private MutableAccessConfiguration setEnabledRealmsConfig(ArrayList<String> updated, MutableAccessConfiguration
      mutableConfiguration) {
    mutableConfiguration.getSecurity().getAuthentication().setEnabledRealms(updated);
    return mutableConfiguration;
  }

  public List<String> disableRealm(String realm) {
    List<String> enabledRealms = getEnabledRealms();
    if (!enabledRealms.contains(realm)) {
      log.debug("Realm {} already disabled", realm);
      return enabledRealms;
    }

    ArrayList<String> updated = Lists.newArrayList(enabledRealms);
    // List.remove(Object) drops only the first matching entry; a name listed twice would stay
    // enabled once.
    updated.remove(realm);

    configurationService.getInternalConfigurationService()
        .atomicUpdateConfiguration(mutableConfiguration -> setEnabledRealmsConfig(updated, mutableConfiguration));

    return getEnabledRealms();
  }

  @Override
  public boolean isEnabledRealm(Realm realm) {
    // Matches against Realm.getName(), so enableRealm and disableRealm must be given that exact
    // string for this check to see the realm.
    return configurationService.getInternalConfigurationService().getConfiguration().getSecurity().getAuthentication()
        .getEnabledRealms().contains(realm.getName());
  }

  @EventListener(LoginAuthSuccessEvent.class)
  public void loginSuccessful(LoginAuthSuccessEvent event) {
    String username = event.getAuthentication().getName();
    // The check is exact and runs before trimming or lowercasing, so only the literal "anonymous"
    // is skipped.
    if ("anonymous".equals(username)) {
      log.debug("Skipping `anonymous` login");
      return;
    }

    // The name is trimmed and lowercased before lookup so that stored and typed names match.
    usersService.handleSuccessfulLogin(username.trim().toLowerCase(), event.getLoginTimestamp(),
        event.getRemoteAddress());
  }

  @EventListener(LoginAuthFailureEvent.class)
  public void loginFailure(LoginAuthFailureEvent event) {
    String username = event.getAuthentication().getName();
    log.trace("Got failed login event for: {}", username);

    // Checks run in this order: a disabled policy, then an expired password, then the anonymous
    // user; any of them returns before a failure is counted.
    if (lockingPolicy.isLockingPolicyDisabled()) {
      log.trace("user locking policy is disabled, ignoring failed login attempt");
      return;
    }
    // A wrong password counts toward locking, but a CredentialsExpiredException does not, so an
    // expired password never locks the account.
    if (Optional.ofNullable(event.getException()).filter(CredentialsExpiredException.class::isInstance).isPresent()) {
      log.debug("password is expired, ignoring failed login attempt");
      return;
    }
    if ("anonymous".equals(username)) {
      log.debug("Skipping `anonymous` login failure");
      return;
    }

    // The attempt limit and unlock delay are read from the policy on each failure, so policy
    // changes apply to the next failed login.
    usersService.handleFailedLogin(username.trim().toLowerCase(),
        lockingPolicy.getNumberOfLockAttempts(),
        lockingPolicy.getSecondsToUnlock());
  }

  @EventListener(AbstractAuthenticationEvent.class)
  public void authenticationEvent(AbstractAuthenticationEvent e) {
    log.trace("Got Auth event: {}", e);
  }

  @EventListener(PostDeleteProcessEvent.class)
  public void invalidateGroupsAfterRemoval(PostDeleteProcessEvent event) {
    // Only deletes of the "groups" entity type clear the cache; deletes of other entities leave it
    // as is.
    if ("groups".equals(event.getEntityType())) {
      log.debug("Got delete event; refreshing auto join groups ...");
      autoJoinGroups.invalidateAll();
    }
  }

  /**
   * The condition skips changes flagged internal only; other changes clear the cache if any of
   * them touches groups.
   */
  @EventListener(value = SecurityChanges.class, condition = "#changes.internalOnly == false")
  public void invalidateGroupsOnChange(SecurityChanges changes) {
    if (changes.getSecurityChangesList().stream()
        .anyMatch(securityChange -> securityChange.getEntityType() == SecurityEntityType.groups)) {
      log.debug("Got change event; refreshing auto join groups ...");
      autoJoinGroups.invalidateAll();
    }
  }

  @SuppressWarnings("unused")
  @EventListener({ImportEndEvent.class, RecoverFromStaleStatusEvent.class})
  public void invalidateGroupsAfterImport() {
    log.debug("Got import end event; refreshing auto join groups ...");
    autoJoinGroups.invalidateAll();
  }

  /**
   * KEEP_ALIVE messages are filtered out by the condition. A full invalidation, or any message
   * naming groups, clears the whole cache, since it holds a single entry; other types with no
   * group names change nothing.
   */
  @EventListener(value = AffectedEntities.class, condition = "#entities.type.name != 'KEEP_ALIVE'")
  public void invalidateHaEvent(AffectedEntities entities) {
    if (entities.getType() == AffectedEntitiesType.FULL_INVALIDATION) {
      log.debug("Got invalidation; refreshing auto join groups ...");
      autoJoinGroups.invalidateAll();
    } else if (!CollectionUtils.isEmpty(entities.getGroupNames())) {
      log.debug("Got invalidation; refreshing realm groups ...");
      autoJoinGroups.invalidateAll();
    }
  }

  /**
   * Written through atomicUpdateConfiguration, so only this flag in the authentication section is
   * changed.
   */
  public void setDisableApiKeyCreation(boolean disableApiKeyCreation) {
    configurationService.getInternalConfigurationService()
        .atomicUpdateConfiguration(
            mutableConfiguration -> setDisableApiKeyCreation(mutableConfiguration, disableApiKeyCreation));
  }

  private MutableAccessConfiguration setDisableApiKeyCreation(MutableAccessConfiguration mutableAccessConfiguration,
                                                              boolean disableApiKeyCreation) {
    mutableAccessConfiguration.getSecurity().getAuthentication().setDisableApiKeyCreation(disableApiKeyCreation);
    return mutableAccessConfiguration;
  }

  /**
   * Reads the current configuration on each call; nothing is cached here.
   */
  public boolean getDisableApiKeyCreation() {
    return configurationService.getInternalConfigurationService()
        .getConfiguration()
        .getSecurity()
        .getAuthentication()
        .getDisableApiKeyCreation();
  }

  /**
   * Same update pattern as setDisableApiKeyCreation, for the API key authentication flag.
   */
  public void setDisableApiKeyAuthentication(boolean disableApiKeyAuthentication) {
    configurationService.getInternalConfigurationService().atomicUpdateConfiguration(
        mutableAccessConfiguration -> setDisableApiKeyAuthentication(mutableAccessConfiguration,
            disableApiKeyAuthentication));
  }

  private MutableAccessConfiguration setDisableApiKeyAuthentication(MutableAccessConfiguration mutableAccessConfiguration,
                                                                    boolean disableApiKeyAuthentication) {
    mutableAccessConfiguration.getSecurity().getAuthentication()
        .setDisableApiKeyAuthentication(disableApiKeyAuthentication);
    return mutableAccessConfiguration;
  }

  /**
   * Reads the flag from live configuration on each call, like getDisableApiKeyCreation.
   */
  public boolean getDisableApiKeyAuthentication() {
    return configurationService.getInternalConfigurationService()
        .getConfiguration()
        .getSecurity()
        .getAuthentication()
        .getDisableApiKeyAuthentication();
  }
}
