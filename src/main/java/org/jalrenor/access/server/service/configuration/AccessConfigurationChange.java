/*
 * Spring application event that carries one SecurityChange describing an access configuration
 * change. The constructor builds that SecurityChange from the entity type, the change type, the
 * old and new entity data and the field diffs, and listeners read it through the Lombok-generated
 * getter.
 */
package org.jalrenor.access.server.service.configuration;

import java.util.List;

import lombok.Getter;

import org.jalrenor.access.server.service.security.SecurityChange;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.access.server.service.security.SecurityEntity;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.jalrenor.common.config.diff.DataDiff;
import org.springframework.context.ApplicationEvent;

public class AccessConfigurationChange extends ApplicationEvent {
    @Getter
    SecurityChange securityChange;

    public AccessConfigurationChange(SecurityEntityType entityType, SecurityChangeType changeType,
            SecurityEntity oldData, SecurityEntity data, List<DataDiff<?>> diffs) {
        // The event source is the class object rather than the publishing instance, so a listener
        // cannot use getSource to find out who published the event.
        super(AccessConfigurationChange.class);
        securityChange = new SecurityChange(entityType, changeType, oldData, data, diffs);
    }
}
