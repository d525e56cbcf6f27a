/*
 * Completes the generated mappings. toLoginUser adds values from the user's custom data, such as
 * keys, flags and SSH public keys. It also adds roles, lock and credential state from the two
 * locking policies, group names with their resolved authorities, and MFA status. Both profile
 * mappings keep only SSH keys with a non-blank public key and add identity tokens fetched from the
 * token service. Boolean custom data is parsed with Boolean.parseBoolean, and a missing key gives
 * the stated default.
 */
package org.jalrenor.access.server.security.authentication;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.CustomDatum;
import org.jalrenor.access.server.model.SshUiModel;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.TokenSearchFilters;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.model.UserIdentityToken;
import org.jalrenor.access.server.model.UserProfileResponseModel;
import org.jalrenor.access.server.security.policy.PasswordExpiryLockingPolicy;
import org.jalrenor.access.server.security.policy.UserLockingPolicy;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.auth.multifactor.MultiFactorAuthenticationService;
import org.jalrenor.access.server.service.token.TokenService;
import org.jalrenor.access.user.UsersUtil.BuiltInUserProperty;
import org.jalrenor.access.util.InternalTokensUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.GrantedAuthority;

public abstract class UserAuthenticationMapperDecorator implements UserAuthenticationMapper {
    /**
     * The MapStruct-generated implementation; each override starts from its result and builds a
     * modified copy.
     */
    @Autowired
    @Qualifier("delegate")
    private UserAuthenticationMapper delegate;

    @Autowired
    private UserLockingPolicy userLockingPolicy;

    @Autowired
    private PasswordExpiryLockingPolicy passwordExpiryLockingPolicy;

    @Autowired
    private MultiFactorAuthenticationService mfaService;

    @Autowired
    private TokenService tokenService;

    @Autowired
    private GrantedAuthoritiesResolver authoritiesResolver;

    @Override
    public LoginUser toLoginUser(User user) {
        LoginUser loginUser = delegate.toLoginUser(user);

        Set<GrantedAuthority> grantedAuthorities = GrantedAuthorityRole.getUserGrantedAuthoritiesFromCustomData(user.getCustomData());
        // Read once because it feeds both disabledPassword and credentialsNonExpired.
        boolean disabledPassword = getBooleanCustomData(user, BuiltInUserProperty.disabled_password.name(), false);
        Set<String> groupNames = user.getGroups().stream().map(UserGroup::getName).collect(Collectors.toSet());
        // Credentials never count as expired for a user whose password is disabled: a true
        // disabled_password skips the expiry policy. A custom-data value such as "yes" parses as
        // false.
        return loginUser.toBuilder()
                .apiKey(getStringCustomData(user, "apiKey").orElse(null))
                .awsIamArn(getStringCustomData(user, "awsIamRole").orElse(null))
                .privateKey(getStringCustomData(user, BuiltInUserProperty.private_key.name()).orElse(null))
                .publicKey(getStringCustomData(user, BuiltInUserProperty.public_key.name()).orElse(null))
                .sshPublicKeys(getSshKeys(user.getCustomData()))
                .authorities(grantedAuthorities)
                .accountNonLocked(!userLockingPolicy.isLocked(user))
                .credentialsNonExpired(disabledPassword || !passwordExpiryLockingPolicy.isLocked(user))
                .groups(groupNames)
                .groupAuthorities(authoritiesResolver.resolve(groupNames))
                .updatableProfile(getBooleanCustomData(user, BuiltInUserProperty.updatable_profile.name(), false))
                .blockedUiAccess(getBooleanCustomData(user, "blockUiView", false))
                .disabledPassword(disabledPassword)
                .mfaStatus(mfaService.resolveUserStatus(user))
                .isWhiteListed(getBooleanCustomData(user, "basicAuthWhiteListed", false))
                .emailVerified(getBooleanCustomData(user, "email_verified", false))
                .build();
    }

