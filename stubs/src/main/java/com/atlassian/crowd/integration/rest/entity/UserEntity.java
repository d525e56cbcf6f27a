// Stand-in for the Atlassian Crowd client library: a user as Crowd's REST API returns it.
package com.atlassian.crowd.integration.rest.entity;

import com.atlassian.crowd.model.user.User;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserEntity implements User {
    private String name;
    @JsonProperty("email")
    private String emailAddress;
}
