package org.jalrenor.access.server.audit.security.providers;

import org.jalrenor.access.server.service.projects.ProjectSecurityConfigChange;
import org.jalrenor.access.server.service.security.SecurityChange;
import org.jalrenor.access.server.service.security.SecurityEntityType;

/**
 * Interface to trigger the proper event logger by its type.
 */
public interface SecurityEventLogProvider {
    SecurityEntityType getType();

    void logEvent(SecurityChange securityChange);

    /**
     * A change applied from a federated server; audited as a local change is.
     */
    default void logFederatedChange(SecurityChange securityChange) {
        logEvent(securityChange);
    }

    /**
     * Providers that do not override this ignore project membership changes.
     */
    default void logEvent(ProjectSecurityConfigChange securityChange) {
    }
}