    @Override
    public UserProfileResponseModel toUserProfileResponse(User user) {
        UserProfileResponseModel userProfileResponseModel = delegate.toUserProfileResponse(user);
        // Only SSH keys with a non-blank public key are returned. Username and the email flags are
        // recomputed from the user's custom data.
        return userProfileResponseModel.toBuilder()
                .sshPublicKeys(getSshKeys(user.getCustomData())
                        .stream()
                        .filter(sshUiModel -> StringUtils.isNotBlank(sshUiModel.getPublicKey()))
                        .collect(Collectors.toSet()))
                .username(user.getUsername())
                .userIdentityTokens(getIdentityTokens(user.getUsername()))
                // null because we don't want to return the user password
                .encryptedPassword(null)
                .emailVerified(getBooleanCustomData(user, "email_verified", false))
                .emailReadOnly(!getBooleanCustomData(user, BuiltInUserProperty.updatable_profile.name(), false))
                .disabledPassword(getBooleanCustomData(user, BuiltInUserProperty.disabled_password.name(), false))
                .build();
    }

    @Override
    public UserProfileResponseModel toUserProfileResponse(LoginUser user) {
        // Unlike the User overload, this one copies the LoginUser's password into
        // encryptedPassword.
        UserProfileResponseModel userProfileResponseModel = delegate.toUserProfileResponse(user);
        return userProfileResponseModel.toBuilder()
                .encryptedPassword(user.getPassword())
                .sshPublicKeys(user.getSshPublicKeys()
                        .stream()
                        .filter(sshUiModel -> StringUtils.isNotBlank(sshUiModel.getPublicKey()))
                        .collect(Collectors.toSet()))
                .userIdentityTokens(getIdentityTokens(user.getUsername()))
                .build();
    }

    /**
     * Boolean.parseBoolean ignores case, so "TRUE" gives true and "yes" gives false. Only a
     * missing key yields defaultValue.
     */
    private boolean getBooleanCustomData(User user, String propKey, boolean defaultValue) {
        return getStringCustomData(user, propKey)
                .map(Boolean::parseBoolean)
                .orElse(defaultValue);
    }

    private Optional<String> getStringCustomData(User user, String propKey) {
        // Empty when the key is absent or its datum has a null value.
        return Optional.ofNullable(user.getCustomData().get(propKey)).map(CustomDatum::getValue);
    }

    private Set<SshUiModel> getSshKeys(CustomData customData) {
        // Each entry whose key ends with "-sshPublicKey" becomes one key, named by the full key;
        // "laptop-sshPublicKey" stays as it is.
        return customData.toMap().entrySet().stream()
                .filter(e -> e.getKey().endsWith("-sshPublicKey"))
                .map(entry -> SshUiModel.builder().publicKeyName(entry.getKey()).publicKey(entry.getValue().getValue()).build())
                .collect(Collectors.toSet());
    }

    private List<UserIdentityToken> getIdentityTokens(String username) {
        // Project tokens are left out, so only tokens issued to the user are considered.
        TokenSearchFilters filters = TokenSearchFilters.builder()
                .username(username)
                .includeProjectTokens(false)
                .build();
        // Keeps tokens that are identity tokens and not internal.
        return tokenService.getTokensWithFilters(filters).stream()
                .filter(InternalTokensUtils.isIdentityToken.and(InternalTokensUtils.isNotInternalTokenFilter))
                .map(this::toUserIdentityToken)
                .toList();
    }

    private UserIdentityToken toUserIdentityToken(Token token) {
        // created and expirationTime are treated as epoch milliseconds.
        UserIdentityToken.UserIdentityTokenBuilder builder = UserIdentityToken.builder()
                .tokenId(token.getId())
                .description(token.getDescription())
                .issuedAt(new Date(token.getCreated()));
        // A value of 0 or below leaves expiry unset, so such a token has no expiry date in the
        // result.
        if (token.getExpirationTime() > 0) {
            builder.expiry(new Date(token.getExpirationTime()));
        }
        return builder.build();
    }
}
