/*
 * Holds the profile response as an immutable value built through Lombok's builder, with toBuilder
 * for changed copies.
 */
package org.jalrenor.access.server.model;

import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.ToString;
import lombok.Value;

/**
 * The profile of the logged-in user.
 */
@Value
@Builder(toBuilder = true)
public class UserProfileResponseModel {
    String username;
    String email;
    /**
     * The encrypted password and the API key are kept out of toString so they are not logged.
     */
    @ToString.Exclude
    String encryptedPassword;
    @ToString.Exclude
    String apiKey;
    Set<SshUiModel> sshPublicKeys;
    List<UserIdentityToken> userIdentityTokens;
    boolean disabledPassword;
    boolean emailReadOnly;
    boolean emailVerified;
}
