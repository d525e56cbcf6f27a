/*
 * Compares two instances of a project model type field by field with commons-lang DiffBuilder and
 * returns the changed fields. Comparisons are looked up by the type's simple class name. The
 * constructor fills the name-keyed map with lambdas that cast their Object arguments to the
 * concrete type, and diffFor picks the lambda for the class it is given. Nested maps, collections
 * and objects go to DiffUtils together with this instance, so element types are compared through
 * the same registry, and each nested result is appended under the parent's field name. This way
 * projectEntity reaches environments, memberships, resources, roles and the storage quota.
 */
package org.jalrenor.access.server.model.project;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.apache.commons.lang3.builder.DiffBuilder;
import org.apache.commons.lang3.builder.DiffResult;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jalrenor.common.config.diff.DiffFunctions;
import org.jalrenor.common.config.diff.DiffUtils;

/**
 * Diff registry of the project model types (the package's {@code @GenerateDiffFunction} classes).
 * Keys are simple class names; nested model types are diffed through this registry, collections
 * of environment actions by their environment key.
 */
public class DiffFunctionsImpl implements DiffFunctions {
    /**
     * The key written in the constructor must equal getSimpleName() of the class later passed to
     * diffFor, so "RoleEntity" serves RoleEntity.class.
     */
    Map<String, BiFunction<Object, Object, DiffResult>> diffFunctions = new HashMap<>();

    @Override
    public <T> DiffResult diffFor(Class<T> c, T object, T other) {
        // For a class with no entry, get returns null and the apply call throws
        // NullPointerException. The lambda's casts assume object and other really are of class c.
        return diffFunctions.get(c.getSimpleName()).apply(object, other);
    }

    private DiffResult environmentEntity(EnvironmentEntity object, EnvironmentEntity other) {
        // The false argument turns off DiffBuilder's trivially-equal shortcut, so fields are still
        // compared when both objects are equal. DiffBuilder rejects a null left or right object,
        // so both must be non-null.
        final DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        // A null category becomes the empty string, and the enum is otherwise compared by its
        // toString() text.
        db.append("category", object.getCategory() == null ? "" : object.getCategory().toString(),
                other.getCategory() == null ? "" : other.getCategory().toString());
        db.append("created", object.getCreated(), other.getCreated());
        // customData is compared as a whole with equals, not field by field.
        db.append("customData", object.getCustomData(), other.getCustomData());
        db.append("id", object.getId(), other.getId());
        db.append("modified", object.getModified(), other.getModified());
        db.append("name", object.getName(), other.getName());
        db.append("order", object.getOrder(), other.getOrder());
        db.append("projectKey", object.getProjectKey(), other.getProjectKey());
        return db.build();
    }

    /**
     * bitSetActions is compared with BitSet.equals, which looks only at the set bits. Two sets
     * with bits {1,3} are equal even if one was created larger.
     */
    private DiffResult environmentRoleEntity(EnvironmentRoleEntity object, EnvironmentRoleEntity other) {
        final DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("bitSetActions", object.getBitSetActions(), other.getBitSetActions());
        db.append("id", object.getId(), other.getId());
        db.append("mask", object.getMask(), other.getMask());
        db.append("name", object.getName(), other.getName());
        return db.build();
    }

    /**
     * Unlike environmentRoleEntity, this also compares dbId, so the same environment with two
     * different row ids shows a diff.
     */
    private DiffResult environmentRoleModel(EnvironmentRoleModel object, EnvironmentRoleModel other) {
        final DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("bitSetActions", object.getBitSetActions(), other.getBitSetActions());
        db.append("dbId", object.getDbId(), other.getDbId());
        db.append("key", object.getKey(), other.getKey());
        db.append("mask", object.getMask(), other.getMask());
        db.append("name", object.getName(), other.getName());
        return db.build();
    }

