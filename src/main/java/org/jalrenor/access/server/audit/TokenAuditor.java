/*
 * Writes audit entries for token creation, refresh and revocation, attributing each to the
 * currently logged-in principal from AuthenticationService. Each public method resolves the acting
 * user name and delegates to a writer that copies the token's id, owner, subject, expiry and
 * refreshability into the logging MDC and repeats them in an "[AUDIT]" INFO message. Refreshes go
 * through a separate writer that also records the id of the replaced token.
 */
package org.jalrenor.access.server.audit;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.common.logging.slf4j.MDCAutoRemovable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TokenAuditor {

    private static final Logger log = LoggerFactory.getLogger(TokenAuditor.class);
    private final AuthenticationService authenticationService;

    @Autowired
    public TokenAuditor(AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }


    public void tokenCreated(Token token) {
        writeToLog(token, TokenEvent.CREATED);
    }

    public void tokenRefreshed(Token token, Token oldToken) {
        writeToLog(token, oldToken, TokenEvent.REFRESHED);
    }

    public void tokenRevoked(Token token) {
        writeToLog(token, TokenEvent.REVOKED);
    }

    public void tokensRevoked(Collection<Token> tokens) {
        // The principal is resolved once and shared by all tokens in the collection; it is
        // resolved even when the collection is empty, in which case nothing is logged.
        String username = authenticationService.getLoggedInPrincipal().getName();
        tokens.forEach(token -> writeToLog(token, TokenEvent.REVOKED, username));
    }

    private void writeToLog(Token token, TokenEvent event) {
        String name = authenticationService.getLoggedInPrincipal().getName();
        writeToLog(token, event, name);
    }

    private void writeToLog(Token token, TokenEvent event, String username) {
        String tokenId = token.getId();
        String issuer = token.getOwner();
        String subject = token.getSubject();
        // An expiration time of 0 is recorded as "none"; any other value, e.g. 3600, is written as
        // its decimal string "3600".
        String expirationTime = token.getExpirationTime() != 0 ? String.valueOf(token.getExpirationTime()) : "none";
        // A null, empty or whitespace-only refresh token counts as not refreshable.
        boolean refreshable = StringUtils.isNotBlank(token.getRefreshToken());

        try (Closeable ignored = new MDCAutoRemovable().
                put("token.audit.event", event.getEvent()).
                put("token.audit.username", username).
                put("token.audit.tokenId", tokenId).
                put("token.audit.issuer", issuer).
                put("token.audit.subject", subject).
                put("token.audit.expirationTime", expirationTime).
                put("token.audit.refreshable", String.valueOf(refreshable))) {
            // The same values go into both the MDC and the message text; TokenEvent's toString
            // makes the message read e.g. "Token revoked by 'admin'".
            log.info("[AUDIT] Token {} by '{}': tokenId='{}', issuer='{}', subject='{}', expiry={}, refreshable={}", event, username,
                    tokenId, issuer, subject, expirationTime, refreshable);
        } catch (IOException e) {
            log.error("Failed to log audit entry: {}", e.toString());
            log.debug("Failed to log audit entry.", e);
        }
    }

    private void writeToLog(Token token, Token oldToken, TokenEvent event) {
        String name = authenticationService.getLoggedInPrincipal().getName();
        String tokenId = token.getId();
        // oldToken is only read for its id; the issuer, subject, expiry and refreshability all
        // come from the new token.
        String oldTokenId = oldToken.getId();
        String issuer = token.getOwner();
        String subject = token.getSubject();
        String expirationTime = token.getExpirationTime() != 0 ? String.valueOf(token.getExpirationTime()) : "none";
        boolean refreshable = StringUtils.isNotBlank(token.getRefreshToken());

        try (Closeable ignored = new MDCAutoRemovable().
                put("token.audit.event", event.getEvent()).
                put("token.audit.username", name).
                put("token.audit.oldTokenId", oldTokenId).
                put("token.audit.tokenId", tokenId).
                put("token.audit.issuer", issuer).
                put("token.audit.subject", subject).
                put("token.audit.expirationTime", expirationTime).
                put("token.audit.refreshable", String.valueOf(refreshable))) {
            log.info("[AUDIT] Token {} by '{}': oldTokenId='{}', tokenId='{}', issuer='{}', subject='{}', expiry={}, refreshable={}",
                    event, name, oldTokenId, tokenId, issuer, subject, expirationTime, refreshable);
        } catch (IOException e) {
            log.error("Failed to log audit entry: {}", e.toString());
            log.debug("Failed to log audit entry.", e);
        }
    }

    private enum TokenEvent {
        CREATED("created"),
        REFRESHED("refreshed"),
        REVOKED("revoked");

        private final String event;

        TokenEvent(String event) {
            this.event = event;
        }

        public String getEvent() {
            return event;
        }

        /**
         * toString returns the lowercase label instead of the constant name, so the formatted
         * audit messages show "created" rather than "CREATED".
         */
        @Override
        public String toString() {
            return event;
        }
    }

}
