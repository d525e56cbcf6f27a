/*
 * Holds one immutable audit record: who acted, from which IP, on which entity, what kind of event
 * and what changed. Lombok @Value makes the fields private final and generates the getters, and
 * null fields are left out when the record is written as JSON. AuditLogger, in the same package,
 * builds each entry through the package-private constructor.
 */
package org.jalrenor.access.server.audit.security;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import lombok.Value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Value
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class AuditLogEntry {

    private static final Logger log = LoggerFactory.getLogger(AuditLogEntry.class);

    private String loggedinPrincipal;
    private String performingUser;
    private String performingUserIp;
    private String entityName;
    private AuditSecurityEvent securityEvent;
    private AuditSecurityEventType securityEventType;
    private ChangesModel changes;

    /**
     * The short codes from getDisplayName, not the enum names, are what AuditLogger writes to the
     * log context. For example, TOKEN is written as "TKN".
     */
    public enum AuditSecurityEvent {
        GROUP("GRP"),
        USER("USR"),
        TOKEN("TKN"),
        PERMISSION("PRM"),
        PROJECT("PRJ"),
        ROLE("ROL"),
        ENVIRONMENT("ENV"),
        LIFECYCLE("LCY");

        private String displayName;

        AuditSecurityEvent(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * The codes follow create/delete/update letters: ADD is "C", REMOVE is "D" and UPDATE is "U".
     */
    public enum AuditSecurityEventType {
        ADD("C"),
        REMOVE("D"),
        UPDATE("U");

        private String displayName;

        AuditSecurityEventType(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }


    /**
     * This constructor is package-private, so only classes in this package can create entries.
     */
    AuditLogEntry(String loggedinPrincipal, String performingUser, String performingUserIp, String entityName, AuditSecurityEvent event,
                  AuditSecurityEventType eventType, ChangesModel changesModel) {
        this.loggedinPrincipal = loggedinPrincipal;
        this.performingUser = performingUser;
        this.performingUserIp = performingUserIp;
        this.entityName = entityName;
        this.securityEvent = event;
        this.securityEventType = eventType;
        this.changes = changesModel;
    }

    public String getLoggedinPrincipal() {
        return loggedinPrincipal;
    }
}
