/*
 * Stores mappings from a V1 permission identifier to a V2 permission name plus V2 resource type.
 * Every read and write goes through the mapper DAO, and SQL failures are rethrown as
 * AccessStorageException. Rows are converted to and from the model type by copying the same three
 * fields each way. Backup export reads all rows. Full import wipes the table and inserts the given
 * list. Append import indexes the existing rows by V1 identifier and by V2 name and resource type,
 * then decides for each imported entry whether to insert it, skip it or replace a matching row.
 */
package org.jalrenor.access.server.service.db;

import com.fasterxml.jackson.core.type.TypeReference;

import io.vavr.API;
import io.vavr.Predicates;
import io.vavr.control.Try;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.db.dao.AccessPermissionsMapperDao;
import org.jalrenor.access.server.db.entity.DbPermissionNameMapper;
import org.jalrenor.access.server.db.util.SQLRuntimeException;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.model.v2.permission.PermissionNameMapper;
import org.jalrenor.access.server.service.backup.BackupOrder;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * A util to export and import {@link PermissionNameMapper}.
 */
@Service
@BackupOrder(importAfter = PermissionStorageServiceImpl.class)
@Slf4j
public class PermissionsLegacinatorStorageImpl implements PermissionsLegacinatorStorage {

    private final AccessPermissionsMapperDao mapperDao;

    public PermissionsLegacinatorStorageImpl(AccessPermissionsMapperDao mapperDao) {
        this.mapperDao = mapperDao;
    }

    @Override
    public String backupKey() {
        return "permission_names_mapper";
    }

    @Override
    public List<PermissionNameMapper> exportContent() {
        // Try captures any DAO failure, and mapFailure rewraps only an SQLException into
        // AccessStorageException, so any other failure keeps its type. get() returns the converted
        // list or rethrows whichever failure is held.
        return Try.of(mapperDao::findAll)
                .mapTry(dbMappers -> dbMappers.stream()
                        .map(PermissionsLegacinatorStorageImpl::dbPermsMapperToEntity).toList())
                .mapFailure(
                        API.Case(API.$(Predicates.instanceOf(SQLException.class)),
                                e -> new AccessStorageException("Could not export permissions mapper configurations", e))
                )
                .get();
    }

    @Override
    public void importContent(List<PermissionNameMapper> mapperEntities, boolean saas) {
        try {
            // The delete runs before the empty check, so a null or empty list still clears every
            // existing row and leaves the table empty.
            mapperDao.deleteAll();
            if (CollectionUtils.isEmpty(mapperEntities)) {
                return;
            }
            log.info("Importing {} permissions mapper", mapperEntities.size());
            mapperDao.createPermissionMapper(mapperConfigToDbMapper(mapperEntities));
            log.info("Imported {} permissions mapper successfully", mapperEntities.size());
        } catch (Exception ex) {
            // Any failure, including a runtime one from the DAO or the conversion, is rethrown as
            // AccessStorageException carrying only the original message, not the exception as its
            // cause.
            throw new AccessStorageException(ex.getMessage());
        }
    }

    @Override
    public void importAppendContent(List<PermissionNameMapper> mapperEntities, boolean saas) {
        // The list must be non-null, because its size is read here, before the try block.
        log.info("Importing append {} permissions mapper", mapperEntities.size());
        try {
            // Both lookup maps are built once from this snapshot of the table, and imported
            // entries are never added to them. Each imported entry is therefore matched only
            // against rows read here, never against other entries of the same import.
            List<DbPermissionNameMapper> allMappers = mapperDao.findAll();
            //For ease of search we create two maps from the db
            //1.map all V2 names and V2 types
            Map<String, Map<String, DbPermissionNameMapper>> allMappersV2NameAndResourceType = initDbMappersByV2NameAndResourceType(allMappers);
            //2.map all V1 permission entities names
            Map<String, DbPermissionNameMapper> allMappersNameIdentifierV1 = initMappersNameIdentifierV1(allMappers);
            List<DbPermissionNameMapper> importedContent = Arrays.stream(mapperConfigToDbMapper(mapperEntities)).toList();
            //Create a list that has all the entities we need to create
            List<DbPermissionNameMapper> toCreate = new ArrayList<>();
            //Holds (by their V1Name) all permission entities (existing in the db) that needs to be delete
            // (due conflict with new imported permission)
            List<String> toDelete = new ArrayList<>();
            for (DbPermissionNameMapper dbEntity : importedContent) {
                // Lookup is by V1 identifier first, then by V2 name plus resource type. Example: a
                // row {v1 "a1", v2 "read", type "repo"} and an imported {v1 "b2", v2 "read", type
                // "repo"} have no V1 match, so the V2 lookup returns the row. The two differ under
                // equals, so "a1" goes to toDelete and the imported entry goes to toCreate.
                DbPermissionNameMapper existEntity = findInExistingMappers(allMappersNameIdentifierV1, allMappersV2NameAndResourceType, dbEntity);
                //If new, add to creation list
                if (existEntity == null) {
                    log.debug("Permission mapper v1Name {} was found to be new, it will be imported.", dbEntity.getNameIdentifierV1());
                    toCreate.add(dbEntity);
                } else if (existEntity.equals(dbEntity)) {
                    //If duplicate, don't add to creation list nor deletion list
                    log.debug("Permission mapper v1Name {} was found as duplicate of existing permission and will not be imported.",
                            dbEntity.getNameIdentifierV1());
                } else {
                    //If conflict, we need to delete the entity and create a new one.
                    log.debug("Permission mapper {} found to have conflicts with existing permission mapper and will override the existing one",
                            dbEntity.getNameIdentifierV1());
                    // The existing row's V1 identifier is deleted, not the imported one; the two
                    // differ when the match came from the V2 lookup.
                    toDelete.add(existEntity.getNameIdentifierV1());
                    toCreate.add(dbEntity);
                }
            }
            // Deletes run before inserts so a replaced row is gone before its replacement is
            // written. Each call is skipped when its list is empty.
            if (!toDelete.isEmpty()) {
                mapperDao.deletePermissionMapperByIdentifierV1(toDelete);
            }
            if (!toCreate.isEmpty()) {
                mapperDao.createPermissionMapper(toCreate.toArray(new DbPermissionNameMapper[0]));
            }
        } catch (SQLException ex) {
            // Only SQLException is converted here; runtime exceptions, such as the one from toMap
            // on duplicate V1 identifiers, propagate unchanged.
            throw new AccessStorageException(ex.getMessage());
        }
    }

