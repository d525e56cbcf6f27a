/*
 * Compares two objects of the same server access model class field by field and returns a Commons
 * Lang DiffResult. The constructor fills a map from simple class name to a comparison function,
 * and diffFor picks the entry by the simple name of the class it is given. Nested values and
 * collections go through DiffUtils, which is given either this instance or a registry for another
 * package, so nested types get compared by their own registry. Each comparison method appends
 * fields in alphabetical order of their names.
 */
package org.jalrenor.access.server.model;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.apache.commons.lang3.builder.DiffBuilder;
import org.apache.commons.lang3.builder.DiffResult;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.model.project.EnvironmentRoleModel;
import org.jalrenor.common.config.diff.DiffFunctions;
import org.jalrenor.common.config.diff.DiffUtils;

public class DiffFunctionsImpl implements DiffFunctions {
    /**
     * Keys are simple names with no package, so this map can hold only one function per simple
     * name, and diffFor finds a class only if its simple name matches a key exactly.
     */
    Map<String, BiFunction<Object, Object, DiffResult>> diffFunctions = new HashMap<>();

    @Override
    public <T> DiffResult diffFor(Class<T> c, T object, T other) {
        // The lookup ignores the package. If the class is not registered, get returns null and
        // apply throws NullPointerException, so callers that are unsure should check containsClass
        // first.
        return diffFunctions.get(c.getSimpleName()).apply(object, other);
    }

    /**
     * Uses the same simple-name key as diffFor, so it returns true exactly when diffFor can find a
     * function for the class.
     */
    public <T> boolean containsClass(Class<T> c) {
        return diffFunctions.containsKey(c.getSimpleName());
    }

    /**
     * Only the data map is compared, and its values go back through this registry as
     * CustomDatumImpl.
     */
    private DiffResult customDataImpl(CustomDataImpl object, CustomDataImpl other) {
        // The last argument is testTriviallyEqual set to false, so the builder compares every
        // appended field even when both arguments are the same instance or equal.
        final DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        // diffMap is given this registry and CustomDatumImpl, so the map values are compared by
        // customDatumImpl below. The result is then added to the outer builder under the field
        // name "data".
        DiffUtils.appendDiffResult(db, "data", DiffUtils.diffMap(this, CustomDatumImpl.class, object.getData(), other.getData()));
        return db.build();
    }

    /**
     * A flat comparison of three values with no nested objects.
     */
    private DiffResult customDatumImpl(CustomDatumImpl object, CustomDatumImpl other) {
        final DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("clusterLocal", object.isClusterLocal(), other.isClusterLocal());
        db.append("sensitive", object.isSensitive(), other.isSensitive());
        db.append("value", object.getValue(), other.getValue());
        return db.build();
    }

    /**
     * customData is compared through this registry, but realm goes to the access.model registry
     * because Realm is registered there.
     */
    private DiffResult groupImpl(GroupImpl object, GroupImpl other) {
        final DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("autoJoin", object.isAutoJoin(), other.isAutoJoin());
        db.append("created", object.getCreated(), other.getCreated());
        DiffUtils.appendDiffResult(db, "customData", DiffUtils.diffInternalClass(this, CustomDataImpl.class, object.getCustomData(), other.getCustomData()));
        db.append("description", object.getDescription(), other.getDescription());
        db.append("externalId", object.getExternalId(), other.getExternalId());
        db.append("modified", object.getModified(), other.getModified());
        db.append("name", object.getName(), other.getName());
        DiffUtils.appendDiffResult(db, "realm", DiffUtils.diffInternalClass(accessModelDiffFunctions, Realm.class, object.getRealm(), other.getRealm()));
        db.append("realmAttributes", object.getRealmAttributes(), other.getRealmAttributes());
        return db.build();
    }

    private DiffResult permissionActionImpl(PermissionActionImpl object, PermissionActionImpl other) {
        final DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        // A null action becomes an empty string and any other action becomes its toString. For
        // example, null against a non-null action compares "" with its text and shows up as a
        // difference, while two nulls compare as equal.
        db.append("action", object.getAction() == null ? "" : object.getAction().toString(),
                other.getAction() == null ? "" : other.getAction().toString());
        db.append("id", object.getId(), other.getId());
        db.append("principal", object.getPrincipal(), other.getPrincipal());
        db.append("principalType", object.getPrincipalType() == null ? "" : object.getPrincipalType().toString(),
                other.getPrincipalType() == null ? "" : other.getPrincipalType().toString());
        return db.build();
    }

