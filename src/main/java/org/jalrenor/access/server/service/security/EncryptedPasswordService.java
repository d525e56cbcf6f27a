package org.jalrenor.access.server.service.security;

import java.util.Optional;

import org.jalrenor.access.server.service.auth.model.LoginUser;

/**
 * Passwords that clients send encrypted with the user's key pair.
 */
public interface EncryptedPasswordService {

    Optional<String> decryptPasswordIfNeeded(String username, String password, boolean isUiLogin);

    String createEncryptedPassword(LoginUser user, String password, boolean uiLogin);
}
