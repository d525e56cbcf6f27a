package org.jalrenor.access.server.service.auth;

import org.jalrenor.access.server.service.auth.model.LoginUser;

/**
 * The anonymous user as a login user.
 */
public interface AnonymousUserHolder {

    LoginUser getAnonymousUser();
}
