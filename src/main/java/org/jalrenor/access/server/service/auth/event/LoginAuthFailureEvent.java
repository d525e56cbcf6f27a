/*
 * A Spring failure event for an interactive login, holding the authentication and exception plus
 * the caller's remote address and login time.
 */
package org.jalrenor.access.server.service.auth.event;

import lombok.Getter;

import org.springframework.security.authentication.event.AbstractAuthenticationFailureEvent;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * An interactive login failed.
 */
@Getter
public class LoginAuthFailureEvent extends AbstractAuthenticationFailureEvent {
    /**
     * Stored as given by the publisher; nothing here checks or parses it.
     */
    private final String remoteAddress;
    /**
     * Supplied by the publisher and separate from the creation time that Spring's ApplicationEvent
     * records itself.
     */
    private final long loginTimestamp;

    public LoginAuthFailureEvent(Authentication authentication, AuthenticationException exception,
                                 String remoteAddress, long loginTimestamp) {
        super(authentication, exception);
        this.remoteAddress = remoteAddress;
        this.loginTimestamp = loginTimestamp;
    }
}
