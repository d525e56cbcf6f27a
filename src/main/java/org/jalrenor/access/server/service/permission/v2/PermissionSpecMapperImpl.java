/*
 * Copies a v2 permission spec's name, description, realm and resources into a new permission made
 * through its builder, skipping null values.
 */
package org.jalrenor.access.server.service.permission.v2;

import org.jalrenor.access.server.model.v2.permission.Permission;
import org.springframework.stereotype.Component;

@Component
public class PermissionSpecMapperImpl implements PermissionSpecMapper {
    @Override
    public Permission fromPermissionSpec(PermissionSpec permissionSpec) {
        // A null spec maps to null, not to an empty permission.
        if (permissionSpec == null) {
            return null;
        }

        Permission.PermissionBuilder permission = Permission.builder();

        // Null fields are never passed to the builder, so for those fields the permission keeps
        // whatever the builder holds when they are unset.
        if (permissionSpec.getName() != null) {
            permission.name(permissionSpec.getName());
        }
        if (permissionSpec.getDescription() != null) {
            permission.description(permissionSpec.getDescription());
        }
        if (permissionSpec.getRealm() != null) {
            permission.realm(permissionSpec.getRealm());
        }
        if (permissionSpec.getResources() != null) {
            permission.resources(permissionSpec.getResources());
        }

        return permission.build();
    }
}