    /**
     * The scalar fields use plain append. Maps and the quota go through DiffUtils with this
     * registry and the element class, so each nested entry is compared by its own function here.
     */
    private DiffResult projectEntity(ProjectEntity object, ProjectEntity other) {
        final DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("created", object.getCreated(), other.getCreated());
        db.append("description", object.getDescription(), other.getDescription());
        DiffUtils.appendDiffResult(db, "environments", DiffUtils.diffMap(this, EnvironmentEntity.class, object.getEnvironments(), other.getEnvironments()));
        // users and groups both hold ProjectMembership values and use the same membership
        // comparison.
        DiffUtils.appendDiffResult(db, "groups", DiffUtils.diffMap(this, ProjectMembership.class, object.getGroups(), other.getGroups()));
        db.append("modified", object.getModified(), other.getModified());
        db.append("name", object.getName(), other.getName());
        // Each admin flag is a separate boolean entry, so toggling one produces exactly one diff
        // for that flag.
        db.append("projectAdminCanCreateLocalRepository", object.isProjectAdminCanCreateLocalRepository(), other.isProjectAdminCanCreateLocalRepository());
        db.append("projectAdminCanCreateRemoteRepository", object.isProjectAdminCanCreateRemoteRepository(), other.isProjectAdminCanCreateRemoteRepository());
        db.append("projectAdminCanCreateVirtualRepository", object.isProjectAdminCanCreateVirtualRepository(), other.isProjectAdminCanCreateVirtualRepository());
        db.append("projectAdminCanDeleteLocalRepository", object.isProjectAdminCanDeleteLocalRepository(), other.isProjectAdminCanDeleteLocalRepository());
        db.append("projectAdminCanDeleteRemoteRepository", object.isProjectAdminCanDeleteRemoteRepository(), other.isProjectAdminCanDeleteRemoteRepository());
        db.append("projectAdminCanDeleteVirtualRepository", object.isProjectAdminCanDeleteVirtualRepository(), other.isProjectAdminCanDeleteVirtualRepository());
        db.append("projectAdminCanIndexResources", object.isProjectAdminCanIndexResources(), other.isProjectAdminCanIndexResources());
        db.append("projectAdminCanManageMembers", object.isProjectAdminCanManageMembers(), other.isProjectAdminCanManageMembers());
        db.append("projectAdminCanManageRemoteRepository", object.isProjectAdminCanManageRemoteRepository(), other.isProjectAdminCanManageRemoteRepository());
        db.append("projectAdminCanManageResources", object.isProjectAdminCanManageResources(), other.isProjectAdminCanManageResources());
        db.append("projectKey", object.getProjectKey(), other.getProjectKey());
        DiffUtils.appendDiffResult(db, "resources", DiffUtils.diffMap(this, ProjectResourcesEntity.class, object.getResources(), other.getResources()));
        DiffUtils.appendDiffResult(db, "roles", DiffUtils.diffMap(this, RoleEntity.class, object.getRoles(), other.getRoles()));
        // The single nested quota goes through diffInternalClass, not diffMap, because it is one
        // object and not a map.
        DiffUtils.appendDiffResult(db, "storageQuota", DiffUtils.diffInternalClass(this, StorageQuotaEntity.class, object.getStorageQuota(), other.getStorageQuota()));
        DiffUtils.appendDiffResult(db, "users", DiffUtils.diffMap(this, ProjectMembership.class, object.getUsers(), other.getUsers()));
        return db.build();
    }

    /**
     * roles is a List compared with equals, so order counts: ["dev","qa"] against ["qa","dev"] is
     * reported as a change.
     */
    private DiffResult projectMembership(ProjectMembership object, ProjectMembership other) {
        final DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("roles", object.getRoles(), other.getRoles());
        return db.build();
    }

    /**
     * environments and sharedWithProjects are Sets, so their order never counts. shareTarget is
     * not compared, so changing only it yields an empty result.
     */
    private DiffResult projectResourceEntity(ProjectResourceEntity object, ProjectResourceEntity other) {
        final DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("environments", object.getEnvironments(), other.getEnvironments());
        db.append("resourceName", object.getResourceName(), other.getResourceName());
        // A null sharePermissions becomes the empty string, and the enum is otherwise compared by
        // its name text.
        db.append("sharePermissions", object.getSharePermissions() == null ? "" : object.getSharePermissions().toString(),
                other.getSharePermissions() == null ? "" : other.getSharePermissions().toString());
        db.append("sharedReadOnly", object.isSharedReadOnly(), other.isSharedReadOnly());
        db.append("sharedWithAllProjects", object.isSharedWithAllProjects(), other.isSharedWithAllProjects());
        db.append("sharedWithProjects", object.getSharedWithProjects(), other.getSharedWithProjects());
        return db.build();
    }

