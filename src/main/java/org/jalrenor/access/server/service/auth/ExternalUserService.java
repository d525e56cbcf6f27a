package org.jalrenor.access.server.service.auth;

import org.jalrenor.access.server.service.auth.model.LoginUser;

/**
 * Refreshes users of external realms from the directory that serves their realm.
 */
public interface ExternalUserService {

    LoginUser refreshUser(LoginUser user);
}
