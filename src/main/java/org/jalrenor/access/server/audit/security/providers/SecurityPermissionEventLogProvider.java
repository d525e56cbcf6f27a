/*
 * Audits permission changes under the permission's display name as PERMISSION events. Unlike the
 * base, it reads custom data values as JSON objects and records one entry per key. On an update it
 * compares the old and new maps key by key. A value that does not parse as a JSON map is kept
 * whole under a plainText key.
 */
package org.jalrenor.access.server.audit.security.providers;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.jalrenor.access.server.audit.security.AuditLogEntry;
import org.jalrenor.access.server.audit.security.AuditLogger;
import org.jalrenor.access.server.audit.security.ChangesModel;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.model.PermissionImpl;
import org.jalrenor.access.server.service.security.SecurityChange;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.config.diff.DataDiff;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class SecurityPermissionEventLogProvider extends SecurityEventBaseLogProvider<Permission> implements SecurityEventLogProvider {

    /**
     * Key under which a value that is not a JSON map is recorded.
     */
    private static final String PLAIN_TEXT = "plainText";

    @Autowired
    public SecurityPermissionEventLogProvider(AuditLogger auditLogger) {
        // Registers Permission as the accepted entity type and scans PermissionImpl for @Auditable
        // fields.
        super(Permission.class, PermissionImpl.class, auditLogger);
    }

    @Override
    public SecurityEntityType getType() {
        return SecurityEntityType.permissions;
    }

    @Override
    public void logEvent(SecurityChange event) {
        final SecurityChangeType changeType = event.getChangeType();
        Permission permission = validateEventTypeAndGetData(event);

        List<DataDiff<?>> diffs = event.getDiffs();
        ChangesModel changes = new ChangesModel();
        addViewableDiffs(diffs, changes, changeType);
        // One entry per change, typed by changeTypeToEventType; the model already holds the
        // filtered diffs.
        auditLogger.log(permission.getDisplayName(), changes, AuditLogEntry.AuditSecurityEvent.PERMISSION, changeTypeToEventType(changeType));
    }

    /**
     * Maps add, update and delete to ADD, UPDATE and REMOVE; the default branch throws for any
     * other value.
     */
    private AuditLogEntry.AuditSecurityEventType changeTypeToEventType(SecurityChangeType changeType) {
        switch (changeType) {
            case add :
                return AuditLogEntry.AuditSecurityEventType.ADD;
            case update:
                return AuditLogEntry.AuditSecurityEventType.UPDATE;
            case delete:
                return AuditLogEntry.AuditSecurityEventType.REMOVE;
            default:
                throw new IllegalStateException("Unexpected change type " + changeType);
        }
    }

    @Override
    public void handleCustomData(ChangesModel changes, DataDiff<?> diff, SecurityChangeType changeType, boolean hasAddMarker, boolean hasDeleteMarker, String auditableName, boolean excludeData) {
        try {
            // Removal and addition spread one map value into an entry per key; e.g. a new value
            // {"read":true} under "rules" records added "rules.read" = "true".
            if (isDelete(changeType, hasDeleteMarker)) {
                // Remove a key value entry
                Map<String, Object> filteredOldValue = getDataMap(diff.getOldValue());
                if (filteredOldValue != null) {
                    filteredOldValue.forEach((k,v) -> changes.appendToRemovedEvents(auditableName + "." + k, Objects.toString(v, null)));
                }
            } else if (isAdd(changeType, hasAddMarker)) {
                // Handle add or upsert
                Map<String, Object> filteredNewValue = getDataMap(diff.getNewValue());
                if (filteredNewValue != null) {
                    filteredNewValue.forEach((k,v) -> changes.appendToAddedEvents(auditableName + "." + k, Objects.toString(v, null)));
                }
            } else {
                // Updating a value in a key, value field
                final Map<String, Object> filteredNewValue =  getDataMap(diff.getNewValue());
                final Map<String, Object> filteredOldValue =  getDataMap(diff.getOldValue());
                // Both sides must parse to a map; if either value is null, nothing is recorded for
                // this diff.
                if (filteredNewValue != null && filteredOldValue != null) {
                    // Keys of the new map are compared by string form, unchanged ones are skipped,
                    // and keys new to the map get an old value of null. E.g. old {"a":1,"b":2} and
                    // new {"a":1,"c":3} record c from null to "3" here, b from "2" to null below,
                    // and skip a.
                    filteredNewValue.entrySet().stream().map(entry ->
                            Triple.of(entry.getKey(), Objects.toString(entry.getValue(), null), Objects.toString(filteredOldValue.get(entry.getKey()), null)))
                            .filter(triple -> !StringUtils.equals(triple.getRight(), triple.getMiddle()))
                            .forEach(triple -> changes.appendToUpdatedEvents(auditableName + "." + triple.getLeft(), triple.getRight(), triple.getMiddle()));

                    // Find removed keys
                    filteredOldValue.entrySet().stream().filter(entry -> !filteredNewValue.containsKey(entry.getKey()))
                            .forEach(entry -> changes.appendToUpdatedEvents(auditableName + "." + entry.getKey(), Objects.toString(entry.getValue(), null), null));
                }
            }
        } catch (Exception e) {
            // Failures are swallowed: the stack trace goes to debug, a one-line message goes to
            // error, and the remaining diffs are still handled.
            log.debug("Could not audit custom data for {} {}", changeType, auditableName, e);
            log.error("Could not audit custom data for {} {}", changeType, auditableName);
        }
    }

    /**
     * Returns null for null data; otherwise it parses the value's toString as a JSON object.
     */
    private <T> Map<String, Object> getDataMap(T data) {
        if (data == null) {
            return null;
        }
        final String dataStr = data.toString();
        try {
            return JsonUtils.getInstance().readValue(dataStr, Map.class);
        } catch (Exception e) {
            // Any parse failure, such as plain text or a JSON array, yields a one-entry map, so
            // the value is still recorded.
            return Collections.singletonMap(PLAIN_TEXT, dataStr);
        }
    }
}
