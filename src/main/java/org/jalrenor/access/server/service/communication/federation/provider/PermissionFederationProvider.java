/*
 * Supplies legacy permissions for federation, paging them by permission name, and adds permission
 * changes whenever a user or group is added so that its permissions travel with it. For a user,
 * permissions are looked up by the username and the names of its groups; for a group, by the group
 * name alone.
 */
package org.jalrenor.access.server.service.communication.federation.provider;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.GroupImpl;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.model.PermissionImpl;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationChangeType;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.permission.LegacyPermissionsService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PermissionFederationProvider extends FederationEntityProviderBase<Permission> {
    private final LegacyPermissionsService legacyPermissionsService;

    @Autowired
    public PermissionFederationProvider(LegacyPermissionsService permissionsService) {
        super(PermissionImpl.class);
        this.legacyPermissionsService = permissionsService;
    }

    @Override
    public FederationEntityType getType() {
        return FederationEntityType.permissions;
    }

    @Override
    protected List<Permission> getBatch(Permission cursor, Long limit) {
        String marker = cursor == null ? "" : cursor.getName();
        // Math.toIntExact throws ArithmeticException when the limit exceeds int range, and
        // unboxing a null limit throws NullPointerException.
        return legacyPermissionsService.findPermissionsByPattern(null, false, marker, Math.toIntExact(limit));
    }

    /**
     * For an added entity (other than a token), returns add changes for the legacy permissions
     * found for the added user and its groups, or for the added group.
     *
     * @param sourceFederationChange the source change
     * @return the additional permission changes, or an empty list
     */
    @Override
    public List<FederationChange> collectAdditionalChanges(FederationChange sourceFederationChange) {
        // Only add changes bring extra permissions; update, delete and syncBaseline return an
        // empty list.
        if (!FederationChangeType.add.equals(sourceFederationChange.getChangeType())) {
            return Collections.emptyList();
        }
        List<String> groupNames = Collections.emptyList();
        String username = "";
        // Entity types are compared by config name, and the instanceof checks also guard the casts
        // below: data of another class keeps the defaults set above.
        if (FederationEntityType.users.getConfigName().equals(sourceFederationChange.getEntityType().getConfigName())
                && sourceFederationChange.getData() instanceof UserImpl) {
            username = ((User) sourceFederationChange.getData()).getUsername();
            groupNames = ((User) sourceFederationChange.getData()).getGroups().stream()
                    .map(UserGroup::getName)
                    .toList();
        } else if (FederationEntityType.groups.getConfigName().equals(sourceFederationChange.getEntityType().getConfigName())
                && sourceFederationChange.getData() instanceof GroupImpl) {
            groupNames = List.of(((Group) sourceFederationChange.getData()).getName());
        }
        // Tokens get no extras, and returning here skips the permission lookup for them.
        if (FederationEntityType.tokens.getConfigName().equals(sourceFederationChange.getEntityType().getConfigName())) {
            return Collections.emptyList();
        }
        // The username is always passed as a one-element list, even for group changes where it
        // keeps its default value.
        Collection<Permission> permissions = legacyPermissionsService.findLegacyPermissionsByUserNamesOrGroupNamesAnonymous(
                List.of(username),
                groupNames,
                false
        );
        // Each permission found becomes its own add change of type permissions, e.g. a lookup that
        // returns three permissions for a user in two groups yields three changes.
        return permissions.stream().map(
                permission ->
                        new FederationChange(FederationEntityType.permissions, FederationChangeType.add, permission)
        ).toList();
    }
}
