// Stand-in for the Atlassian Crowd client library: a group as Crowd's REST API returns it.
package com.atlassian.crowd.integration.rest.entity;

import com.atlassian.crowd.model.group.Group;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupEntity implements Group {
    private String name;
    private String description;
    private boolean active;
}
