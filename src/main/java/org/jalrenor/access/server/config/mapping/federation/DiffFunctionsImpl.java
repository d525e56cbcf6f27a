/*
 * Compares two configuration objects of the same federation class field by field and returns an
 * Apache Commons DiffResult holding the fields that differ. The constructor fills a map from each
 * class's simple name to a lambda that casts both arguments and calls the matching private method,
 * and diffFor looks that entry up from the class passed in. Each private method builds a
 * DiffBuilder over the two objects and appends one entry per field, read through the getters so
 * that defaults apply. Nested sections (inbound, outbound, group filters, permission filters) are
 * handed to DiffUtils with this instance and the section class, and their results are added under
 * the section name.
 */
package org.jalrenor.access.server.config.mapping.federation;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.apache.commons.lang3.builder.DiffBuilder;
import org.apache.commons.lang3.builder.DiffResult;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jalrenor.common.config.diff.DiffFunctions;
import org.jalrenor.common.config.diff.DiffUtils;

public class DiffFunctionsImpl implements DiffFunctions {
    /**
     * Keyed by getSimpleName, not the full class name, so every registered class needs a simple
     * name distinct from all the others in the map.
     */
    Map<String, BiFunction<Object, Object, DiffResult>> diffFunctions = new HashMap<>();

    @SuppressWarnings("unchecked")
    @Override
    public <T> DiffResult diffFor(Class<T> c, T object, T other) {
        // When no entry exists for the class, get returns null and apply throws
        // NullPointerException; containsClass lets callers check first. The casts inside the
        // lambda throw ClassCastException if the objects are not of the registered type.
        return diffFunctions.get(c.getSimpleName()).apply(object, other);
    }

    /**
     * True when a function is registered under this simple name. A different class that shares
     * that simple name also returns true.
     */
    public <T> boolean containsClass(Class<T> c) {
        return diffFunctions.containsKey(c.getSimpleName());
    }


