/*
 * Throttles logins per user after repeated authentication failures. A cache keyed by trimmed,
 * lowercased username holds each user's failure count and last failure time, and entries expire a
 * configured time after their last write. Spring Security failure events increment the entry and
 * success events remove it. assertNotLocked adds a quadratic delay to the last failure time and
 * throws while that moment is still ahead of the clock. Security changes, import end, stale-status
 * recovery and HA messages clear single entries or the whole cache. The lock policy is read from
 * the live configuration on each call, so a base delay of zero or less turns off both checking and
 * counting.
 */
package org.jalrenor.access.server.security.authentication;

import jakarta.annotation.Nonnull;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.AffectedEntitiesType;
import org.jalrenor.access.common.EnrichedCache;
import org.jalrenor.access.server.config.immutable.ConfigUserLockPolicy;
import org.jalrenor.access.server.exception.UserTempLockedException;
import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.service.affected.entities.AffectedEntities;
import org.jalrenor.access.server.service.auth.UserLoginDelayPolicy;
import org.jalrenor.access.server.service.auth.event.LoginAuthFailureEvent;
import org.jalrenor.access.server.service.auth.event.LoginAuthSuccessEvent;
import org.jalrenor.access.server.service.cache.MTCacheFactory;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.security.SecurityChanges;
import org.jalrenor.access.user.UsersUtil;
import org.springframework.context.event.EventListener;
import org.springframework.security.authentication.event.AbstractAuthenticationFailureEvent;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Delays user login after repeated failed authentication attempts.
 */
@Service
@Slf4j
public class UserLoginDelayPolicyImpl implements UserLoginDelayPolicy {

  private static final String USER_LOGIN_DELAY_CACHE = "user-login-delay-cache";
  private static final String ANONYMOUS = "anonymous";

  private final EnrichedCache<String, UserLoginDetails> cache;
  private final InternalConfigurationServicePool configurationServicePool;

  public UserLoginDelayPolicyImpl(
    InternalConfigurationServicePool configurationServicePool, MTCacheFactory mtCacheFactory
  ) {
    this.configurationServicePool = configurationServicePool;
    // Entry lifetime comes from the lock policy's expire-after-write seconds, so a user's failure
    // count lapses once no new failure has been written for that long.
    cache = mtCacheFactory.createCache(
      UserLoginDetails.class,
      config -> config.getSecurity().getUserLockPolicy().getCache().getExpireAfterWriteSeconds(),
      USER_LOGIN_DELAY_CACHE
    );
  }

  @Override
  public void assertNotLocked(String user) {
    log.trace("Validating user `{}` is not locked", user);
    // Throws with the epoch-millis time of the next allowed login; a result of -1 means no wait is
    // due.
    long nextLogin = getNextLoginIfLocked(user.trim().toLowerCase());
    if (nextLogin > 0) {
      throw UserTempLockedException.userLocked(user, nextLogin);
    }
  }

  /**
   * @return If user is currently locked, return the time when the next login is allowed as epoch millis,
   * otherwise return -1.
   */
  private long getNextLoginIfLocked(String user) {
    long now = System.currentTimeMillis();
    long nextLogin = getNextLogin(user.trim().toLowerCase());
    if (nextLogin > now) {
      log.debug("Next login in {} millis", nextLogin - now);
      return nextLogin;
    }
    return -1L; // not locked
  }

  private long getNextLogin(String username) {
    if (getUserLockPolicy().getBaseLoginDelayMillis() <= 0) {
      log.trace("Login delay is disabled; ignoring");
      return -1L;
    }

    UserLoginDetails lastLogin = cache.getIfPresent(username);
    if (lastLogin == null) {
      return -1L;
    }
    long delay = calcLoginDelay(username, lastLogin.getFailedAttempts());
    if (delay <= 0) {
      return -1L;
    }

    // The lock window is measured from the most recent failure: with a last failure at time T and
    // a delay of 4500, logins are refused until T + 4500.
    return lastLogin.getLastAccess() + delay;
  }

  @Nonnull
  private ConfigUserLockPolicy getUserLockPolicy() {
    return configurationServicePool.getInternalConfigurationService()
      .getConfiguration()
      .getSecurity()
      .getUserLockPolicy();
  }

  /**
   * Calculate the required delay between login attempts; -1 means no delay.
   * How we calculate the delay:
   * wait_time = BASE_DELAY * failed_attempts^2, capped at maxLoginDelayMillis
   *
   * @return Delay in milliseconds before the next login is allowed; -1 means no delay
   */
  private long calcLoginDelay(String username, long failedLoginAttempts) {
    ConfigUserLockPolicy userLockPolicy = getUserLockPolicy();
    int maxLoginDelayIncorrectAttempts = userLockPolicy.getMaxLoginDelayIncorrectAttempts();
    // Below the configured attempt threshold no delay applies; with a threshold of 3, counts 1 and
    // 2 return -1.
    if (failedLoginAttempts < maxLoginDelayIncorrectAttempts) {
      log.trace(
        "User `{}` login delay is skipped; failedLoginAttempts: {}, maxLoginDelayIncorrectAttempts: {}",
        username,
        failedLoginAttempts,
        maxLoginDelayIncorrectAttempts
      );
      return -1L;
    }

    long maxFailedAttemptsForCalculation = calcMaxFailedAttemptsForCalculation();
    // Counts past the point where the quadratic term would exceed the cap skip the multiplication
    // and return the cap directly. With base 500 and max 60000 the cut-off is 10, so 3 attempts
    // give 4500, 10 give 50000 and 11 give 60000.
    if (failedLoginAttempts > maxFailedAttemptsForCalculation) {
      return userLockPolicy.getMaxLoginDelayMillis();
    } else { // calculate with quadratic delay logic
      long next = userLockPolicy.getBaseLoginDelayMillis() * (long)Math.pow(failedLoginAttempts, 2);
      return Math.min(next, userLockPolicy.getMaxLoginDelayMillis());
    }
  }

