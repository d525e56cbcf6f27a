/*
 * Decrypts passwords that clients send encrypted with a per-user key pair, and produces such
 * encrypted passwords, creating or reformatting the user's stored key pair on demand. Both paths
 * read the password encryption mode from configuration: "supported" or "required" enables it, and
 * "required" also rejects clear text. Both paths build a per-user encryption wrapper from the
 * user's encoded key pair, decoded with the master wrapper. User details come from the user cache
 * first and then from the user details service. Each key pair write is persisted through user
 * storage and published as a user update event carrying a before/after diff.
 */
package org.jalrenor.access.server.security.authentication;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.DiffFunctionsImpl;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.db.UserStorageService;
import org.jalrenor.access.server.service.security.EncryptedPasswordService;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.access.server.service.user.ChangeNotificationUtils;
import org.jalrenor.access.server.startup.EncryptionWrapperService;
import org.jalrenor.access.token.AccessAuthenticationResolver;
import org.jalrenor.access.token.AccessTokenType;
import org.jalrenor.common.config.diff.DiffFunctions;
import org.jalrenor.security.crypto.DecodedKeyPair;
import org.jalrenor.security.crypto.EncodedKeyPair;
import org.jalrenor.security.crypto.EncodingType;
import org.jalrenor.security.crypto.EncryptionWrapper;
import org.jalrenor.security.crypto.EncryptionWrapperFactory;
import org.jalrenor.security.crypto.JFrogCryptoHelper;
import org.jalrenor.security.crypto.result.DecryptionStatus;
import org.jalrenor.security.crypto.result.DecryptionStatusHolder;
import org.jalrenor.security.crypto.result.DecryptionStringResult;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.userdetails.UserCache;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Service
public class EncryptedPasswordServiceImpl implements EncryptedPasswordService {
    private final InternalConfigurationServicePool configurationServicePool;
    private final AccessUserDetailsService accessUserDetailsService;
    private final UserCache userCache;
    private final EncryptionWrapperService encryptionWrapperService;
    private final UserStorageService userStorage;
    /**
     * Computes the before/after diff attached to the user change notifications sent after key pair
     * writes.
     */
    private final DiffFunctions diffFunctions = new DiffFunctionsImpl();
    private final ApplicationEventPublisher eventPublisher;

