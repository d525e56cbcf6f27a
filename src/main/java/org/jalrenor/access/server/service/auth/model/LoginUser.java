package org.jalrenor.access.server.service.auth.model;

import java.util.Set;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.model.SshUiModel;
import org.jalrenor.access.user.UserMFAStatus;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * The user of an authentication: a stored user, or a transient one (an external user that is not
 * stored). Authorities come from the user itself or the token it logged in with; group
 * authorities come from its groups.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class LoginUser implements UserDetails {
    String username;
    String password;
    Realm realm;
    String email;
    UserStatus status;
    long passwordLastModified;
    long lastLoginTime;
    long created;
    long modified;
    @Builder.Default
    boolean enabled = true;
    @Builder.Default
    boolean accountNonLocked = true;
    @Builder.Default
    boolean credentialsNonExpired = true;
    boolean invited;
    boolean transientUser;
    boolean disabledPassword;
    boolean updatableProfile;
    boolean blockedUiAccess;
    boolean isWhiteListed;
    boolean emailVerified;
    UserMFAStatus mfaStatus;
    String apiKey;
    String awsIamArn;
    String publicKey;
    String privateKey;
    String samlSessionIndex;
    @Builder.Default
    Set<SshUiModel> sshPublicKeys = Set.of();
    @Builder.Default
    Set<String> groups = Set.of();
    @Builder.Default
    Set<? extends GrantedAuthority> authorities = Set.of();
    @Builder.Default
    Set<? extends GrantedAuthority> groupAuthorities = Set.of();
}
