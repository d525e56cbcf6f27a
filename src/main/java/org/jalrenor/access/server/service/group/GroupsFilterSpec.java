package org.jalrenor.access.server.service.group;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * Criteria of a group listing: a name pattern ("*" for all), group ids, auto-join, external
 * (not internal realm) and admin groups only. Unset criteria match all.
 */
@Value
@Builder(toBuilder = true)
public class GroupsFilterSpec {
    String name;
    List<Long> ids;
    Boolean autoJoin;
    Boolean external;
    boolean onlyAdmin;
}
