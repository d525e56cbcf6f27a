/*
 * Null-tolerant static tests for bootstrap entities. These are the project keyed "default", roles
 * of PREDEFINED or ADMIN type, and environments in the "default" project whose name matches a
 * predefined environment name.
 */
package org.jalrenor.access.server.service.communication.federation;

import org.jalrenor.access.server.model.RoleModel;
import org.jalrenor.access.server.model.project.RoleType;
import org.jalrenor.access.server.service.environments.EnvironmentModel;
import org.jalrenor.access.server.service.environments.EnvironmentUtils;
import org.jalrenor.access.server.service.projects.ProjectModel;

public final class BootstrapEntityPredicate {

    private BootstrapEntityPredicate() {
    }

    public static boolean isBootstrapProject(ProjectModel projectModel) {
        return projectModel != null && "default".equals(projectModel.projectKey());
    }

    public static boolean isBootstrapRole(RoleModel roleModel) {
        return roleModel != null && roleModel.getType() != null &&
                (roleModel.getType() == RoleType.PREDEFINED || roleModel.getType() == RoleType.ADMIN);
    }

    public static boolean isBootstrapEnvironment(EnvironmentModel envModel) {
        if (envModel == null || !"default".equals(envModel.getProjectKey())) {
            return false;
        }
        // The name match ignores case, so a name that differs from a predefined one only in letter
        // case still matches. A null name never matches, because equalsIgnoreCase returns false
        // for null.
        return EnvironmentUtils.PRE_DEFINED_ENV_NAMES.stream()
                .anyMatch(predef -> predef.getName().equalsIgnoreCase(envModel.getName()));
    }
}
