/*
 * Holds the criteria for selecting users: a status, custom-data entries with a flag for exact key
 * matching, and a pair of millisecond values. Lombok's @Value makes the fields private and final
 * and adds getters, equals and hashCode, and @AllArgsConstructor adds a four-argument constructor.
 */
package org.jalrenor.access.server.db.service;

import java.util.Map;

import javax.annotation.concurrent.Immutable;

import lombok.AllArgsConstructor;
import lombok.Value;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.service.user.UserFilterSpec;

@Immutable
@AllArgsConstructor
@Value
public class UserFilter {

    private UserStatus status;
    private Map<String, String> customData;
    private boolean exactKeyMatch;
    private Pair<Long, Long> notifyAndConfigExpiredMillis;

    /**
     * This constructor takes three fields from the spec and the millisecond pair separately.
     */
    public UserFilter(UserFilterSpec spec, Pair<Long, Long> notifyAndConfigExpiredMillis) {
        this.status = spec.getStatus();
        this.customData = spec.getCustomData();
        this.exactKeyMatch = spec.isExactKeyMatch();
        this.notifyAndConfigExpiredMillis = notifyAndConfigExpiredMillis;
    }

}
