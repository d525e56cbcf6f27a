package org.jalrenor.access.server.service.auth.event;

import lombok.Getter;

import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.security.core.Authentication;

/**
 * A user logged in (an interactive login, as opposed to each authenticated request).
 */
@Getter
public class LoginAuthSuccessEvent extends AuthenticationSuccessEvent {
    private final String remoteAddress;
    private final long loginTimestamp;

    public LoginAuthSuccessEvent(Authentication authentication, String remoteAddress, long loginTimestamp) {
        super(authentication);
        this.remoteAddress = remoteAddress;
        this.loginTimestamp = loginTimestamp;
    }
}
