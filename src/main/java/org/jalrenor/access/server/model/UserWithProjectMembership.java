/*
 * Pairs a user with that user's project memberships and exposes the pair as a User and as a
 * SecurityEntity. Every User getter forwards to the wrapped UserImpl. Those getters are marked
 * @JsonIgnore, so JSON holds only two properties: a nested "user" object and a
 * "projectMemberships" array. Instances are built by Jackson through the private constructor, or
 * through fromUser or the Lombok builder. The first two paths turn a null memberships list into an
 * empty one.
 */
package org.jalrenor.access.server.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.service.projects.ProjectMembershipModel;
import org.jalrenor.access.server.service.security.SecurityEntity;

/**
 * Extension of {@link User} that adds list of users' memberships.
 */
@Builder(builderClassName = "Builder", toBuilder = true)
@Value
public class UserWithProjectMembership implements User, SecurityEntity {
    @JsonProperty("user")
    UserImpl user;

    @JsonProperty("projectMemberships")
    List<ProjectMembershipModel> projectMemberships;

    /**
     * Jackson uses this constructor when reading JSON. A document that lacks "projectMemberships"
     * still yields an empty list, not null.
     */
    @JsonCreator
    private UserWithProjectMembership(
            @JsonProperty("user") UserImpl user,
            @JsonProperty("projectMemberships") List<ProjectMembershipModel> projectMemberships) {
        // A null user is accepted here, but every delegating getter below would then throw
        // NullPointerException.
        this.user = user;
        this.projectMemberships = projectMemberships == null ? Collections.emptyList() : projectMemberships;
    }

    /**
     * Constructs an instance of {@link UserWithProjectMembership} from given {@code user} {@code projectMemberships}.
     *
     * @param user              The {@link User} to convert.
     * @param projectMemberships The associated project memberships
     * @return A newly constructed {@link UserWithProjectMembership} instance.
     * @apiNote The returned {@link UserImpl} instance will be a new object different from {@code user}.
     */
    @Nonnull
    public static UserWithProjectMembership fromUser(@Nonnull User user, List<ProjectMembershipModel> projectMemberships) {
        // Converting to UserImpl gives the field its concrete type, whatever User implementation
        // the caller passed.
        UserImpl userImpl = UserImpl.buildFrom(user).build();
        return UserWithProjectMembership.builder()
                .user(userImpl)
                .projectMemberships(projectMemberships == null ? Collections.emptyList() : projectMemberships)
                .build();
    }

    /**
     * Extracts the {@link User} from the {@link UserWithProjectMembership}.
     *
     * @return The wrapped {@link UserImpl} instance.
     */
    @Nonnull
    @JsonIgnore
    public UserImpl toUser() {
        // Returns the stored instance itself. The membership list is not carried along.
        return user;
    }

    //***********************************************************************************
    // User Methods
    //***********************************************************************************

    @Nonnull
    @Override
    @JsonIgnore
    public String getUsername() {
        // Each getter from here down reads straight from the wrapped user, so the values always
        // match toUser(). @JsonIgnore keeps these values from being written a second time at the
        // top level next to "user".
        return user.getUsername();
    }

    @Override
    @JsonIgnore
    public String getFirstName() {
        return user.getFirstName();
    }

    @Override
    @JsonIgnore
    public String getLastName() {
        return user.getLastName();
    }

    @Override
    @JsonIgnore
    public String getEmail() {
        return user.getEmail();
    }

    @Override
    @JsonIgnore
    public Realm getRealm() {
        return user.getRealm();
    }

    @Nonnull
    @Override
    @JsonIgnore
    public UserStatus getStatus() {
        return user.getStatus();
    }

    @Override
    @JsonIgnore
    public long getLastLoginTime() {
        return user.getLastLoginTime();
    }

    @Override
    @JsonIgnore
    public String getLastLoginIp() {
        return user.getLastLoginIp();
    }

    @Override
    @JsonIgnore
    public String getPassword() {
        return user.getPassword();
    }

    @Nonnull
    @Override
    @JsonIgnore
    public Collection<String> getAllowedIps() {
        // The wrapped user's collection is returned as is. Nothing here wraps it or guards it
        // against changes.
        return user.getAllowedIps();
    }

    @Override
    @JsonIgnore
    public long getCreated() {
        return user.getCreated();
    }

    @Override
    @JsonIgnore
    public long getModified() {
        return user.getModified();
    }

    @Override
    @JsonIgnore
    public long getFailedLoginAttempts() {
        return user.getFailedLoginAttempts();
    }

    @Override
    @JsonIgnore
    public long getStatusLastModified() {
        return user.getStatusLastModified();
    }

    @Override
    @JsonIgnore
    public long getPasswordLastModified() {
        return user.getPasswordLastModified();
    }

    @Nonnull
    @Override
    @JsonIgnore
    public CustomData getCustomData() {
        return user.getCustomData();
    }

    @Nonnull
    @Override
    @JsonIgnore
    public Set<? extends UserGroup> getGroups() {
        return user.getGroups();
    }

    @Override
    public String toString() {
        // This overrides the toString that @Value would generate, so the text shows only the user
        // and never the memberships.
        return user.toString();
    }
}
