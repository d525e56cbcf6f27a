package org.jalrenor.access.server.service.security;

import java.util.List;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

import org.jalrenor.common.config.diff.DataDiff;

/**
 * The application event carrying security changes. Changes marked internalOnly are for this node's
 * own caches and are not audited, federated or synchronized.
 */
@Value
@Builder
public class SecurityChanges {
    @Singular("change")
    List<SecurityChange> securityChangesList;
    boolean internalOnly;

    public SecurityChanges(List<SecurityChange> securityChangesList, boolean internalOnly) {
        this.securityChangesList = securityChangesList;
        this.internalOnly = internalOnly;
    }

    public SecurityChanges(List<SecurityChange> securityChangesList) {
        this(securityChangesList, false);
    }

    public SecurityChanges(SecurityEntityType entityType, SecurityChangeType changeType, SecurityEntity oldData,
                           SecurityEntity data, List<DataDiff<?>> diffs) {
        this(List.of(new SecurityChange(entityType, changeType, oldData, data, diffs)));
    }
}
