package org.jalrenor.access.server.service.security;

import java.util.List;

import lombok.Value;

import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.config.diff.DataDiff;

/**
 * One change of a security entity: its old and new state and the field diffs between them,
 * stamped with the time it was made.
 */
@Value
public class SecurityChange {
    SecurityEntityType entityType;
    SecurityChangeType changeType;
    SecurityEntity oldData;
    SecurityEntity data;
    List<DataDiff<?>> diffs;
    long changeTimestamp;

    public SecurityChange(SecurityEntityType entityType, SecurityChangeType changeType, SecurityEntity oldData,
                          SecurityEntity data, List<DataDiff<?>> diffs) {
        this.entityType = entityType;
        this.changeType = changeType;
        this.oldData = oldData;
        this.data = data;
        this.diffs = diffs;
        this.changeTimestamp = ClockUtils.epochMillis();
    }
}
