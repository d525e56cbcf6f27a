package org.jalrenor.access.server.model.authentication;

import lombok.Builder;
import lombok.Value;

/**
 * The default attributes of a group populator strategy.
 */
@Value
@Builder
public class LdapGroupMappingStrategy {
    String groupKeyMember;
    String filter;
    String groupNameAttribute;
    String description;
}
