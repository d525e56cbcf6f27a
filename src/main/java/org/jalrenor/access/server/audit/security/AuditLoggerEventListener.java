/*
 * Routes Spring events about security changes to providers that write the audit entries, one
 * provider per entity type. At construction, every SecurityEventLogProvider bean is indexed by its
 * getType value. SecurityChanges events that are not internal-only, and
 * ProjectSecurityConfigChanges events, are split into single changes and sent to the matching
 * provider. Both handlers return early when auditing is disabled in the internal configuration. A
 * failure on one change is logged and does not stop the remaining changes.
 */
package org.jalrenor.access.server.audit.security;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jalrenor.access.server.audit.security.providers.SecurityEventLogProvider;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.projects.ProjectEntityType;
import org.jalrenor.access.server.service.projects.ProjectSecurityConfigChange;
import org.jalrenor.access.server.service.projects.ProjectSecurityConfigChanges;
import org.jalrenor.access.server.service.security.SecurityChanges;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class AuditLoggerEventListener {
    private static final Logger log = LoggerFactory.getLogger(AuditLoggerEventListener.class);

    private final Map<SecurityEntityType, SecurityEventLogProvider> providers;
    private final AccessInternalConfigurationService configurationService;

    @Autowired
    public AuditLoggerEventListener(List<SecurityEventLogProvider> securityProviders,
                                    AccessInternalConfigurationService configurationService) {
        // Collectors.toMap throws IllegalStateException if two providers report the same type, so
        // startup fails. Each type may have at most one provider.
        this.providers = securityProviders.stream().collect(Collectors.toMap(SecurityEventLogProvider::getType, Function.identity()));
        this.configurationService = configurationService;
    }

    /**
     * The SpEL condition filters out internal-only events before this method is called.
     */
    @EventListener(value = SecurityChanges.class, condition = "#securityChanges.internalOnly == false ")
    public void handleEvent(SecurityChanges securityChanges) {
        log.debug("Received security change event {}", securityChanges);
        // The audit flag is read before the null check, so the configuration is consulted even for
        // a null event.
        if (!configurationService.getConfiguration().getSecurity().getAudit().getEnabled() ||
                securityChanges == null) {
            return;
        }

        securityChanges.getSecurityChangesList().forEach(securityChange -> {
            SecurityEntityType entityType = securityChange.getEntityType();
            try {
                // A type with no provider gives null here. The resulting NullPointerException is
                // caught below, so that change is logged as an error and the loop continues.
                SecurityEventLogProvider provider = providers.get(entityType);
                provider.logEvent(securityChange);
                log.debug("Successfully added security change to audit log {}", securityChange);
            } catch (Exception e) {
                log.error("Could not log security event for {}", entityType);
                log.debug("Failed to log security event.", e);
            }
        });
    }

    private void HandleProjectConfigChange(ProjectSecurityConfigChange securityChange)
    {
        // Only GROUP and USER project changes are audited. All other entity types are ignored
        // without a log line.
        if (securityChange.getEntityType() != ProjectEntityType.GROUP && securityChange.getEntityType() != ProjectEntityType.USER)
            return;

        // GROUP maps to groups and USER maps to users, which selects the provider registered for
        // that security type.
        SecurityEntityType entityType = securityChange.getEntityType() == ProjectEntityType.GROUP ? SecurityEntityType.groups : SecurityEntityType.users;

        try {
            SecurityEventLogProvider provider = providers.get(entityType);
            // The provider receives the project change itself, not a converted security change.
            provider.logEvent(securityChange);
        } catch (Exception e) {
            log.error("Could not log security event for {}", entityType);
            log.debug("Failed to log security event.", e);
        }
    }
    
    /**
     * This handler has no internal-only filter, and it expects the event object to be non-null.
     */
    @EventListener(ProjectSecurityConfigChanges.class)
    public void HandleProjectConfigChanges(ProjectSecurityConfigChanges securityChanges) {

        if (!configurationService.getConfiguration().getSecurity().getAudit().getEnabled() ||
                CollectionUtils.isEmpty(securityChanges.getChanges())) {

            // The same debug message is written when auditing is disabled, not only when the list
            // is empty.
            log.debug("Empty project changes; skipping...");
            return;
        }

        securityChanges.getChanges().forEach(change -> {
            HandleProjectConfigChange(change);
        });
    }
}
