/*
 * Implements the membership mapper with explicit field copies. The JDBC methods read three long
 * columns from the current row. The membership methods take the project key and name from the
 * context and the roles from the membership, passed through enrichProjectMembers, and in the other
 * direction copy only the roles back.
 */
package org.jalrenor.access.server.service.db.mappers;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jalrenor.access.server.db.entity.DbProjectGroup;
import org.jalrenor.access.server.db.entity.DbProjectUser;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.service.db.ProjectMembershipContext;
import org.jalrenor.access.server.service.projects.ProjectMembershipModel;
import org.springframework.stereotype.Component;

@Component
public class ProjectV2MembersMapperImpl extends ProjectV2MembersMapper {

    @Override
    public DbProjectUser toDbProjectUser(ResultSet resultSet) throws SQLException {
        if (resultSet == null) {
            return null;
        }

        DbProjectUser.DbProjectUserBuilder dbProjectUser = DbProjectUser.builder();

        // getLong returns 0 for SQL NULL, so a missing id in any of these three columns becomes 0
        // rather than raising an error.
        dbProjectUser.projectId(resultSet.getLong("project_id"));

        dbProjectUser.userId(resultSet.getLong("user_id"));

        dbProjectUser.roleId(resultSet.getLong("role_id"));

        return dbProjectUser.build();
    }

    @Override
    public DbProjectGroup toDbProjectGroup(ResultSet resultSet) throws SQLException {
        if (resultSet == null) {
            return null;
        }

        DbProjectGroup.DbProjectGroupBuilder dbProjectGroup = DbProjectGroup.builder();

        dbProjectGroup.projectId(resultSet.getLong("project_id"));

        dbProjectGroup.groupId(resultSet.getLong("group_id"));

        dbProjectGroup.roleId(resultSet.getLong("role_id"));

        return dbProjectGroup.build();
    }

    @Override
    public ProjectMembershipModel toProjectMembershipModel(ProjectMembershipContext context, ProjectMembership projectMembership) {
        // A null membership yields null even though the context alone could supply key and name;
        // the context itself must be non-null, since it is dereferenced below.
        if (projectMembership == null) {
            return null;
        }

        ProjectMembershipModel.ProjectMembershipModelBuilder projectMembershipModel = ProjectMembershipModel.builder();

        projectMembershipModel.projectKey(context.projectKey());

        projectMembershipModel.name(context.name());

        // Because of the default role, the model's roles are never null or empty.
        projectMembershipModel.roles(enrichProjectMembers(projectMembership));

        return projectMembershipModel.build();
    }

    @Override
    public ProjectMembership toProjectMembership(ProjectMembershipModel projectMembershipModel) {
        if (projectMembershipModel == null) {
            return null;
        }

        ProjectMembership.ProjectMembershipBuilder projectMembership = ProjectMembership.builder();

        List<String> list = projectMembershipModel.getRoles();
        if (list != null) {
            // The roles are copied into a new list, so later changes to the model's list do not
            // reach the membership; a null list leaves roles at the builder's default.
            projectMembership.roles(new ArrayList<>(list));
        }

        return projectMembership.build();
    }
}