    /**
     * Only the nested resources map is compared; each ProjectResourceEntity value goes back
     * through projectResourceEntity.
     */
    private DiffResult projectResourcesEntity(ProjectResourcesEntity object, ProjectResourcesEntity other) {
        final DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        DiffUtils.appendDiffResult(db, "resources", DiffUtils.diffMap(this, ProjectResourceEntity.class, object.getResources(), other.getResources()));
        return db.build();
    }

    /**
     * usedInProjects is not compared, so filling it for display never shows up as a change.
     */
    private DiffResult roleEntity(RoleEntity object, RoleEntity other) {
        final DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("bitSetActions", object.getBitSetActions(), other.getBitSetActions());
        db.append("created", object.getCreated(), other.getCreated());
        db.append("description", object.getDescription(), other.getDescription());
        // Environment actions are paired across the two lists by getId(), the environment key, not
        // by list position.
        DiffUtils.appendDiffResult(db, "environmentActions", DiffUtils.diffCollection(this, EnvironmentRoleEntity.class, v -> v.getId(), object.getEnvironmentActions(), other.getEnvironmentActions()));
        // environments is a List, so reordering the same names counts as a change.
        db.append("environments", object.getEnvironments(), other.getEnvironments());
        db.append("mask", object.getMask(), other.getMask());
        db.append("modified", object.getModified(), other.getModified());
        db.append("name", object.getName(), other.getName());
        // A null type becomes the empty string, as with category above.
        db.append("type", object.getType() == null ? "" : object.getType().toString(),
                other.getType() == null ? "" : other.getType().toString());
        return db.build();
    }

    /**
     * The boxed fields are compared with equals, so a null storageQuotaBytes against 0L is a
     * difference.
     */
    private DiffResult storageQuotaEntity(StorageQuotaEntity object, StorageQuotaEntity other) {
        final DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("disableEmailNotification", object.getDisableEmailNotification(), other.getDisableEmailNotification());
        db.append("softLimit", object.getSoftLimit(), other.getSoftLimit());
        db.append("storageQuotaBytes", object.getStorageQuotaBytes(), other.getStorageQuotaBytes());
        return db.build();
    }

    /**
     * Registers the nine model types. Each lambda casts both arguments, so applying one to objects
     * of another type throws ClassCastException.
     */
    public DiffFunctionsImpl() {
        diffFunctions.put("EnvironmentEntity", (object, other) -> environmentEntity((EnvironmentEntity) object, (EnvironmentEntity) other));
        diffFunctions.put("EnvironmentRoleEntity", (object, other) -> environmentRoleEntity((EnvironmentRoleEntity) object, (EnvironmentRoleEntity) other));
        diffFunctions.put("EnvironmentRoleModel", (object, other) -> environmentRoleModel((EnvironmentRoleModel) object, (EnvironmentRoleModel) other));
        diffFunctions.put("ProjectEntity", (object, other) -> projectEntity((ProjectEntity) object, (ProjectEntity) other));
        diffFunctions.put("ProjectMembership", (object, other) -> projectMembership((ProjectMembership) object, (ProjectMembership) other));
        diffFunctions.put("ProjectResourceEntity", (object, other) -> projectResourceEntity((ProjectResourceEntity) object, (ProjectResourceEntity) other));
        diffFunctions.put("ProjectResourcesEntity", (object, other) -> projectResourcesEntity((ProjectResourcesEntity) object, (ProjectResourcesEntity) other));
        diffFunctions.put("RoleEntity", (object, other) -> roleEntity((RoleEntity) object, (RoleEntity) other));
        diffFunctions.put("StorageQuotaEntity", (object, other) -> storageQuotaEntity((StorageQuotaEntity) object, (StorageQuotaEntity) other));
    }
}
