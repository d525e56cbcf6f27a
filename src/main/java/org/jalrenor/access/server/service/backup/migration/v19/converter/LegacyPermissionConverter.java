/*
 * Declares a two-way conversion between a collection of legacy permission models and a single v2
 * Permission.
 */
package org.jalrenor.access.server.service.backup.migration.v19.converter;

import java.util.Collection;

import org.jalrenor.access.server.model.v2.permission.Permission;

public interface LegacyPermissionConverter {
    Permission fromLegacy(Collection<org.jalrenor.access.server.model.Permission> legacyPermissions);

    Collection<org.jalrenor.access.server.model.Permission> toLegacy(Permission permission);
}