    public EncryptedPasswordServiceImpl(
            InternalConfigurationServicePool configurationServicePool,
            AccessUserDetailsService accessUserDetailsService,
            UserCache userCache,
            EncryptionWrapperService encryptionWrapperService,
            UserStorageService userStorage,
            ApplicationEventPublisher eventPublisher) {
        this.configurationServicePool = configurationServicePool;
        this.accessUserDetailsService = accessUserDetailsService;
        this.userCache = userCache;
        this.encryptionWrapperService = encryptionWrapperService;
        this.userStorage = userStorage;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public Optional<String> decryptPasswordIfNeeded(String username, String password, boolean isUiLogin) {
        // This is an exact, case-sensitive match, so "Anonymous" goes through the normal path.
        if ("anonymous".equals(username)) {
            // No password requirements for anonymous
            return Optional.empty();
        }
        try {
            // shouldDecrypt itself throws for clear text in required mode. That exception is
            // caught below and rethrown wrapped, because required mode still holds.
            if (shouldDecrypt(password, isUiLogin)) {
                DecryptionStringResult decryptionResult = buildUserEncryptionWrapper(username).decryptIfNeeded(password);
                // Only a SUCCESS status yields the decrypted text. Any other status gives an empty
                // Optional, the same result as when decryption is not attempted.
                return Optional.of(decryptionResult)
                        .filter(res -> res.getStatus() == DecryptionStatus.SUCCESS)
                        .map(DecryptionStringResult::getDecryptedData);
            }
        } catch (Exception e) {
            // An error is thrown only if password encryption is required
            log.debug("Failed to decrypt password for user: '{}', {}", username, e.getMessage(), e);
            // In supported mode, failures such as a missing user or missing key pair are
            // swallowed, and the method falls through to an empty result.
            if (isPasswordEncryptionRequired()) {
                throw new AuthenticationServiceException("Failed to decrypt password.", e);
            }
            log.debug("Considering faulty encrypted password as plain text");
        }
        return Optional.empty();
    }

    @Override
    public String createEncryptedPassword(LoginUser user, String password, boolean uiLogin) {
        // Disabled encryption or a blank password returns an empty string, never null.
        if (isPasswordEncryptionSupported() && StringUtils.isNotBlank(password)) {
            // For API keys and access tokens, the given value is returned as is, and no
            // key pair is created.
            if (ignoreEncryptionAttempt(password, uiLogin)) {
                return password;
            }
            // This may persist a new or reformatted key pair, and publish a user change, before
            // any encryption happens.
            EncodedKeyPair keyPair = createKeyPairIfNeeded(user);
            // The wrapper is built from a copy carrying the pair just obtained, because the given
            // user may have had no keys, or keys in the older format.
            LoginUser updateUser = user.toBuilder().publicKey(keyPair.getEncodedPublicKey()).privateKey(keyPair.encodedPrivateKey).build();

            EncryptionWrapper encryptionWrapper = buildUserEncryptionWrapper(updateUser);
            return encryptionWrapper.forceEncrypt(password);
        }
        return StringUtils.EMPTY;
    }

    /**
     * For UI login the password is always encrypted.
     * Otherwise API keys and access tokens are not encrypted, only the user password is.
     */
    private boolean ignoreEncryptionAttempt(String password, boolean uiLogin) {
        // The UI check comes first, so a UI password that looks like an API key or token is still
        // encrypted.
        if (uiLogin) {
            log.debug("Force encryption for UI login.");
            return false;
        }
        if (EncodingType.ARTIFACTORY_API_KEY.isEncodedByMe(password)) {
            log.debug("Returning API Key as encrypted password.");
            return true;
        }

        if (AccessAuthenticationResolver.getAccessTokenType(password) == AccessTokenType.REFERENCE_TOKEN) {
            log.debug("Returning Reference Token as encrypted password.");
            return true;
        }
        if (AccessAuthenticationResolver.getAccessTokenType(password) == AccessTokenType.JWT_ACCESS_TOKEN) {
            log.debug("Returning Jwt Access Token as encrypted password.");
            return true;
        }
        return false;
    }

    /**
     * Both encoded keys must be present. They are decoded with the master wrapper before the
     * per-user wrapper is created, so a user with only one key fails here as well.
     */
    private EncryptionWrapper buildUserEncryptionWrapper(LoginUser userDetails) {
        if (userDetails == null) {
            throw new AuthenticationServiceException("Missing user details");
        }
        String privateKey = userDetails.getPrivateKey();
        String publicKey = userDetails.getPublicKey();
        if (privateKey != null && publicKey != null) {
            EncodedKeyPair encodedKeyPair = new EncodedKeyPair(privateKey, publicKey);
            DecryptionStatusHolder decryptionStatus = new DecryptionStatusHolder();
            DecodedKeyPair decodedKeyPair = encodedKeyPair.decode(encryptionWrapperService.getMasterEncryptionWrapper(), decryptionStatus);
            return EncryptionWrapperFactory.createKeyWrapper(decodedKeyPair);
        }
        String message = "The user: '" + userDetails.getUsername() + "' with no key pair tries to encrypt password.";
        log.debug(message);
        throw new AuthenticationServiceException(message);
    }

    /**
     * Resolves the user cache-first through getUserDetails. A null result is rejected before the
     * key pair is examined.
     */
    private EncryptionWrapper buildUserEncryptionWrapper(String username) {
        LoginUser userDetails = getUserDetails(username);
        if (userDetails == null) {
            throw new AuthenticationServiceException("Missing user details");
        }
        return buildUserEncryptionWrapper(userDetails);
    }

    /**
     * An existing pair is returned, reformatted if needed. A missing pair is generated and stored.
     * Either write publishes an update event.
     */
    private EncodedKeyPair createKeyPairIfNeeded(LoginUser user) {
        String privateKey = user.getPrivateKey();
        String publicKey = user.getPublicKey();
        EncodedKeyPair encodedKeyPair;
        if (privateKey != null && publicKey != null) {
            // key pair exists, convert it to the stored format if needed
            encodedKeyPair = convertOldKeyFormatIfNeeded(user);
        } else {
            // no key pair yet, create one and save it for the user
            User before = userStorage.findUserByUsername(user.getUsername()).get();
            String message = "The user: '" + user.getUsername() + "' with no key pair tries to encrypt password.";
            log.debug(message);
            // The before-state was read first so that the event published after createKeyPair
            // carries the user as it was before the write.
            encodedKeyPair = createKeyPairForUser(user.getUsername());
            User userAfterChange = userStorage.createKeyPair(user.getUsername(), encodedKeyPair);
            ChangeNotificationUtils.notifyOnUserChange(eventPublisher, diffFunctions, before, userAfterChange, SecurityChangeType.update);
        }
        return encodedKeyPair;
    }

    private EncodedKeyPair createKeyPairForUser(String userName) {
        log.info("Creating keys for user: '{}'", userName);
        DecodedKeyPair decodedKeyPair = new DecodedKeyPair(JFrogCryptoHelper.generateKeyPair());
        return new EncodedKeyPair(decodedKeyPair, null);
    }

    private EncodedKeyPair convertOldKeyFormatIfNeeded(LoginUser user) {
        EncodedKeyPair encodedKeyPair = new EncodedKeyPair(user.getPrivateKey(), user.getPublicKey());
        // A null result leaves storage untouched and returns the pair as read. A non-null result
        // replaces the stored pair and becomes the returned value.
        EncodedKeyPair toSaveEncodedKeyPair = encodedKeyPair.toSaveEncodedKeyPair(encryptionWrapperService.getMasterEncryptionWrapper());
        if (toSaveEncodedKeyPair != null) {
            log.info("Reformatting keys for user: '{}'", user.getUsername());
            encodedKeyPair = toSaveEncodedKeyPair;
            User before = userStorage.findUserByUsername(user.getUsername()).get();
            User userAfterChange = userStorage.updateKeyPair(user.getUsername(), encodedKeyPair);
            ChangeNotificationUtils.notifyOnUserChange(eventPublisher, diffFunctions, before, userAfterChange, SecurityChangeType.update);
        }
        return encodedKeyPair;
    }

    private LoginUser getUserDetails(String username) {
        // Cache first; a user loaded from the service is cached so later calls skip the lookup.
        // The cast expects LoginUser instances from either source.
        UserDetails userDetails = userCache.getUserFromCache(username);
        if (userDetails == null) {
            userDetails = accessUserDetailsService.loadUserByUsername(username);
            if (userDetails != null) {
                userCache.putUserInCache(userDetails);
            }
        }
        return (LoginUser) userDetails;
    }

    private boolean shouldDecrypt(String password, boolean isUiLogin) {
        // Disabled encryption and UI logins skip decryption first, then API-key-encoded values
        // skip it.
        if (!isPasswordEncryptionSupported() || isUiLogin) {
            log.debug("No need to decrypt given credential");
            return false;
        }
        if (EncodingType.ARTIFACTORY_API_KEY.isEncodedByMe(password)) {
            log.debug("No need to decrypt given credential");
            return false;
        }

        // For example, a plain "secret" throws in required mode. In supported mode it returns
        // false and is not decrypted.
        if (isPasswordEncryptionRequired() && !EncodingType.ARTIFACTORY_PASSWORD.isEncodedByMe(password)) {
            log.warn("Clear text password are not supported");
            throw new AuthenticationServiceException("Clear text password are not supported");
        }
        return EncodingType.ARTIFACTORY_PASSWORD.isEncodedByMe(password);
    }

    private boolean isPasswordEncryptionSupported() {
        String passwordEncryption = configurationServicePool.getInternalConfigurationService()
                .getConfiguration().getSecurity().getAuthentication().getPasswordEncryption();
        // The comparison is exact and case-sensitive, so any other mode value disables encryption.
        return passwordEncryption.equals("supported")
                || passwordEncryption.equals("required");
    }

    private boolean isPasswordEncryptionRequired() {
        return configurationServicePool.getInternalConfigurationService().getConfiguration().getSecurity()
                .getAuthentication().getPasswordEncryption().equals("required");
    }
}