    @Override
    public TypeReference<List<PermissionNameMapper>> type() {
        // The empty anonymous subclass keeps List<PermissionNameMapper> as its generic supertype,
        // which Jackson reads at runtime to deserialize the backup despite type erasure.
        return new TypeReference<>() {
        };
    }

    @Override
    public boolean create(@Nonnull List<PermissionNameMapper> permissionNameMappers) {
        try {
            // An empty list returns false without touching the database.
            if (permissionNameMappers.isEmpty()) {
                return false;
            }
            DbPermissionNameMapper[] dbPermMapper = permissionNameMappers.stream()
                    .map(PermissionsLegacinatorStorageImpl::permsMapperToDbPermsMapper)
                    .toArray(DbPermissionNameMapper[]::new);
            // Returns true only when the number the DAO returns equals the number of mappers
            // passed in; any other count yields false rather than an exception.
            return mapperDao.createPermissionMapper(dbPermMapper) == permissionNameMappers.size();
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not create permission mappers, " + e);
        }
    }

    @Override
    @Nonnull
    public Set<PermissionNameMapper> findByNameAndResourceTypesV2(@Nonnull String nameV2, @Nonnull List<String> resourceTypesV2) {
        try {
            // Collecting into a set merges results that are equal under the model's equals.
            return mapperDao.findByNameV2AndResourceTypes(nameV2, resourceTypesV2)
                    .stream()
                    .map(PermissionsLegacinatorStorageImpl::dbPermsMapperToEntity)
                    .collect(Collectors.toSet());
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find permission mappers by permission name " +
                    "and resource type " + e);
        }
    }

    @Override
    @Nonnull
    public List<PermissionNameMapper> findByNamesV2(@Nonnull Collection<String> namesV2) {
        try {
            return mapperDao.findByNamesV2(namesV2)
                    .stream()
                    .map(PermissionsLegacinatorStorageImpl::dbPermsMapperToEntity)
                    .toList();
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not fetch permission name v2 from permission mapper", e);
        }
    }

    @Override
    @Nonnull
    public List<PermissionNameMapper> findByNameIdentifiersV1(@Nonnull Collection<String> identifiers) {
        try {
            return mapperDao.findByNameIdentifiersV1(identifiers)
                    .stream()
                    .map(PermissionsLegacinatorStorageImpl::dbPermsMapperToEntity)
                    .toList();
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find permission mappers permission by permission identifiers v1 " + e);
        }
    }


    @Override
    public boolean deletePermissionMapperByIdentifiersV1(@Nonnull List<String> nameIdentifiersV1) {
        try {
            // A null or empty list counts as success and skips the DAO call. Otherwise the result
            // is true only when the DAO's returned count equals the list size.
            if (nameIdentifiersV1 == null || nameIdentifiersV1.isEmpty()) {
                return true;
            }
            return mapperDao.deletePermissionMapperByIdentifierV1(nameIdentifiersV1) == nameIdentifiersV1.size();
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not delete permission mappers permission by permission identifiers v1, " + e);
        }
    }

    @Override
    public void deleteAll() {
        try {
            mapperDao.deleteAll();
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not delete all permission mappers, " + e);
        }
    }

    @Override
    @Nonnull
    public List<PermissionNameMapper> getAll() {
        try {
            return mapperDao.findAll()
                    .stream()
                    .map(PermissionsLegacinatorStorageImpl::dbPermsMapperToEntity)
                    .toList();
        } catch (SQLException | SQLRuntimeException e) {
            throw new AccessStorageException("Could not find all permission mappers, " + e);
        }
    }

    private static PermissionNameMapper dbPermsMapperToEntity(DbPermissionNameMapper dbMapper) {
        // Only the V1 identifier, V2 name and V2 resource type are copied between the two types.
        return PermissionNameMapper.builder()
                .nameIdentifierV1(dbMapper.getNameIdentifierV1())
                .nameV2(dbMapper.getNameV2())
                .resourceTypeV2(dbMapper.getResourceTypeV2()).build();
    }

    private static DbPermissionNameMapper permsMapperToDbPermsMapper(PermissionNameMapper dbMapper) {
        return DbPermissionNameMapper.builder()
                .nameIdentifierV1(dbMapper.getNameIdentifierV1())
                .nameV2(dbMapper.getNameV2())
                .resourceTypeV2(dbMapper.getResourceTypeV2()).build();
    }

    /**
     * Does the same three-field copy as permsMapperToDbPermsMapper, but produces an array because
     * the DAO insert takes one.
     */
    private DbPermissionNameMapper[] mapperConfigToDbMapper(List<PermissionNameMapper> mapperConfigEntities) {
        return mapperConfigEntities
                .stream()
                .map(m -> DbPermissionNameMapper.builder()
                        .nameV2(m.getNameV2())
                        .resourceTypeV2(m.getResourceTypeV2())
                        .nameIdentifierV1(m.getNameIdentifierV1())
                        .build())
                .toArray(DbPermissionNameMapper[]::new);
    }

    private Map<String, DbPermissionNameMapper> initMappersNameIdentifierV1(List<DbPermissionNameMapper> allMappers) {
        // Collectors.toMap throws IllegalStateException when two rows share a V1 identifier.
        return allMappers.stream()
                .collect(
                        Collectors.toMap(DbPermissionNameMapper::getNameIdentifierV1, Function.identity())
                );
    }

    @Override
    public Map<String, Map<String, DbPermissionNameMapper>> initDbMappersByV2NameAndResourceType(List<DbPermissionNameMapper> allMappers) {
        Map<String, Map<String, DbPermissionNameMapper>> allMappersV2NameAndResourceType = new HashMap<>();
        for (DbPermissionNameMapper mapper : allMappers) {
            // Builds nameV2 -> (resourceTypeV2 -> row), and a later row with the same name and
            // type replaces the earlier one. Example: rows (read, repo) and (read, build) give
            // {read: {repo: row1, build: row2}}.
            allMappersV2NameAndResourceType.computeIfAbsent(mapper.getNameV2(), k -> new HashMap<>())
                    .put(mapper.getResourceTypeV2(), mapper);
        }
        return allMappersV2NameAndResourceType;
    }

    @Override
    public Map<String, Map<String, DbPermissionNameMapper>> initMappersByV2NameAndResourceType(List<PermissionNameMapper> allMappers) {
        // Model objects are converted to DB rows first so the same indexing code serves both
        // types.
        return initDbMappersByV2NameAndResourceType(allMappers.stream()
                .map(PermissionsLegacinatorStorageImpl::permsMapperToDbPermsMapper)
                .toList());
    }

    private DbPermissionNameMapper findInExistingMappers(Map<String, DbPermissionNameMapper> mappersByNameIdentifierV1,
                                                         Map<String, Map<String, DbPermissionNameMapper>> mappersByV2NameV2ResourceType,
                                                         DbPermissionNameMapper wantedEntity) {
        // A V1 match wins even if its V2 fields differ from the wanted entity; the V2 lookup runs
        // only when no row has the same V1 identifier.
        DbPermissionNameMapper foundEntity = mappersByNameIdentifierV1.get(wantedEntity.getNameIdentifierV1());
        if (foundEntity == null) {
            //Try to find by the same v2 property
            return findMapperByV2NameAndV2ResourceType(mappersByV2NameV2ResourceType, wantedEntity);
        }
        return foundEntity;
    }

    private DbPermissionNameMapper findMapperByV2NameAndV2ResourceType(
            Map<String, Map<String, DbPermissionNameMapper>> mappersByV2NameV2ResourceType,
            DbPermissionNameMapper wantedEntity) {
        Map<String, DbPermissionNameMapper> v2Found = mappersByV2NameV2ResourceType.get(wantedEntity.getNameV2());
        if (v2Found != null) {
            // Yields null when the name exists but not with this resource type.
            return v2Found.get(wantedEntity.getResourceTypeV2());
        }
        return null;
    }
}