    private DiffResult configFederationServiceIdMappingImpl(ConfigFederationServiceIdMappingImpl object, ConfigFederationServiceIdMappingImpl other) {
        // The last argument, false, turns off the trivially-equal shortcut, so every append
        // compares even when object and other are the same instance or are equal. DEFAULT_STYLE
        // shapes how the result prints.
        DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        // Reads go through the getters, so an unset from or to compares as the empty string, and
        // an unset internalId compares as its derived from__to value.
        db.append("from", object.getFrom(), other.getFrom());
        db.append("internalId", object.getInternalId(), other.getInternalId());
        db.append("to", object.getTo(), other.getTo());
        return db.build();
    }
    private DiffResult configFederationOutboundImpl(ConfigFederationOutboundImpl object, ConfigFederationOutboundImpl other) {
        DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("autoFullSyncRecoveredServers", object.getAutoFullSyncRecoveredServers(), other.getAutoFullSyncRecoveredServers());
        db.append("backoffMaxDelayMillis", object.getBackoffMaxDelayMillis(), other.getBackoffMaxDelayMillis());
        db.append("bufferMaxSize", object.getBufferMaxSize(), other.getBufferMaxSize());
        db.append("bufferWaitMillis", object.getBufferWaitMillis(), other.getBufferWaitMillis());
        // The entry is reported as connectTimeoutMillis although its value comes from
        // getConnectTimeoutMillis_2, so the name shown in the diff is set by this string, not by
        // the getter.
        db.append("connectTimeoutMillis", object.getConnectTimeoutMillis_2(), other.getConnectTimeoutMillis_2());
        db.append("considerStaleHours", object.getConsiderStaleHours(), other.getConsiderStaleHours());
        db.append("dbPageSize", object.getDbPageSize(), other.getDbPageSize());
        db.append("delayOnErrorMillis", object.getDelayOnErrorMillis(), other.getDelayOnErrorMillis());
        db.append("deleteStaleEventsFactor", object.getDeleteStaleEventsFactor(), other.getDeleteStaleEventsFactor());
        db.append("entityTypesToSync", object.getEntityTypesToSync(), other.getEntityTypesToSync());
        db.append("excludeUsers", object.getExcludeUsers(), other.getExcludeUsers());
        db.append("exponentialBackoffMultiplier", object.getExponentialBackoffMultiplier(), other.getExponentialBackoffMultiplier());
        db.append("initialServerGracePeriodMillis", object.getInitialServerGracePeriodMillis(), other.getInitialServerGracePeriodMillis());
        db.append("maxStoredEvents", object.getMaxStoredEvents(), other.getMaxStoredEvents());
        db.append("maximumFutureTimeDiffMillis", object.getMaximumFutureTimeDiffMillis(), other.getMaximumFutureTimeDiffMillis());
        db.append("numberOfRetries", object.getNumberOfRetries(), other.getNumberOfRetries());
        // servers goes in as one value compared with equals, so any change inside it shows as a
        // single servers entry holding both whole values. This differs from groupFilters below,
        // which is diffed as a nested section.
        db.append("servers", object.getServers(), other.getServers());
        db.append("socketTimeoutMillis", object.getSocketTimeoutMillis(), other.getSocketTimeoutMillis());
        db.append("timeoutMillis", object.getTimeoutMillis(), other.getTimeoutMillis());
        db.append("experimentalEntityTypesToSync", object.getExperimentalEntityTypesToSync(), other.getExperimentalEntityTypesToSync());
        return db.build();
    }
    private DiffResult configPermissionFiltersImpl(ConfigPermissionFiltersImpl object, ConfigPermissionFiltersImpl other) {
        DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        // Both pattern lists are compared whole with equals, so the same patterns in a different
        // order count as a change.
        db.append("excludePatterns", object.getExcludePatterns(), other.getExcludePatterns());
        db.append("includePatterns", object.getIncludePatterns(), other.getIncludePatterns());
        return db.build();
    }
    private DiffResult configFederationInboundImpl(ConfigFederationInboundImpl object, ConfigFederationInboundImpl other) {
        DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("allowPartialEntitySync", object.getAllowPartialEntitySync(), other.getAllowPartialEntitySync());
        db.append("backoffMaxDelayMillis", object.getBackoffMaxDelayMillis(), other.getBackoffMaxDelayMillis());
        db.append("exponentialBackoffMultiplier", object.getExponentialBackoffMultiplier(), other.getExponentialBackoffMultiplier());
        db.append("forwardPropagation", object.getForwardPropagation(), other.getForwardPropagation());
        db.append("numberOfRetries", object.getNumberOfRetries(), other.getNumberOfRetries());
        db.append("permissionsResourceRename", object.getPermissionsResourceRename(), other.getPermissionsResourceRename());
        // serviceIdMapping and permissionsResourceRename also go in as single values. The equals
        // of those values decides whether a change is seen, and any change appears as one entry.
        db.append("serviceIdMapping", object.getServiceIdMapping(), other.getServiceIdMapping());
        db.append("timeoutMillis", object.getTimeoutMillis(), other.getTimeoutMillis());
        return db.build();
    }
    private DiffResult configGroupsFiltersImpl(ConfigGroupsFiltersImpl object, ConfigGroupsFiltersImpl other) {
        DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("excludePatterns", object.getExcludePatterns(), other.getExcludePatterns());
        db.append("includePatterns", object.getIncludePatterns(), other.getIncludePatterns());
        return db.build();
    }
    private DiffResult configFederationImpl(ConfigFederationImpl object, ConfigFederationImpl other) {
        DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        // Each section is diffed on its own, and the result is added under the section name,
        // rather than the two whole sections being appended as one value.
        DiffUtils.appendDiffResult(db, "inbound", DiffUtils.diffInternalClass(this, ConfigFederationInboundImpl.class, object.getInbound(), other.getInbound()));
        DiffUtils.appendDiffResult(db, "outbound", DiffUtils.diffInternalClass(this, ConfigFederationOutboundImpl.class, object.getOutbound(), other.getOutbound()));
        return db.build();
    }
    private DiffResult configFederationPermissionResourceRenameImpl(ConfigFederationPermissionResourceRenameImpl object, ConfigFederationPermissionResourceRenameImpl other) {
        DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("filter", object.getFilter(), other.getFilter());
        db.append("map", object.getMap(), other.getMap());
        return db.build();
    }
    private DiffResult configFederationServerImpl(ConfigFederationServerImpl object, ConfigFederationServerImpl other) {
        DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("active", object.getActive(), other.getActive());
        db.append("entityTypesToSync", object.getEntityTypesToSync(), other.getEntityTypesToSync());
        db.append("forceOverride", object.getForceOverride(), other.getForceOverride());
        // The getters' results are cast to the concrete filter classes for the diffInternalClass
        // call. Any other implementation of the getter's type fails here with ClassCastException.
        DiffUtils.appendDiffResult(db, "groupFilters", DiffUtils.diffInternalClass(this, ConfigGroupsFiltersImpl.class, (ConfigGroupsFiltersImpl) object.getGroupFilters(), (ConfigGroupsFiltersImpl) other.getGroupFilters()));
        db.append("name", object.getName(), other.getName());
        DiffUtils.appendDiffResult(db, "permissionFilters", DiffUtils.diffInternalClass(this, ConfigPermissionFiltersImpl.class, (ConfigPermissionFiltersImpl) object.getPermissionFilters(), (ConfigPermissionFiltersImpl) other.getPermissionFilters()));
        db.append("url", object.getUrl(), other.getUrl());
        return db.build();
    }