    /**
     * Actions are compared element by element, but customData is appended as a single value,
     * unlike in groupImpl and userImpl.
     */
    private DiffResult permissionImpl(PermissionImpl object, PermissionImpl other) {
        final DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        // getId is passed as the key function, and this registry handles the PermissionActionImpl
        // elements.
        DiffUtils.appendDiffResult(db, "actions", DiffUtils.diffCollection(this, PermissionActionImpl.class, v -> v.getId(), object.getActions(), other.getActions()));
        db.append("created", object.getCreated(), other.getCreated());
        db.append("customData", object.getCustomData(), other.getCustomData());
        db.append("displayName", object.getDisplayName(), other.getDisplayName());
        db.append("implicit", object.isImplicit(), other.isImplicit());
        db.append("modified", object.getModified(), other.getModified());
        db.append("name", object.getName(), other.getName());
        // Same null-to-empty-string conversion as for action, so a missing resource type compares
        // as "".
        db.append("resourceType", object.getResourceType() == null ? "" : object.getResourceType().toString(),
                other.getResourceType() == null ? "" : other.getResourceType().toString());
        // ServiceId is registered in the access.common registry, not in this one.
        DiffUtils.appendDiffResult(db, "serviceId", DiffUtils.diffInternalClass(accessCommonDiffFunctions, ServiceId.class, object.getServiceId(), other.getServiceId()));
        return db.build();
    }

    /**
     * Environment actions are compared with the project registry, and every other field is
     * appended directly.
     */
    private DiffResult roleModel(RoleModel object, RoleModel other) {
        final DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("bitSetActions", object.getBitSetActions(), other.getBitSetActions());
        db.append("created", object.getCreated(), other.getCreated());
        db.append("description", object.getDescription(), other.getDescription());
        // getKey is passed as the key function for the EnvironmentRoleModel elements, and those
        // elements are compared by the project-package registry.
        DiffUtils.appendDiffResult(db, "environmentActions", DiffUtils.diffCollection(accessServerModelProjectDiffFunctions, EnvironmentRoleModel.class, v -> v.getKey(), object.getEnvironmentActions(), other.getEnvironmentActions()));
        db.append("mask", object.getMask(), other.getMask());
        db.append("modified", object.getModified(), other.getModified());
        db.append("name", object.getName(), other.getName());
        db.append("projectKey", object.getProjectKey(), other.getProjectKey());
        // type is turned into a string the same way as the other nullable values above, with null
        // becoming "".
        db.append("type", object.getType() == null ? "" : object.getType().toString(),
                other.getType() == null ? "" : other.getType().toString());
        return db.build();
    }

    /**
     * The only nested comparison is payload. All other fields, including type, are appended
     * directly without string conversion.
     */
    private DiffResult tokenImpl(TokenImpl object, TokenImpl other) {
        final DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("created", object.getCreated(), other.getCreated());
        db.append("description", object.getDescription(), other.getDescription());
        db.append("expirationTime", object.getExpirationTime(), other.getExpirationTime());
        db.append("hashedReference", object.getHashedReference(), other.getHashedReference());
        db.append("id", object.getId(), other.getId());
        db.append("lastUsed", object.getLastUsed(), other.getLastUsed());
        db.append("owner", object.getOwner(), other.getOwner());
        // The payload goes back through this registry's TokenPayloadImpl entry, so its changes are
        // reported under the field name "payload".
        DiffUtils.appendDiffResult(db, "payload", DiffUtils.diffInternalClass(this, TokenPayloadImpl.class, object.getPayload(), other.getPayload()));
        db.append("persistent", object.isPersistent(), other.isPersistent());
        db.append("projectKey", object.getProjectKey(), other.getProjectKey());
        db.append("refreshToken", object.getRefreshToken(), other.getRefreshToken());
        db.append("scope", object.getScope(), other.getScope());
        db.append("subject", object.getSubject(), other.getSubject());
        db.append("type", object.getType(), other.getType());
        db.append("username", object.getUsername(), other.getUsername());
        return db.build();
    }

    /**
     * A flat comparison of ten payload values with no nested objects.
     */
    private DiffResult tokenPayloadImpl(TokenPayloadImpl object, TokenPayloadImpl other) {
        final DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("audience", object.getAudience(), other.getAudience());
        db.append("expiry", object.getExpiry(), other.getExpiry());
        db.append("extension", object.getExtension(), other.getExtension());
        db.append("issuedAt", object.getIssuedAt(), other.getIssuedAt());
        db.append("issuer", object.getIssuer(), other.getIssuer());
        db.append("kid", object.getKid(), other.getKid());
        db.append("scope", object.getScope(), other.getScope());
        db.append("subject", object.getSubject(), other.getSubject());
        db.append("tokenId", object.getTokenId(), other.getTokenId());
        db.append("version", object.getVersion(), other.getVersion());
        return db.build();
    }

