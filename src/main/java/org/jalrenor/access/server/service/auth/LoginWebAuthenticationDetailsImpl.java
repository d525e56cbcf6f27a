package org.jalrenor.access.server.service.auth;

import com.google.common.net.HttpHeaders;

import lombok.Getter;
import lombok.Setter;

import org.jalrenor.access.model.Realm;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Getter
public class LoginWebAuthenticationDetailsImpl implements LoginWebAuthenticationDetails {

    private final boolean loginRequest;
    @Setter
    private Realm loginRealm;
    private String remoteAddress;
    private String forwardedForHeader;

    /**
     * The addresses come from the HTTP request being served, when there is one: the connection's
     * address, as Spring's WebAuthenticationDetails takes it, and the X-Forwarded-For header as sent.
     */
    public LoginWebAuthenticationDetailsImpl(boolean loginRequest) {
        this.loginRequest = loginRequest;
        if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes) {
            this.remoteAddress = attributes.getRequest().getRemoteAddr();
            this.forwardedForHeader = attributes.getRequest().getHeader(HttpHeaders.X_FORWARDED_FOR);
        }
    }
}
