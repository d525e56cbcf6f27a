/*
 * Records audit log entries for lifecycle security changes, using the lifecycle's project key as
 * the entity name. logEvent and logFederatedChange both get the LifecycleModel through
 * validateEventTypeAndGetData and pass it to writeToLog with the LIFECYCLE event. They differ only
 * in the final flag, which is false for direct events and true for federated changes.
 */
package org.jalrenor.access.server.audit.security.providers;

import java.util.function.Supplier;

import org.jalrenor.access.server.audit.security.AuditLogEntry;
import org.jalrenor.access.server.audit.security.AuditLogger;
import org.jalrenor.access.server.service.lifecycles.LifecycleModel;
import org.jalrenor.access.server.service.security.SecurityChange;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.springframework.stereotype.Component;

@Component
public class ProjectLifecycleEventLogProvider
    extends SecurityEventBaseLogProvider<LifecycleModel> implements SecurityEventLogProvider {

    /**
     * Built once and shared by every getEmptyEntity call, so callers get the same instance each
     * time.
     */
    private static final LifecycleModel EMPTY_LIFECYCLE = LifecycleModel.builder().build();

    public ProjectLifecycleEventLogProvider(AuditLogger auditLogger) {
        super(LifecycleModel.class, LifecycleModel.class, auditLogger);
    }

    @Override
    public SecurityEntityType getType() {
        return SecurityEntityType.lifecycles;
    }

    @Override
    public void logEvent(SecurityChange event) {
        LifecycleModel lifecycle = validateEventTypeAndGetData(event);
        writeToLog(
            event,
            getNameForProject(lifecycle.getProjectKey()),
            AuditLogEntry.AuditSecurityEvent.LIFECYCLE,
            false
        );
    }

    @Override
    public void logFederatedChange(SecurityChange change) {
        LifecycleModel lifecycle = validateEventTypeAndGetData(change);
        writeToLog(
            change,
            getNameForProject(lifecycle.getProjectKey()),
            AuditLogEntry.AuditSecurityEvent.LIFECYCLE,
            true
        );
    }

    private Supplier<String> getNameForProject(String projectKey) {
        // The key is captured when the supplier is created and returned unchanged, so key "proj1"
        // yields the name "proj1".
        return ()-> projectKey;
    }

    @Override
    public LifecycleModel getEmptyEntity() {
        return EMPTY_LIFECYCLE;
    }
}
