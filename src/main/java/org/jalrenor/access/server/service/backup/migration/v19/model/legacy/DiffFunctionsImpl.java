/*
 * Builds field-by-field diffs for the legacy permission types, dispatching on a class's simple
 * name to one private method per type. The constructor registers every method in the map, and
 * diffFor looks up and applies the matching function. Nested actions and service ids are passed to
 * DiffUtils together with this instance and their class. Each builder compares fields even when
 * the two objects are equal.
 */
package org.jalrenor.access.server.service.backup.migration.v19.model.legacy;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.apache.commons.lang3.builder.DiffBuilder;
import org.apache.commons.lang3.builder.DiffResult;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jalrenor.common.config.diff.DiffFunctions;
import org.jalrenor.common.config.diff.DiffUtils;

/**
 * Implementation of the diff functions for the domain.
 */
public class DiffFunctionsImpl implements DiffFunctions {

    /**
     * Keyed by simple class name only, so types with the same simple name in different packages
     * would share one entry.
     */
    Map<String, BiFunction<Object, Object, DiffResult>> diffFunctions = new HashMap<>();

    @Override
    public <T> DiffResult diffFor(Class<T> c, T object, T other) {
        // An unregistered class makes get return null, and apply then throws a
        // NullPointerException. containsClass lets callers check first.
        return diffFunctions.get(c.getSimpleName()).apply(object, other);
    }

    public <T> boolean containsClass(Class<T> c) {
        return diffFunctions.containsKey(c.getSimpleName());
    }

    private DiffResult action(Action object, Action other) {
        // The final false disables the trivially-equal shortcut, so every appended field is
        // compared even when both arguments are the same instance.
        DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("code", object.getCode(), other.getCode());
        return db.build();
    }

    private DiffResult legacyPermission(LegacyPermission object, LegacyPermission other) {
        DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        // Actions are handed to DiffUtils keyed by their id, and the resulting nested diff is
        // added under "actions".
        DiffUtils.appendDiffResult(db, "actions", DiffUtils.diffCollection(this, PermissionAction.class, v -> v.getId() , object.getActions(), other.getActions()));
        db.append("created", object.getCreated(), other.getCreated());
        db.append("customData", object.getCustomData(), other.getCustomData());
        db.append("displayName", object.getDisplayName(), other.getDisplayName());
        db.append("implicit", object.isImplicit(), other.isImplicit());
        db.append("modified", object.getModified(), other.getModified());
        db.append("name", object.getName(), other.getName());
        // The resource type is compared by its toString text, with null mapped to "". A null on
        // one side therefore shows as a change to or from the empty string.
        db.append("resourceType", object.getResourceType() == null ? "" : object.getResourceType().toString(), other.getResourceType() == null ? "" : other.getResourceType().toString());
        DiffUtils.appendDiffResult(db, "serviceId", DiffUtils.diffInternalClass(this, ServiceId.class, object.getServiceId(), other.getServiceId()));
        return db.build();
    }


    private DiffResult permissionAction(PermissionAction object, PermissionAction other) {
        DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        // Action and principal type use the same toString-or-empty rule as the resource type in
        // legacyPermission.
        db.append("action", object.getAction() == null ? "" : object.getAction().toString(), other.getAction() == null ? "" : other.getAction().toString());
        db.append("id", object.getId(), other.getId());
        db.append("principal", object.getPrincipal(), other.getPrincipal());
        db.append("principalType", object.getPrincipalType() == null ? "" : object.getPrincipalType().toString(), other.getPrincipalType() == null ? "" : other.getPrincipalType().toString());
        return db.build();
    }

    /**
     * No fields are appended, so the result lists no differences for any pair.
     */
    private DiffResult permissionPrincipalType(PermissionPrincipalType object, PermissionPrincipalType other) {
        DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);

        return db.build();
    }

    private DiffResult resourceType(ResourceType object, ResourceType other) {
        DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("key", object.getKey(), other.getKey());
        return db.build();
    }

    private DiffResult serviceId(ServiceId object, ServiceId other) {
        DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("instanceId", object.getInstanceId(), other.getInstanceId());
        db.append("serviceType", object.getServiceType(), other.getServiceType());
        return db.build();
    }

    /**
     * Each lambda casts both arguments to the type named by its key, so a key and its cast must
     * name the same class or apply throws ClassCastException.
     */
    public DiffFunctionsImpl() {
        diffFunctions.put("Action", (BiFunction<Object, Object, DiffResult>) (object, other) -> action((Action) object, (Action) other));
        diffFunctions.put("LegacyPermission", (BiFunction<Object, Object, DiffResult>) (object, other) -> legacyPermission((LegacyPermission) object, (LegacyPermission) other));
        diffFunctions.put("PermissionAction", (BiFunction<Object, Object, DiffResult>) (object, other) -> permissionAction((PermissionAction) object, (PermissionAction) other));
        diffFunctions.put("PermissionPrincipalType", (BiFunction<Object, Object, DiffResult>) (object, other) -> permissionPrincipalType((PermissionPrincipalType) object, (PermissionPrincipalType) other));
        diffFunctions.put("ResourceType", (BiFunction<Object, Object, DiffResult>) (object, other) -> resourceType((ResourceType) object, (ResourceType) other));
        diffFunctions.put("ServiceId", (BiFunction<Object, Object, DiffResult>) (object, other) -> serviceId((ServiceId) object, (ServiceId) other));
    }


}
