/*
 * Audits group changes. A group security change is reduced to its auditable diffs and logged under
 * the group's name as a GROUP event. A project membership change of a group is logged with its
 * project key and, for an upsert, its roles. Both paths build a fresh ChangesModel and write one
 * entry per call.
 */
package org.jalrenor.access.server.audit.security.providers;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.audit.security.AuditLogEntry;
import org.jalrenor.access.server.audit.security.AuditLogger;
import org.jalrenor.access.server.audit.security.ChangesModel;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.GroupImpl;
import org.jalrenor.access.server.service.projects.ProjectConfigChangeType;
import org.jalrenor.access.server.service.projects.ProjectSecurityConfigChange;
import org.jalrenor.access.server.service.security.SecurityChange;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.jalrenor.common.config.diff.DataDiff;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class SecurityGroupEventLogProvider extends SecurityEventBaseLogProvider<Group> implements SecurityEventLogProvider {
    @Autowired
    public SecurityGroupEventLogProvider(AuditLogger auditLogger) {
        // Registers Group as the accepted entity type and scans GroupImpl for @Auditable fields.
        super(Group.class, GroupImpl.class, auditLogger);
    }

    @Override
    public SecurityEntityType getType() {
        return SecurityEntityType.groups;
    }

    @Override
    public void logEvent(SecurityChange event) {
        final SecurityChangeType changeType = event.getChangeType();
        // Rejects a non-group entity with IllegalStateException before any model is built.
        Group group = validateEventTypeAndGetData(event);
        List<DataDiff<?>> diffs = event.getDiffs();
        ChangesModel changes = new ChangesModel();
        addViewableDiffs(diffs, changes, changeType);

        // Each change type maps to the event type of the same meaning; delete is logged as REMOVE,
        // and every branch uses the same model.
        switch (changeType) {
            case add:
                auditLogger.log(group.getName(), changes, AuditLogEntry.AuditSecurityEvent.GROUP, AuditLogEntry.AuditSecurityEventType.ADD);
                break;
            case update: {
                auditLogger.log(group.getName(), changes, AuditLogEntry.AuditSecurityEvent.GROUP, AuditLogEntry.AuditSecurityEventType.UPDATE);
                break;
            }
            case delete:
                auditLogger.log(group.getName(), changes, AuditLogEntry.AuditSecurityEvent.GROUP, AuditLogEntry.AuditSecurityEventType.REMOVE);
                break;
        }
    }

    @Override
    public void logEvent(ProjectSecurityConfigChange securityChange) {
        // Any type other than UPSERT is treated as a removal.
        AuditLogEntry.AuditSecurityEventType changeType = securityChange.getType() == ProjectConfigChangeType.UPSERT ? AuditLogEntry.AuditSecurityEventType.UPDATE : AuditLogEntry.AuditSecurityEventType.REMOVE;
        ChangesModel changes = new ChangesModel();
        if (changeType == AuditLogEntry.AuditSecurityEventType.UPDATE) {
            // An upsert records the project key and the roles' string form as upserted values; a
            // removal records only the key.
            changes.appendToUpsert("projectKey", securityChange.getProjectKey());
            changes.appendToUpsert("roles", securityChange.getRoles().toString());
        } else {
            changes.appendToRemovedEvents("projectKey", securityChange.getProjectKey());
        }
        // The entry is typed UPDATE on both paths, so whether membership was added or removed
        // shows only in the changes.
        auditLogger.log(securityChange.getMemberName(), changes, AuditLogEntry.AuditSecurityEvent.GROUP, AuditLogEntry.AuditSecurityEventType.UPDATE);
    }
}
