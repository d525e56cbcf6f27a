package org.jalrenor.access.server.audit.security.providers;

import org.jalrenor.access.server.audit.security.AuditLogEntry;
import org.jalrenor.access.server.audit.security.AuditLogger;
import org.jalrenor.access.server.service.projects.ProjectResourceModel;
import org.jalrenor.access.server.service.security.SecurityChange;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.springframework.stereotype.Component;

/**
 * Audits the resources of projects. Each change is an update of its project, under the project key; the
 * resource and its sharing are in its changes.
 */
@Component
public class ProjectResourceEventLogProvider extends SecurityEventBaseLogProvider<ProjectResourceModel> implements SecurityEventLogProvider {

    public ProjectResourceEventLogProvider(AuditLogger auditLogger) {
        super(ProjectResourceModel.class, ProjectResourceModel.class, auditLogger);
    }

    @Override
    public SecurityEntityType getType() {
        return SecurityEntityType.projectResources;
    }

    @Override
    public void logEvent(SecurityChange event) {
        ProjectResourceModel entity = validateEventTypeAndGetData(event);
        writeToLog(event, entity.projectKey(), AuditLogEntry.AuditSecurityEvent.PROJECT, AuditLogEntry.AuditSecurityEventType.UPDATE);
    }
}
