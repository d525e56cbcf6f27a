package org.jalrenor.access.server.service.db;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.jalrenor.access.server.db.entity.DbPermissionNameMapper;
import org.jalrenor.access.server.model.v2.permission.PermissionNameMapper;
import org.jalrenor.access.server.service.backup.Backupable;

/**
 * Stores V1-to-V2 permission name mappings and takes part in backup as a list of
 * PermissionNameMapper.
 */
public interface PermissionsLegacinatorStorage extends Backupable<List<PermissionNameMapper>> {

    /**
     * Creates permission name mappings between V1 and V2 names.
     *
     * @param mappers to insert.
     * @return true if created successfully, false otherwise.
     */
    boolean create(@Nonnull List<PermissionNameMapper> mappers);

    /**
     * Finds permission names mapping between given permission names and list of resource types.
     *
     * @param v2Name        V2 permission name to filter.
     * @param resourceTypes list of resource types to filter. Can be empty.
     * @return set of PermissionNameMapper.
     */
    @Nonnull
    Set<PermissionNameMapper> findByNameAndResourceTypesV2(@Nonnull String v2Name, @Nonnull List<String> resourceTypes);

    /**
     * @return List of PermissionNameMapper.
     */
    @Nonnull
    List<PermissionNameMapper> getAll();

    /**
     * Initialize mappers as map structure, v2 name and resource type as keys.
     *
     * @param dbMappers Db Mappers.
     * @return DB permission name mappers ready for use. Map<v2Name, Map<ResourceType, DbPermissionNameMapper>>
     */
    Map<String, Map<String, DbPermissionNameMapper>> initDbMappersByV2NameAndResourceType(List<DbPermissionNameMapper> dbMappers);

    /**
     * Initialize mappers as a map structure, v2 name and resource type as keys.
     *
     * @param mappers Mappers.
     * @return DB permission name mappers ready for use. Map<v2Name, Map<ResourceType, DbPermissionNameMapper>>
     */
    Map<String, Map<String, DbPermissionNameMapper>> initMappersByV2NameAndResourceType(List<PermissionNameMapper> mappers);

    /**
     * Looks up mappings by V2 names.
     */
    List<PermissionNameMapper> findByNamesV2(@Nonnull Collection<String> namesV2);

    /**
     * The V1 lookup keys on identifiers, the same key used by
     * deletePermissionMapperByIdentifiersV1.
     */
    List<PermissionNameMapper> findByNameIdentifiersV1(@Nonnull Collection<String> identifiers);

    /**
     * Returns a flag, not a count of removed mappings.
     */
    boolean deletePermissionMapperByIdentifiersV1(@Nonnull List<String> v1Identifiers);

    /**
     * Removes every mapping and returns nothing to report how many were removed.
     */
    void deleteAll();
}
