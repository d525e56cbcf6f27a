package org.jalrenor.access.server.audit.security.providers;

import org.jalrenor.access.server.audit.security.AuditLogEntry;
import org.jalrenor.access.server.audit.security.AuditLogger;
import org.jalrenor.access.server.service.projects.ProjectMembershipModel;
import org.jalrenor.access.server.service.security.SecurityChange;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.springframework.stereotype.Component;

/**
 * Audits project memberships of users. As with other project membership changes, each is an update of the
 * user, under the user name; the added or removed project and roles are in its changes.
 */
@Component
public class ProjectUsersEventLogProvider extends SecurityEventBaseLogProvider<ProjectMembershipModel> implements SecurityEventLogProvider {

    public ProjectUsersEventLogProvider(AuditLogger auditLogger) {
        super(ProjectMembershipModel.class, ProjectMembershipModel.class, auditLogger);
    }

    @Override
    public SecurityEntityType getType() {
        return SecurityEntityType.projectUsers;
    }

    @Override
    public void logEvent(SecurityChange event) {
        ProjectMembershipModel entity = validateEventTypeAndGetData(event);
        writeToLog(event, entity.getName(), AuditLogEntry.AuditSecurityEvent.USER, AuditLogEntry.AuditSecurityEventType.UPDATE);
    }
}
