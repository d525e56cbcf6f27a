/*
 * Records login attempts as audit log entries. Spring delivers login success and failure events to
 * the two listeners, and each extracts the user name and remote address and hands them to a shared
 * writer. The writer puts the audit fields, including a small JSON payload, into the logging MDC
 * around a single empty INFO call, so the MDC entries rather than the message carry the data.
 */
package org.jalrenor.access.server.audit;

import java.io.Closeable;
import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.auth.event.LoginAuthFailureEvent;
import org.jalrenor.access.server.service.auth.event.LoginAuthSuccessEvent;
import org.jalrenor.common.logging.slf4j.MDCAutoRemovable;
import org.springframework.context.event.EventListener;
import org.springframework.security.authentication.event.AbstractAuthenticationEvent;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

/**
 * Component that will log user login attempts (both succeeded and failed).
 */
@Slf4j
@Component
public class LoginAuditor {

    @EventListener(classes = LoginAuthFailureEvent.class)
    public void failedLogin(LoginAuthFailureEvent event) {
        log(extractUser(event), "D", event.getRemoteAddress());
    }

    @EventListener(classes = LoginAuthSuccessEvent.class)
    public void successLogin(LoginAuthSuccessEvent event) {
        log(extractUser(event), "A", event.getRemoteAddress());
    }

    private String extractUser(AbstractAuthenticationEvent event) {
        Authentication authentication = event.getAuthentication();
        // Events without an Authentication object are recorded under the user name "NA" rather
        // than failing.
        return authentication != null ? authentication.getName() : "NA";
    }

    private void log(String username, String eventType, String remoteAddress) {
        try (Closeable ignored = new MDCAutoRemovable().
                put("audit.performingUserIp", remoteAddress).
                put("audit.performingUser", username).
                put("audit.loggedinPrincipal", "UNKNOWN").
                put("audit.entityName", "UNKNOWN").
                put("audit.securityEvent", "LGN").
                put("audit.securityEventType", eventType).
                put("audit.dataChanged", "{\"username\": \"" + escapeJson(username) + "\", \"remoteAddress\": \"" + escapeJson(remoteAddress) + "\"}")) {
            // The message is empty; the entry's content is the MDC entries set above, and the
            // try-with-resources closes their holder right after this call.
            log.info("");
        } catch (IOException e) {
            log.error("Failed to log login attempt: {}", e.getMessage());
            log.debug("Failed to log login attempt.", e);
        }
    }

    // Escapes characters that would otherwise break out of a JSON string value
    private static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are replaced first so that the backslashes added for quotes and line breaks
        // are not doubled again; for example a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }
}
