package org.jalrenor.access.server.service.auth;

import lombok.Getter;
import lombok.Setter;

import org.jalrenor.access.model.Realm;

@Getter
public class LoginWebAuthenticationDetailsImpl implements LoginWebAuthenticationDetails {

    private final boolean loginRequest;
    @Setter
    private Realm loginRealm;
    private String remoteAddress;
    private String forwardedForHeader;

    public LoginWebAuthenticationDetailsImpl(boolean loginRequest) {
        this.loginRequest = loginRequest;
    }
}
