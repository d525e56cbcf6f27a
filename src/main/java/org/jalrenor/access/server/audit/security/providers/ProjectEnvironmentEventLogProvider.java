/*
 * Turns security changes on environments into audit entries named after the environment, using
 * toEventType to map the change type, unlike the membership and resource providers, which always
 * log an update.
 */
package org.jalrenor.access.server.audit.security.providers;

import org.jalrenor.access.server.audit.security.AuditLogEntry;
import org.jalrenor.access.server.audit.security.AuditLogger;
import org.jalrenor.access.server.service.environments.EnvironmentModel;
import org.jalrenor.access.server.service.security.SecurityChange;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.springframework.stereotype.Component;

/**
 * Audits environment changes, under the environment name.
 */
@Component
public class ProjectEnvironmentEventLogProvider extends SecurityEventBaseLogProvider<EnvironmentModel> implements SecurityEventLogProvider {

    public ProjectEnvironmentEventLogProvider(AuditLogger auditLogger) {
        // Both class arguments to the base class are EnvironmentModel.
        super(EnvironmentModel.class, EnvironmentModel.class, auditLogger);
    }

    @Override
    public SecurityEntityType getType() {
        // This value identifies the entity type whose changes this provider handles.
        return SecurityEntityType.environments;
    }

    @Override
    public void logEvent(SecurityChange event) {
        // The model returned by validateEventTypeAndGetData supplies the name recorded as the
        // audited entity.
        EnvironmentModel entity = validateEventTypeAndGetData(event);
        writeToLog(event, entity.getName(), AuditLogEntry.AuditSecurityEvent.ENVIRONMENT, toEventType(event.getChangeType()));
    }
}
