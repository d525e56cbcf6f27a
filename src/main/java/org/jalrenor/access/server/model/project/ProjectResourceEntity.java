package org.jalrenor.access.server.model.project;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Singular;

import org.jalrenor.common.config.diff.GenerateDiffFunction;

/**
 * A resource of a project with the environments it belongs to and whom it is shared with.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@GenerateDiffFunction
public class ProjectResourceEntity {
    private String resourceName;
    @Singular
    private Set<String> environments;
    @Singular("sharedWithProject")
    private Set<String> sharedWithProjects;
    private boolean sharedWithAllProjects;
    private boolean sharedReadOnly;
    /**
     * Requested share permissions; null when the request does not say.
     */
    private SharePermissions sharePermissions;
    /**
     * Set on a copy of another project's resource that is shared with the project being read.
     */
    private boolean shareTarget;
}
