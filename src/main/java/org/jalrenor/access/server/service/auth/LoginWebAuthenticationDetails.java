package org.jalrenor.access.server.service.auth;

import org.jalrenor.access.model.Realm;

/**
 * Details of an authentication: whether it is an interactive login, the realm that logged the
 * user in, and the client's address.
 */
public interface LoginWebAuthenticationDetails {

    boolean isLoginRequest();

    Realm getLoginRealm();

    void setLoginRealm(Realm loginRealm);

    String getRemoteAddress();

    String getForwardedForHeader();
}
