package org.jalrenor.access.server.service.user;

import java.util.Map;

import lombok.Value;

import org.jalrenor.access.model.UserStatus;

/**
 * Users with a status, with custom data values (matched exactly or by key prefix), and, when
 * daysToExpire is set, whose password expires within that many days. Null criteria match all.
 */
@Value
public class FindUsersFilter {
    UserStatus status;
    Map<String, String> customData;
    boolean exactKeyMatch;
    Integer daysToExpire;
}
