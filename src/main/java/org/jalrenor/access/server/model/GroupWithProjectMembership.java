package org.jalrenor.access.server.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nonnull;

import java.util.Collections;
import java.util.List;

import lombok.Value;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.service.projects.ProjectMembershipModel;
import org.jalrenor.access.server.service.security.SecurityEntity;

/**
 * representation of Group entity in database that has related project memberships
 * loaded (project name and role).
 */
@Value
@lombok.Builder(toBuilder = true, builderClassName = "Builder")
public class GroupWithProjectMembership implements Group, SecurityEntity {
    @JsonProperty("group")
    private final GroupImpl group;
    @JsonProperty("projectMemberships")
    private final List<ProjectMembershipModel> projectMemberships;

    @JsonCreator
    private GroupWithProjectMembership(
            @JsonProperty("group") GroupImpl group,
            @JsonProperty("projectMemberships") List<ProjectMembershipModel> projectMemberships
    ) {
        this.group = group;
        // A missing list becomes an empty list, so getProjectMemberships never returns null; a
        // non-null list is stored as given, not copied.
        this.projectMemberships = projectMemberships == null ? Collections.emptyList() : projectMemberships;
    }

    /**
     * Factory method to create {@link GroupWithProjectMembership} from the given {@link Group}.
     * Default null list if the project memberships do not exist will be an empty list.
     * (casting to {@code GroupImpl} if required).
     *
     * @param group per specification
     * @param projectMemberships per specification
     * @return a GroupWithProjectMembership instance combining group and project memberships.
     */
    @Nonnull
    public static GroupWithProjectMembership fromGroup(
            @Nonnull Group group,
            List<ProjectMembershipModel> projectMemberships) {
        // Rebuilding turns any Group into a GroupImpl copy and runs the name check again.
        GroupImpl groupImpl = GroupImpl.buildFrom(group).build();
        // The null list is defaulted here as well as in the constructor.
        return GroupWithProjectMembership.builder().group(groupImpl).projectMemberships(projectMemberships == null ?
                Collections.emptyList() : projectMemberships).build();
    }

    /**
     * convert to simple GroupImpl with no project memberships. returns the wrapped `group` object.
     *
     * @return wrapped simple `group` object.
     */
    @Nonnull
    @JsonIgnore
    public GroupImpl toGroup() {
        // Returns the wrapped instance itself, not a copy.
        return group;
    }

    @Override
    @Nonnull
    @JsonIgnore
    public String getName() {
        // Every delegating getter requires a non-null group; the constructor does not check it.
        return group.getName();
    }

    @Override
    @JsonIgnore
    public String getDescription() {
        return group.getDescription();
    }

    @Override
    @JsonIgnore
    public boolean isAutoJoin() {
        return group.isAutoJoin();
    }

    @Override
    @JsonIgnore
    public Realm getRealm() {
        return group.getRealm();
    }

    @Override
    @JsonIgnore
    public String getRealmAttributes() {
        return group.getRealmAttributes();
    }

    @Override
    @JsonIgnore
    public long getCreated() {
        return group.getCreated();
    }

    @Override
    @JsonIgnore
    public long getModified() {
        return group.getModified();
    }

    @Override
    @Nonnull
    @JsonIgnore
    public CustomData getCustomData() {
        return group.getCustomData();
    }

    @Override
    @JsonIgnore
    public String getExternalId() {
        return group.getExternalId();
    }

    @Override
    public String toString() {
        // Prints only the group name, the same as GroupImpl.toString.
        return group.toString();
    }

}