    /**
     * Only the name and the realm are compared. This is the function used for each element of
     * UserImpl.groups.
     */
    private DiffResult userGroupImpl(UserGroupImpl object, UserGroupImpl other) {
        final DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("name", object.getName(), other.getName());
        DiffUtils.appendDiffResult(db, "realm", DiffUtils.diffInternalClass(accessModelDiffFunctions, Realm.class, object.getRealm(), other.getRealm()));
        return db.build();
    }

    /**
     * The largest comparison. customData and groups are compared through this registry, while
     * realm and status go to the access.model registry.
     */
    private DiffResult userImpl(UserImpl object, UserImpl other) {
        final DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("allowedIps", object.getAllowedIps(), other.getAllowedIps());
        db.append("created", object.getCreated(), other.getCreated());
        DiffUtils.appendDiffResult(db, "customData", DiffUtils.diffInternalClass(this, CustomDataImpl.class, object.getCustomData(), other.getCustomData()));
        db.append("email", object.getEmail(), other.getEmail());
        db.append("failedLoginAttempts", object.getFailedLoginAttempts(), other.getFailedLoginAttempts());
        db.append("firstName", object.getFirstName(), other.getFirstName());
        // getName is passed as the key function for the UserGroupImpl elements, and those elements
        // are compared by userGroupImpl.
        DiffUtils.appendDiffResult(db, "groups", DiffUtils.diffCollection(this, UserGroupImpl.class, v -> v.getName(), object.getGroups(), other.getGroups()));
        db.append("lastLoginIp", object.getLastLoginIp(), other.getLastLoginIp());
        db.append("lastLoginTime", object.getLastLoginTime(), other.getLastLoginTime());
        db.append("lastName", object.getLastName(), other.getLastName());
        db.append("modified", object.getModified(), other.getModified());
        db.append("password", object.getPassword(), other.getPassword());
        db.append("passwordLastModified", object.getPasswordLastModified(), other.getPasswordLastModified());
        DiffUtils.appendDiffResult(db, "realm", DiffUtils.diffInternalClass(accessModelDiffFunctions, Realm.class, object.getRealm(), other.getRealm()));
        // UserStatus is compared by the access.model registry, like realm on the line above.
        DiffUtils.appendDiffResult(db, "status", DiffUtils.diffInternalClass(accessModelDiffFunctions, UserStatus.class, object.getStatus(), other.getStatus()));
        db.append("statusLastModified", object.getStatusLastModified(), other.getStatusLastModified());
        db.append("username", object.getUsername(), other.getUsername());
        return db.build();
    }

    /**
     * Field initializers run before the constructor body, and the lambdas read these fields only
     * when they are called, so it does not matter that they are declared after the methods that
     * use them.
     */
    private DiffFunctions accessModelDiffFunctions = new org.jalrenor.access.model.DiffFunctionsImpl();
    private DiffFunctions accessCommonDiffFunctions = new org.jalrenor.access.common.DiffFunctionsImpl();
    private DiffFunctions accessServerModelProjectDiffFunctions = new org.jalrenor.access.server.model.project.DiffFunctionsImpl();

    /**
     * Registers ten entries. Each key must be the exact simple name of the class that callers pass
     * to diffFor. For example, diffFor(UserImpl.class, a, b) looks up "UserImpl" and runs
     * userImpl. Each lambda casts both arguments, so arguments of the wrong type throw
     * ClassCastException.
     */
    public DiffFunctionsImpl() {
        diffFunctions.put("CustomDataImpl", (object, other) -> customDataImpl((CustomDataImpl) object, (CustomDataImpl) other));
        diffFunctions.put("CustomDatumImpl", (object, other) -> customDatumImpl((CustomDatumImpl) object, (CustomDatumImpl) other));
        diffFunctions.put("GroupImpl", (object, other) -> groupImpl((GroupImpl) object, (GroupImpl) other));
        diffFunctions.put("PermissionActionImpl", (object, other) -> permissionActionImpl((PermissionActionImpl) object, (PermissionActionImpl) other));
        diffFunctions.put("PermissionImpl", (object, other) -> permissionImpl((PermissionImpl) object, (PermissionImpl) other));
        diffFunctions.put("RoleModel", (object, other) -> roleModel((RoleModel) object, (RoleModel) other));
        diffFunctions.put("TokenImpl", (object, other) -> tokenImpl((TokenImpl) object, (TokenImpl) other));
        diffFunctions.put("TokenPayloadImpl", (object, other) -> tokenPayloadImpl((TokenPayloadImpl) object, (TokenPayloadImpl) other));
        diffFunctions.put("UserGroupImpl", (object, other) -> userGroupImpl((UserGroupImpl) object, (UserGroupImpl) other));
        diffFunctions.put("UserImpl", (object, other) -> userImpl((UserImpl) object, (UserImpl) other));
    }
}
