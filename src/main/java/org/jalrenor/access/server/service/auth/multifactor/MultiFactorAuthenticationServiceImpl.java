/*
 * Handles time-based one-time-password multi-factor authentication for users. Each user's secret
 * is stored as JSON enroll data in the user custom datum under MFA_SECRET_KEY. Enrollment writes a
 * fresh, not-yet-enrolled secret and returns it with an otpauth URI. Verification checks a code
 * against the stored secret, feeds the outcome to every locking policy and marks the secret
 * enrolled on first success. Status is NONE when MFA is disabled, VERIFY once enrolled and ENROLL
 * otherwise. Switching MFA from enabled to disabled in the configuration deletes every user's
 * secret.
 */
package org.jalrenor.access.server.service.auth.multifactor;

import io.vavr.API;
import io.vavr.Predicates;
import io.vavr.control.Try;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jboss.aerogear.security.otp.Totp;
import org.jboss.aerogear.security.otp.api.Base32;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.config.immutable.ConfigMultiFactorAuthentication;
import org.jalrenor.access.server.config.mutable.MutableAccessConfiguration;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.LoginFailedException;
import org.jalrenor.access.server.exception.UserLockedException;
import org.jalrenor.access.server.model.CustomDatum;
import org.jalrenor.access.server.model.CustomDatumImpl;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.security.policy.UserLockingPolicy;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.db.UserStorageService;
import org.jalrenor.access.user.UserMFAStatus;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.config.service.InternalConfigurationService;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class MultiFactorAuthenticationServiceImpl implements MultiFactorAuthenticationService {

	public static final String MFA_SECRET_KEY = "mfa.secret";

	private final AuthorizationService authorizationService;
	private final UserStorageService userStorageService;
	/**
	 * Every policy is consulted for lock checks and is notified of each successful or failed code.
	 */
	private final List<UserLockingPolicy> userLockingPolicies;
	private final InternalConfigurationServicePool internalConfigurationServicePool;
	private final JsonUtils jsonUtils;

	public MultiFactorAuthenticationServiceImpl(AuthorizationService authorizationService,
																							UserStorageService userStorageService,
																							List<UserLockingPolicy> userLockingPolicies,
																							InternalConfigurationServicePool internalConfigurationServicePool) {
		this.authorizationService = authorizationService;
		this.userStorageService = userStorageService;
		this.userLockingPolicies = userLockingPolicies;
		this.internalConfigurationServicePool = internalConfigurationServicePool;
		// Listens for authenticator configuration changes; resetAllUsersIfNeeded inspects the old
		// and new configuration to decide whether to wipe secrets.
		this.internalConfigurationServicePool.register(AccessConfigurationKey.securityMFAAuthenticators, this::resetAllUsersIfNeeded);
		jsonUtils = JsonUtils.getInstance();
	}

	public UserMFAStatus resolveUserStatus(String username) {
		authorizationService.assertServiceAdminOrImpersonationToken(username, true);
		return resolveUserStatusAnonymous(username);
	}

	/**
	 * Performs no authorization check, unlike resolveUserStatus(String), which delegates here
	 * after asserting access.
	 */
	public UserMFAStatus resolveUserStatusAnonymous(String username) {
		CustomDatum userCustomData = userStorageService.findUserCustomData(username, MFA_SECRET_KEY).orElse(null);
		return resolveUserStatus(username, userCustomData);
	}

	@Override
	public UserMFAStatus resolveUserStatus(User user) {
		return resolveUserStatus(user.getUsername(), user.getCustomData().get(MFA_SECRET_KEY));
	}

	@Nonnull
	private UserMFAStatus resolveUserStatus(String username, @Nullable CustomDatum userCustomData) {
		// A missing datum, or stored data not marked enrolled, gives ENROLL; only enrolled data
		// gives VERIFY. The stored JSON is parsed even when MFA turns out to be disabled.
		UserMFAStatus status = Optional.ofNullable(userCustomData)
				.map(customDatum -> jsonUtils.readValue(customDatum.getValue(), MFAEnrollData.class))
				.filter(MFAEnrollData::isEnrolled)
				.map(secret -> UserMFAStatus.VERIFY)
				.orElse(UserMFAStatus.ENROLL);
		// When disabled, NONE is returned regardless of what the user has stored.
		if (!isMfaEnabled()) {
			log.debug("multi-factor authentication is disabled");
			return UserMFAStatus.NONE;
		}
		log.debug("`{}` multi-factor authentication status is: {}", username, status);
		return status;
	}

	public void resetUserStatus(String username) {
		authorizationService.assertAdmin();
		// Removing the datum returns the user to ENROLL on the next status check.
		userStorageService.removeCustomData(username, MFA_SECRET_KEY);
		log.debug("User `{}` multi-factor authentication status was reset", username);
	}

	public ConfigMultiFactorAuthentication getConfiguration() {
		authorizationService.assertAdmin();
		return internalConfigurationServicePool.getInternalConfigurationService()
				.getConfiguration()
				.getSecurity()
				.getMultiFactorAuthentication();
	}

	public void setConfiguration(List<String> authenticators) {
		authorizationService.assertAdmin();
		// The whole authenticator list is replaced inside one atomic configuration update.
		internalConfigurationServicePool.getInternalConfigurationService()
				.atomicUpdateConfiguration(mutableConfiguration -> setAuthenticatorsConfig(authenticators, mutableConfiguration));
	}

	@Nonnull
	private MutableAccessConfiguration setAuthenticatorsConfig(List<String> authenticators, MutableAccessConfiguration config) {
		config.getSecurity().getMultiFactorAuthentication().setAuthenticators(authenticators);
		return config;
	}

	public UserEnrollData enrollUser(String authenticator, String username) {
		authorizationService.assertServiceAdminOrImpersonationToken(username, false);
		assertAuthenticator(authenticator);
		// A pending, unverified secret does not block this; re-enrolling overwrites it with a new
		// one. When MFA is disabled the status is NONE, so enrollment still proceeds.
		if (resolveUserStatus(username) == UserMFAStatus.VERIFY) {
			throw new AlreadyExistsException(String.format("User `%s` is already enrolled and verified", username));
		}
		String secret = Base32.random();
		MFAEnrollData enrollData = MFAEnrollData.builder().secret(secret).build();
		// get() rethrows the storage failure if the upsert did not succeed.
		return upsertEnrolledData(username, enrollData)
				.map(i -> UserEnrollData.builder()
						.barcode(generateBarcode(username, secret))
						.key(secret)
						.build())
				.get();
	}

	/**
	 * Tries an insert first; if it throws AccessStorageException, the existing datum is updated
	 * instead. Either path must report at least one affected row. Example: a re-enrolling user has
	 * a datum, so the insert fails, the update returns 1 and the upsert succeeds.
	 */
	private Try<Integer> upsertEnrolledData(String username, MFAEnrollData enrollData) {
		return Try.of(() -> userStorageService.addCustomData(username, MFA_SECRET_KEY, jsonUtils.valueToString(enrollData), true, true))
				.recover(AccessStorageException.class, t -> {
					log.debug("Could not create user `{}` secret trying to get existing", username, t);
					return updateEnrolledData(username, enrollData);
				})
				.filter(affectedRows -> affectedRows > 0,
						() -> new AccessStorageException(String.format("Could not upsert user `%s` secret", username)));
	}

	/**
	 * Each step below runs only if the previous one succeeded, and get() throws the first failure.
	 * A missing user gives IllegalArgumentException and a locked user gives LoginFailedException.
	 * A missing secret gives IllegalArgumentException, and a wrong code gives LoginFailedException
	 * after the policies record the failure. Finally the secret is marked enrolled.
	 */
	public void verifyUser(String authenticator, String username, String code) {
		authorizationService.assertServiceAdmin();
		assertAuthenticator(authenticator);
		Try.of(() -> userStorageService.findUserByUsername(username).orElse(null))
				.filterTry(Objects::nonNull, () -> new IllegalArgumentException("Could not find user: " + username))
				.andThenTry(value -> userLockingPolicies.forEach(lockPolicy -> lockPolicy.assertNotLocked(value)))
				.mapFailure(
						API.Case(API.$(Predicates.instanceOf(UserLockedException.class)), cause -> new LoginFailedException("Login has failed. Due to incorrect code or locked user.", cause)))
				.filterTry(value -> value.getCustomData().containsKey(MFA_SECRET_KEY),
						() -> new IllegalArgumentException("Could not find multi-factor authentication secret for user: " + username))
				.filter(user -> {
					// The containsKey check above already requires the key; this fallback only
					// covers a null value stored under it.
					CustomDatum customDatum = Optional.ofNullable(user.getCustomData().get(MFA_SECRET_KEY))
							.orElse(CustomDatumImpl.builder().build());
					// Lock policies are told about the success before the enrollment flag is
					// written.
					if (new Totp(extractUserSecret(username, customDatum)).verify(code)) {
						userLockingPolicies.forEach(lockPolicy -> lockPolicy.loginSuccessful(user));
						return true;
					}
					userLockingPolicies.forEach(lockPolicy -> lockPolicy.invalidCredentials(user));
					return false;
				}, () -> new LoginFailedException("Login has failed. Due to incorrect code or locked user."))
				.mapFailure(
						API.Case(API.$(Predicates.instanceOf(NumberFormatException.class)), cause -> new IllegalArgumentException(String.format("Could not verify user `%s` with code: `%s`", username, code), cause)))
				.filter(user -> updateEnrolled(username, Optional.ofNullable(user.getCustomData().get(MFA_SECRET_KEY)).orElse(CustomDatumImpl.builder().build())),
						() -> new AccessStorageException(String.format("Could not enroll user `%s`", username)))
				.onFailure(t -> log.warn("Could not enroll user `{}`", username, t))
				.get();
	}

	private String extractUserSecret(String username, CustomDatum customDatum) {
		return Optional.ofNullable(customDatum.getValue())
				.map(enrollData -> jsonUtils.readValue(enrollData, MFAEnrollData.class))
				.map(MFAEnrollData::getSecret)
				.orElseThrow(() -> new AccessStorageException(String.format("Could not get secret for user `%s`", username)));
	}

	private boolean updateEnrolled(String username, CustomDatum customDatum) {
		MFAEnrollData enrollData = jsonUtils.readValue(customDatum.getValue(), MFAEnrollData.class);
		// Already-enrolled data needs no write, so repeated verifications succeed without touching
		// storage.
		if (enrollData.isEnrolled()) {
			return true;
		}
		MFAEnrollData enrolledData = MFAEnrollData.builder()
				.secret(enrollData.getSecret())
				.enrolled(true)
				.build();
		return updateEnrolledData(username, enrolledData) > 0;
	}

	private int updateEnrolledData(String username, MFAEnrollData enrolledData) {
		return userStorageService.updateCustomData(username, MFA_SECRET_KEY, jsonUtils.valueToString(enrolledData), true, true);
	}

	/**
	 * The argument is lowercased before lookup, so "TOTP" matches a configured "totp", but an
	 * authenticator configured in uppercase never matches.
	 */
	private void assertAuthenticator(String authenticator) {
		if (!internalConfigurationServicePool.getInternalConfigurationService()
				.getConfiguration()
				.getSecurity()
				.getMultiFactorAuthentication()
				.getAuthenticators().contains(authenticator.toLowerCase())) {
			throw new IllegalArgumentException(String.format("Unrecognised authenticator '%s'", authenticator));
		}
	}

	private String generateBarcode(String username, String userSecret) {
		String applicationName = internalConfigurationServicePool.getInternalConfigurationService()
				.getConfiguration()
				.getSecurity()
				.getMultiFactorAuthentication()
				.getApplicationName();
		// otpauth key URI read by authenticator apps
		return URLEncoder.encode(String.format("otpauth://totp/%s?secret=%s&issuer=%s", username, userSecret, applicationName),
				StandardCharsets.UTF_8);
	}

	private boolean isMfaEnabled() {
		return isMfaEnabled(internalConfigurationServicePool.getInternalConfigurationService().getConfiguration());
	}

	private boolean isMfaEnabled(AccessConfiguration configuration) {
		return configuration.getSecurity().getMultiFactorAuthentication().isEnabled();
	}

	private void resetAllUsersIfNeeded(InternalConfigurationService.ConfigurationDiffResult<AccessConfiguration> diffResult) {
		// Boolean.compare(old, new) is positive only for old true and new false. Disabling MFA
		// therefore wipes all stored secrets, while enabling it or leaving it unchanged does not.
		if (Boolean.compare(isMfaEnabled(diffResult.getOldConfiguration()), isMfaEnabled(diffResult.getNewConfiguration())) > 0) {
			userStorageService.removeAllUsersCustomData(MFA_SECRET_KEY);
		}
	}
}
