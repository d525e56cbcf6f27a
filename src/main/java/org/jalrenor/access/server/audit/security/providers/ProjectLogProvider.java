/*
 * Turns security changes on projects into audit entries keyed by project key, with the change type
 * mapped by toEventType, while project resource changes are always logged as updates.
 */
package org.jalrenor.access.server.audit.security.providers;

import org.jalrenor.access.server.audit.security.AuditLogEntry;
import org.jalrenor.access.server.audit.security.AuditLogger;
import org.jalrenor.access.server.service.projects.ProjectModel;
import org.jalrenor.access.server.service.security.SecurityChange;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.springframework.stereotype.Component;

/**
 * Audits project changes, under the project key.
 */
@Component
public class ProjectLogProvider extends SecurityEventBaseLogProvider<ProjectModel> implements SecurityEventLogProvider {

    public ProjectLogProvider(AuditLogger auditLogger) {
        // Both class arguments to the base class are ProjectModel.
        super(ProjectModel.class, ProjectModel.class, auditLogger);
    }

    @Override
    public SecurityEntityType getType() {
        // Ties this provider to project changes.
        return SecurityEntityType.projects;
    }

    @Override
    public void logEvent(SecurityChange event) {
        ProjectModel entity = validateEventTypeAndGetData(event);
        // The project key, not a display name, identifies the entity in the audit entry.
        writeToLog(event, entity.projectKey(), AuditLogEntry.AuditSecurityEvent.PROJECT, toEventType(event.getChangeType()));
    }
}
