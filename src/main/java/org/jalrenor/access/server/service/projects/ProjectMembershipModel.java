/*
 * Holds one member's membership in a project as a builder-made value object carrying the member
 * name, project key, role names and two timestamps.
 */
package org.jalrenor.access.server.service.projects;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.List;

import lombok.Builder;
import lombok.Singular;
import lombok.ToString;
import lombok.Value;

import org.jalrenor.access.server.model.Auditable;
import org.jalrenor.access.server.service.security.SecurityEntity;

@Value
@ToString
@Builder(toBuilder = true)
public class ProjectMembershipModel implements SecurityEntity {
    @Auditable(includeData = true)
    String name;
    @Auditable(includeData = true, sensitive = false)
    String projectKey;
    /**
     * A lone JSON string is read as a one-element roles list, and the builder gains a method that
     * adds one role at a time.
     */
    @Singular
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    @Auditable(includeData = true)
    List<String> roles;
    Long created;
    Long modified;
}