    /**
     * Each string key must equal getSimpleName of the class it serves, because diffFor looks up by
     * that name. Renaming a class without changing its key leaves diffFor with no entry for it. A
     * later put with the same key would replace the earlier one.
     */
    public DiffFunctionsImpl() {
        // The outer cast gives the lambda its Object, Object target type, and the casts inside
        // narrow the arguments to the one class this entry handles.
        diffFunctions.put("ConfigFederationServiceIdMappingImpl", (BiFunction<Object, Object, DiffResult>) (object, other)
                -> configFederationServiceIdMappingImpl((ConfigFederationServiceIdMappingImpl) object, (ConfigFederationServiceIdMappingImpl) other));
        diffFunctions.put("ConfigFederationOutboundImpl", (BiFunction<Object, Object, DiffResult>) (object, other)
                -> configFederationOutboundImpl((ConfigFederationOutboundImpl) object, (ConfigFederationOutboundImpl) other));
        diffFunctions.put("ConfigPermissionFiltersImpl", (BiFunction<Object, Object, DiffResult>) (object, other)
                -> configPermissionFiltersImpl((ConfigPermissionFiltersImpl) object, (ConfigPermissionFiltersImpl) other));
        diffFunctions.put("ConfigFederationInboundImpl", (BiFunction<Object, Object, DiffResult>) (object, other)
                -> configFederationInboundImpl((ConfigFederationInboundImpl) object, (ConfigFederationInboundImpl) other));
        diffFunctions.put("ConfigGroupsFiltersImpl", (BiFunction<Object, Object, DiffResult>) (object, other)
                -> configGroupsFiltersImpl((ConfigGroupsFiltersImpl) object, (ConfigGroupsFiltersImpl) other));
        diffFunctions.put("ConfigFederationImpl", (BiFunction<Object, Object, DiffResult>) (object, other)
                -> configFederationImpl((ConfigFederationImpl) object, (ConfigFederationImpl) other));
        diffFunctions.put("ConfigFederationPermissionResourceRenameImpl", (BiFunction<Object, Object, DiffResult>) (object, other)
                -> configFederationPermissionResourceRenameImpl((ConfigFederationPermissionResourceRenameImpl) object, (ConfigFederationPermissionResourceRenameImpl) other));
        diffFunctions.put("ConfigFederationServerImpl", (BiFunction<Object, Object, DiffResult>) (object, other)
                -> configFederationServerImpl((ConfigFederationServerImpl) object, (ConfigFederationServerImpl) other));
    }
}
