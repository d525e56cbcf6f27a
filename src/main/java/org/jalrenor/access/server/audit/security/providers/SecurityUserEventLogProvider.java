/*
 * Audits user changes under the username as USER events, and a user's project membership changes
 * with the project key and roles. It also overrides resolveValue, so custom data values whose key
 * looks sensitive are masked even when the field itself is not excluded.
 */
package org.jalrenor.access.server.audit.security.providers;

import java.util.List;

import org.jalrenor.access.server.audit.security.AuditLogEntry;
import org.jalrenor.access.server.audit.security.AuditLogger;
import org.jalrenor.access.server.audit.security.ChangesModel;
import org.jalrenor.access.server.model.CustomDatum;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.server.service.projects.ProjectConfigChangeType;
import org.jalrenor.access.server.service.projects.ProjectSecurityConfigChange;
import org.jalrenor.access.server.service.security.SecurityChange;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.jalrenor.common.config.diff.DataDiff;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SecurityUserEventLogProvider extends SecurityEventBaseLogProvider<User> implements SecurityEventLogProvider {
    @Autowired
    public SecurityUserEventLogProvider(AuditLogger auditLogger) {
        // Registers User as the accepted entity type and scans UserImpl for @Auditable fields.
        super(User.class, UserImpl.class, auditLogger);
    }

    @Override
    public SecurityEntityType getType() {
        return SecurityEntityType.users;
    }

    @Override
    public void logEvent(SecurityChange event) {
        final SecurityChangeType changeType = event.getChangeType();
        // Rejects a non-user entity with IllegalStateException before any model is built.
        User user = validateEventTypeAndGetData(event);
        List<DataDiff<?>> diffs = event.getDiffs();
        ChangesModel changes = new ChangesModel();
        addViewableDiffs(diffs, changes, changeType);

        // Each change type maps to the event type of the same meaning; every branch logs the same
        // model.
        switch (changeType) {
            case add:
                auditLogger.log(user.getUsername(), changes, AuditLogEntry.AuditSecurityEvent.USER, AuditLogEntry.AuditSecurityEventType.ADD);
                break;
            case update: {
                auditLogger.log(user.getUsername(), changes, AuditLogEntry.AuditSecurityEvent.USER, AuditLogEntry.AuditSecurityEventType.UPDATE);
                break;
            }
            case delete:
                auditLogger.log(user.getUsername(), changes, AuditLogEntry.AuditSecurityEvent.USER, AuditLogEntry.AuditSecurityEventType.REMOVE);
                break;
        }
    }

    @Override
    public void logEvent(ProjectSecurityConfigChange securityChange) {
        // Anything other than UPSERT is recorded as a removal of the project key.
        AuditLogEntry.AuditSecurityEventType changeType = securityChange.getType() == ProjectConfigChangeType.UPSERT ? AuditLogEntry.AuditSecurityEventType.UPDATE : AuditLogEntry.AuditSecurityEventType.REMOVE;
        ChangesModel changes = new ChangesModel();
        if (changeType == AuditLogEntry.AuditSecurityEventType.UPDATE) {
            changes.appendToUpsert("projectKey", securityChange.getProjectKey());
            changes.appendToUpsert("roles", securityChange.getRoles().toString());
        } else {
            changes.appendToRemovedEvents("projectKey", securityChange.getProjectKey());
        }
        // Typed UPDATE for both upsert and removal; the direction shows only in the changes.
        auditLogger.log(securityChange.getMemberName(), changes, AuditLogEntry.AuditSecurityEvent.USER, AuditLogEntry.AuditSecurityEventType.UPDATE);
    }

    @Override
    String resolveValue(String key, Object datum) {
        // A null value yields "" before the sensitivity check, so an absent sensitive value is
        // logged empty rather than masked.
        if (datum == null) {
            return "";
        }
        if (isSensitiveFieldName(key)) {
            return FILTERED_VALUE;
        }
        return datum instanceof CustomDatum ? ((CustomDatum)datum).getValue() : datum.toString();
    }
}
