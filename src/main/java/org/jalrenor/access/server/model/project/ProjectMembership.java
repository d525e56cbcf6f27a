package org.jalrenor.access.server.model.project;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Singular;

import org.jalrenor.common.config.diff.GenerateDiffFunction;

/**
 * The roles a user or group holds in a project.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@GenerateDiffFunction
public class ProjectMembership {
    @Singular
    private List<String> roles;
}
