/*
 * Writes security audit events as log lines whose details travel in SLF4J MDC keys rather than in
 * the message text. log() reads the logged-in principal's name and the origin user and IP from
 * AuthenticationService, and builds an AuditLogEntry. logEntry serializes the changes to JSON,
 * puts seven audit.* keys, emits an empty info line and closes the key holder. Null fields fall
 * back to UNKNOWN, an empty string, USER or ADD.
 */
package org.jalrenor.access.server.audit.security;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.security.Principal;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.model.AccessPrincipal;
import org.jalrenor.access.server.service.auth.model.OriginUserInfo;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.logging.slf4j.MDCAutoRemovable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AuditLogger {

    /**
     * The field is not final so that setLog can swap in another logger.
     */
    private Logger log = LoggerFactory.getLogger(AuditLogger.class);

    private static final String UNKNOWN = "UNKNOWN";

    /**
     * This runs during construction, so getMapper must not depend on the injected service. The
     * mapper leaves null fields out of the JSON.
     */
    private JsonUtils jsonUtils = JsonUtils.createInstance(getMapper());

    private AuthenticationService authenticationService;

    public AuditLogger(AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    /**
     * Each of the three helper calls asks AuthenticationService for the current principal
     * separately.
     */
    public void log(String entityName, ChangesModel changes, AuditLogEntry.AuditSecurityEvent event, AuditLogEntry.AuditSecurityEventType eventType) {


        logEntry(new AuditLogEntry(
                loggedInUser(),
                originUsername(),
                originUserIpAddress(),
                entityName,
                event,
                eventType,
                changes
        ));

    }

    private void logEntry(AuditLogEntry logEntry) {
        ChangesModel changes = logEntry.getChanges();
        String changesData = jsonUtils.valueToString(changes);

        // Try-with-resources closes the key holder after the log call, whether or not the call
        // throws.
        try (Closeable autoRemovableKeys = new MDCAutoRemovable()
                .put("audit.performingUserIp", valueOrDefault(logEntry.getPerformingUserIp(), UNKNOWN))
                .put("audit.performingUser", valueOrDefault(logEntry.getPerformingUser(), UNKNOWN))
                .put("audit.loggedinPrincipal", valueOrDefault(logEntry.getLoggedinPrincipal(), UNKNOWN))
                .put("audit.entityName", valueOrDefault(logEntry.getEntityName(), UNKNOWN))
                .put("audit.securityEvent", valueOrDefault(logEntry.getSecurityEvent(), AuditLogEntry.AuditSecurityEvent.USER))
                .put("audit.securityEventType", valueOrDefault(logEntry.getSecurityEventType(), AuditLogEntry.AuditSecurityEventType.ADD))
                .put("audit.dataChanged", valueOrDefault(changesData, ""))) {
            // The message is empty on purpose: the audit content is carried in the MDC keys, for
            // the log layout to render.
            log.info("");
        } catch (Exception e) {
            log.error("Failed to log http request entry: {}", e.toString());
            log.debug("Failed to log http request entry.", e);
        }
    }

    private static String valueOrDefault(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }

    private static String valueOrDefault(AuditLogEntry.AuditSecurityEvent value, AuditLogEntry.AuditSecurityEvent defaultValue) {
        return value == null ? defaultValue.getDisplayName() : value.getDisplayName();
    }

    private static String valueOrDefault(AuditLogEntry.AuditSecurityEventType value, AuditLogEntry.AuditSecurityEventType defaultValue) {
        return value == null ? defaultValue.getDisplayName() : value.getDisplayName();
    }

    private String loggedInUser() {
        // This is the principal's own name, which can differ from the origin user reported next to
        // it.
        return authenticationService.getLoggedInPrincipal().getName();
    }

    /**
     * An origin user is found only when the principal is an AccessPrincipal with non-null
     * OriginUserInfo. A blank or missing name gives UNKNOWN.
     */
    private String originUsername() {
        Principal loggedInPrincipal = authenticationService.getLoggedInPrincipal();
        if (loggedInPrincipal instanceof AccessPrincipal) {
            OriginUserInfo originUserInfo = ((AccessPrincipal) loggedInPrincipal).getOriginUserInfo();
            if (originUserInfo != null) {
                String originUsername = originUserInfo.getOriginUsername();
                return StringUtils.isNotBlank(originUsername) ? originUsername : UNKNOWN;
            }
        }
        return UNKNOWN;
    }

    /**
     * This follows the same rules as originUsername, applied to the IP address.
     */
    private String originUserIpAddress() {
        Principal loggedInPrincipal = authenticationService.getLoggedInPrincipal();
        if (loggedInPrincipal instanceof AccessPrincipal) {
            OriginUserInfo originUserInfo = ((AccessPrincipal) loggedInPrincipal).getOriginUserInfo();
            if (originUserInfo != null) {
                String originUserIpAddress = originUserInfo.getOriginUserIpAddress();
                return StringUtils.isNotBlank(originUserIpAddress) ? originUserIpAddress : UNKNOWN;
            }
        }
        return UNKNOWN;
    }

    private ObjectMapper getMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // This setting affects only reading JSON. This class only writes JSON.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    public void setLog(@Nonnull Logger log) {
        this.log = log;
    }


}
