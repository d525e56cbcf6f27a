/*
 * Writes an audit entry for each role change, under the role's name, with the entry's event type
 * taken from the change type.
 */
package org.jalrenor.access.server.audit.security.providers;

import org.jalrenor.access.server.audit.security.AuditLogEntry;
import org.jalrenor.access.server.audit.security.AuditLogger;
import org.jalrenor.access.server.model.RoleModel;
import org.jalrenor.access.server.service.security.SecurityChange;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.springframework.stereotype.Component;

/**
 * Audits role changes, under the role name.
 */
@Component
public class ProjectRoleEventLogProvider extends SecurityEventBaseLogProvider<RoleModel> implements SecurityEventLogProvider {

    public ProjectRoleEventLogProvider(AuditLogger auditLogger) {
        super(RoleModel.class, RoleModel.class, auditLogger);
    }

    @Override
    public SecurityEntityType getType() {
        return SecurityEntityType.roles;
    }

    @Override
    public void logEvent(SecurityChange event) {
        // The base class checks the event and returns its data as a RoleModel, which this method
        // needs before it can read the name.
        RoleModel entity = validateEventTypeAndGetData(event);
        // The project users provider logs every change as UPDATE, but here the event type follows
        // event.getChangeType().
        writeToLog(event, entity.getName(), AuditLogEntry.AuditSecurityEvent.ROLE, toEventType(event.getChangeType()));
    }
}