  private long calcMaxFailedAttemptsForCalculation() {
    ConfigUserLockPolicy userLockPolicy = getUserLockPolicy();
    Long baseLoginDelayMillis = userLockPolicy.getBaseLoginDelayMillis();
    // This is floor(sqrt(max / base)). With max 60000 and base 500 the ratio is 120, and the
    // result is 10. If max is below base, the ratio is 0 and the result is 0,
    // so every count gets the max. A base of 0 gives Integer.MAX_VALUE, though callers already
    // return early for base <= 0.
    return baseLoginDelayMillis == 0L
           ? Integer.MAX_VALUE
           : (long) Math.sqrt(userLockPolicy.getMaxLoginDelayMillis() / baseLoginDelayMillis);
  }

  private boolean shouldProcessAuthFailure(AbstractAuthenticationFailureEvent event) {
    if (getUserLockPolicy().getBaseLoginDelayMillis() <= 0) {
      log.trace("Login delay is disabled; ignoring");
      return false;
    }
    if (event instanceof LoginAuthFailureEvent) {
      log.debug("Ignoring login failure event (only counting authentication failures)");
      return false;
    }
    // Failures under the anonymous name are dropped, so they never build up a delay on a single
    // shared key.
    if (event.getAuthentication().getName().equals(ANONYMOUS)) {
      log.debug("Skipping `{}` auth failure", ANONYMOUS);
      return false;
    }
    return true;
  }

  @EventListener({ AbstractAuthenticationFailureEvent.class })
  public void invalidCredentials(AbstractAuthenticationFailureEvent event) {
    if (!shouldProcessAuthFailure(event)) {
      return;
    }
    // Keys are trimmed and lowercased the same way as in assertNotLocked, so "Alice " and "alice"
    // share one entry.
    String user = event.getAuthentication().getName().trim().toLowerCase();
    log.debug("Incrementing unsuccessful login for user: {}", user, event.getException());

    // Recomputes the entry from its current value, which is null for a first failure or after
    // expiry, using the event's timestamp rather than the current clock.
    cache.compute(user, curr -> getUpdatedUserLoginDetails(curr, event.getTimestamp()));
  }

  private UserLoginDetails getUpdatedUserLoginDetails(UserLoginDetails userLoginDetails, long eventTimestamp) {
    if (userLoginDetails == null) {
      return UserLoginDetails.builder().failedAttempts(1).lastAccess(eventTimestamp).build();
    }

    UserLoginDetails.UserLoginDetailsBuilder builder = userLoginDetails.toBuilder()
      .failedAttempts(userLoginDetails.getFailedAttempts() + 1);

    // Only a newer timestamp moves lastAccess, so an older event arriving late still raises the
    // count without shortening the lock window.
    if (eventTimestamp > userLoginDetails.getLastAccess()) {
      builder.lastAccess(eventTimestamp);
    }

    log.debug("Number of failed attempts: {}", userLoginDetails.getFailedAttempts() + 1);
    return builder.build();
  }

  @EventListener(AuthenticationSuccessEvent.class)
  public void loginSuccessful(AuthenticationSuccessEvent event) {
    // A successful authentication removes the user's entry, resetting the count to zero;
    // LoginAuthSuccessEvent and anonymous successes leave it in place.
    if (event instanceof LoginAuthSuccessEvent) {
      log.debug("Ignoring login success event (only counting authentication success events");
      return;
    }
    if (event.getAuthentication().getName().equals(ANONYMOUS)) {
      log.debug("Skipping `{}` auth failure", ANONYMOUS);
      return;
    }
    String user = event.getAuthentication().getName().trim().toLowerCase();
    log.debug("Invalidating successful login for user: {}", user);
    cache.invalidate(user);
  }

  /**
   * The condition skips changes flagged internalOnly; usernames are normalized before removal so
   * they match the keys written by the event handlers.
   */
  @EventListener(value = SecurityChanges.class, condition = "#changes.internalOnly == false")
  public void invalidateUsers(SecurityChanges changes) {
    Set<String> users = AuthenticationUtils.extractUsernames(changes);
    if (CollectionUtils.isEmpty(users)) {
      return;
    }
    log.trace("Got message: {}", changes);
    log.debug("Invalidating users {}", users);
    cache.invalidateAll(UsersUtil.lowerTrimUsernames(users));
  }

  @EventListener({ ImportEndEvent.class, RecoverFromStaleStatusEvent.class })
  public void invalidateAll() {
    log.debug("Got invalidate all event");
    cache.invalidateAll();
  }

  /**
   * KEEP_ALIVE messages never reach this method; a FULL_INVALIDATION message clears everything,
   * other types clear only the listed users, and a message without usernames does nothing.
   */
  @EventListener(value = AffectedEntities.class, condition = "#entities.type.name() != 'KEEP_ALIVE'")
  public void invalidateHaEvent(AffectedEntities entities) {
    log.trace("Got message {}", entities);
    if (entities.getType() == AffectedEntitiesType.FULL_INVALIDATION) {
      invalidateAll();
      return;
    }
    if (CollectionUtils.isEmpty(entities.getUserNames())) {
      return;
    }
    log.debug("Invalidating users: {}", entities.getUserNames());
    cache.invalidateAll(UsersUtil.lowerTrimUsernames(entities.getUserNames()));
  }
}
