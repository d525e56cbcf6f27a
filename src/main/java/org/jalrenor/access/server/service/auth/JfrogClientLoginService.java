package org.jalrenor.access.server.service.auth;

import org.jalrenor.access.model.TokenResponseModel;
import org.jalrenor.access.server.service.auth.model.LoginUser;

/**
 * Web login for the command-line client: the client opens a session, the logged-in browser user answers it, and the client takes a one-time token.
 */
public interface JfrogClientLoginService {

    /**
     * The cached value of a session that was requested and not answered yet.
     */
    LoginUser NULL_PLACEHOLDER = LoginUser.builder().build();

    void jfrogClientLoginRequest(String session);

    void jfrogClientLoginResponse(String session);

    TokenResponseModel generateJfrogClientLoginToken(String session);
}
