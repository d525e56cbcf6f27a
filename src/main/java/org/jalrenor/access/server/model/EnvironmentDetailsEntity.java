package org.jalrenor.access.server.model;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

import org.jalrenor.access.server.model.project.EnvironmentEntity;

/**
 * An environment with what uses it: roles, repositories, lifecycles (by project key) and the using
 * projects (key to name).
 */
@Value
@Builder(toBuilder = true)
public class EnvironmentDetailsEntity {
    EnvironmentEntity environment;
    @Singular
    List<String> roles;
    @Singular
    List<String> repos;
    @Singular("usedInProject")
    Map<String, String> usedInProjects;
    List<String> usedInLifecycles;
}
