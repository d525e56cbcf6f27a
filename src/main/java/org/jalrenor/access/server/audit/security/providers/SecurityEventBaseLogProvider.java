/*
 * Shared base for the per-entity security audit providers. It turns the field diffs of a security
 * change into added, removed and updated entries in a ChangesModel, keeping only fields marked
 * @Auditable and masking values that the flags and name rules mark as sensitive. The constructor
 * scans the implementation class once and fills auditableFields, which every later diff lookup
 * reads. A change flows through addViewableDiffs to handleDiff, which resolves the field's flags
 * and the masking decision. It then goes to handleCustomData or handleRegularData, which pick
 * removed, added or updated from the name marker and the change type.
 */
package org.jalrenor.access.server.audit.security.providers;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.access.server.audit.security.AuditLogEntry;
import org.jalrenor.access.server.audit.security.AuditLogger;
import org.jalrenor.access.server.audit.security.ChangesModel;
import org.jalrenor.access.server.model.Auditable;
import org.jalrenor.access.server.model.CustomDatum;
import org.jalrenor.access.server.service.security.SecurityChange;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.access.server.service.security.SecurityEntity;
import org.jalrenor.common.config.diff.DataDiff;

@Slf4j
public abstract class SecurityEventBaseLogProvider<T extends SecurityEntity> {

    /**
     * A field name starting with this prefix counts as sensitive whatever follows it.
     */
    private static final String SENSITIVE_FIELD_MARKER = "_";
    /**
     * Substrings matched case-insensitively anywhere in a diff field name; e.g. "apiKey$$new"
     * lowercased holds "key", so it is masked when its field is flagged sensitive.
     */
    static final List<String> SENSITIVE_FIELDS = ImmutableList.of("key", "secret", "private", "token");
    /**
     * Written in place of any masked value, in both the old and new positions of an update.
     */
    static final String FILTERED_VALUE = "*";
    private final Class<T> supportedClass;
    final AuditLogger auditLogger;
    private Map<String, FieldInfo> auditableFields = Maps.newHashMap();

    SecurityEventBaseLogProvider(Class<T> supportedClass, Class<? extends T> implClass, AuditLogger auditLogger) {
        this.supportedClass = supportedClass;
        this.auditLogger = auditLogger;
        // Must run here: with an empty map no diff is auditable and every change yields an empty
        // model.
        resolvedViewableFields(implClass);
    }

    /**
     * Returns the entity cast to the supported type after an isInstance check; any other type is
     * logged as a warning and rejected with IllegalStateException, so no audit entry follows.
     */
    T validateEventTypeAndGetData(SecurityChange securityChange) {
        SecurityEntity securityEntity = securityChange.getData();
        if (this.supportedClass.isInstance(securityEntity)) {
            return (T) securityEntity;
        }
        String error = "Could not handle security event type. Entity must be of type " + this.supportedClass.getName() + ". Received: " + securityEntity.getClass().getName();
        log.warn(error);
        throw new IllegalStateException(error);
    }

    private void resolvedViewableFields(Class<? extends SecurityEntity> implClass) {
        // getDeclaredFields returns only fields declared on implClass itself, so @Auditable on an
        // inherited field is not picked up.
        Field[] fields = implClass.getDeclaredFields();
        Arrays.stream(fields).forEach(field -> {
            Auditable annotation = field.getAnnotation(Auditable.class);
            if (annotation != null) {
                auditableFields.put(field.getName(), new FieldInfo(annotation.includeData(), annotation.customData(), annotation.sensitive()));
            }
        });
    }

    /*
     * Wrapper class for the field info
     */
    @Getter
    @EqualsAndHashCode
    @ToString
    public static final class FieldInfo {
        private final boolean includeData;
        private final boolean customData;
        private final boolean sensitive;

        FieldInfo(boolean includeData, boolean customData, boolean sensitive) {
            this.includeData = includeData;
            this.customData = customData;
            this.sensitive = sensitive;
        }
    }

    /**
     * Audits only viewable changes as defined by `@Auditable` annotation
     *
     * @param diffs model containing security changes.
     */
    void addViewableDiffs(List<DataDiff<?>> diffs, ChangesModel changes, SecurityChangeType changeType) {
        // A null diff list leaves the model empty, and the caller still logs an entry with no
        // changes.
        if (diffs != null) {
            diffs.forEach(diff -> handleDiff(changes, diff, changeType));
        }
    }

    private void handleDiff(ChangesModel changes, DataDiff<?> diff, SecurityChangeType changeType) {
        String diffFieldName = diff.getFieldName();
        boolean isAuditable = false;
        boolean shouldIncludeData = false;
        boolean isCustomDataField = false;
        boolean sensitive = true;
        // Strips the deletion marker, then the add marker, so "apiKey$$deleted" and "apiKey$$new"
        // both look up "apiKey".
        String lookupName = StringUtils.removeEnd(StringUtils.removeEnd(diffFieldName, "$$deleted"), "$$new");
        String auditableName = lookupName;
        // Compare between the field names that was provided to FieldDiff (e.g. apiKey) vs. actual diff field names (e.g. apiKey$$deleted)

        if (auditableFields.containsKey(lookupName)) {
            isAuditable = true;
            shouldIncludeData = auditableFields.get(lookupName).isIncludeData();
            isCustomDataField = auditableFields.get(lookupName).isCustomData();
            sensitive = auditableFields.get(lookupName).isSensitive();
        } else {
            // Get the field name of a collection from the diff field name(e.g. "custom" from "custom»name")
            for (Map.Entry<String, FieldInfo> entry : auditableFields.entrySet()) {
                // Matches a collection element by the segment before the first »; e.g.
                // "custom»id»color" hits key "custom", and auditableName becomes "custom»id",
                // shown later as "custom.id". At most one key equals that segment, so the break
                // does not depend on map order.
                if (diffFieldName.contains("»") && StringUtils.substringBefore(diffFieldName, "»").equals(entry.getKey())) {
                    isAuditable = true;
                    shouldIncludeData = entry.getValue().isIncludeData();
                    isCustomDataField = entry.getValue().isCustomData();
                    sensitive = entry.getValue().isSensitive();
                    auditableName = StringUtils.substringBeforeLast(diffFieldName, "»");
                    break;
                }
            }
        }

        if (isAuditable) {
            // Markers are read from the raw diff name and can make one part of an update a removal
            // or an addition.
            boolean hasDeleteMarker = diffFieldName.endsWith("$$deleted");
            boolean hasAddMarker = diffFieldName.endsWith("$$new");
            // Override include flag to update without including the data. A field marked not sensitive
            // keeps its data even when its name looks sensitive, such as projectKey.
            boolean excludeData = !shouldIncludeData || (sensitive && isSensitiveFieldName(diffFieldName));
            // Dots replace the separator only in the name shown in the entry; the lookups above
            // used the raw name.
            auditableName = auditableName.replaceAll("»", ".");

            if (isCustomDataField) {
                handleCustomData(changes, diff, changeType, hasAddMarker, hasDeleteMarker, auditableName, excludeData);
            } else {
                handleRegularData(changes, diff, changeType, hasAddMarker, hasDeleteMarker, auditableName, excludeData);
            }
        }
    }

    /**
     * True when the name starts with the marker or its lowercase form contains a listed word; e.g.
     * "privateNote" matches "private", "displayName" matches nothing.
     */
    boolean isSensitiveFieldName(String diffFieldName) {
        return diffFieldName.startsWith(SENSITIVE_FIELD_MARKER) || SENSITIVE_FIELDS.stream().anyMatch(diffFieldName.toLowerCase()::contains);
    }

    public void handleCustomData(ChangesModel changes, DataDiff<?> diff, SecurityChangeType changeType, boolean hasAddMarker, boolean hasDeleteMarker, String auditableName, boolean excludeData) {
        try {
            // Expects at least three »-separated segments; e.g. "custom»x»color" is recorded as
            // "custom.color". A shorter name throws, and the catch below logs it at debug and
            // records nothing for this diff.
            String fieldName = diff.getFieldName().split("»")[2];
            String customDataFieldName = diff.getFieldName().split("»")[0];
            // Delete is tested before add, so a diff carrying the deletion marker is a removal
            // even under an add change.
            if (isDelete(changeType, hasDeleteMarker)) {
                // Remove a key value entry
                changes.appendToRemovedEvents(customDataFieldName + "." + fieldName, excludeData ? FILTERED_VALUE : resolveValue(fieldName, diff.getOldValue()));
            } else if (isAdd(changeType, hasAddMarker)) {
                // Handle add or upsert
                changes.appendToAddedEvents(customDataFieldName + "." + fieldName, excludeData ? FILTERED_VALUE : resolveValue(fieldName, diff.getNewValue()));
            } else {
                // Updating a value in a key, value field
                changes.appendToUpdatedEvents(customDataFieldName + "." + fieldName, excludeData ? FILTERED_VALUE : resolveValue(fieldName, diff.getOldValue())
                        ,excludeData ? FILTERED_VALUE : resolveValue(fieldName, diff.getNewValue()));
            }
        } catch (Exception err) {
            log.debug("Could not audit custom data for {} {}", changeType, auditableName, err);
        }
    }

    /**
     * Yields "" for null, the raw value of a CustomDatum, or toString otherwise; the key is unused
     * here but lets subclasses filter by it.
     */
    String resolveValue(String key, Object datum) {
        if (datum == null) {
            return "";
        }
        return datum instanceof CustomDatum ? ((CustomDatum)datum).getValue() : datum.toString();
    }

    private void handleRegularData(ChangesModel changes, DataDiff<?> diff, SecurityChangeType changeType, boolean hasAddMarker, boolean hasDeleteMarker, String auditableName, boolean excludeData) {
        // Removals record only the old value and additions only the new one; anything else,
        // including an unmarked update, records both.
        if (isDelete(changeType, hasDeleteMarker)) {
            changes.appendToRemovedEvents(auditableName, valueToString(diff::getOldValue, excludeData));
        } else if (isAdd(changeType, hasAddMarker)) {
            changes.appendToAddedEvents(auditableName, valueToString(diff::getNewValue, excludeData));
        } else {
            String oldValue = valueToString(diff::getOldValue, excludeData);
            String newValue = valueToString(diff::getNewValue, excludeData);
            changes.appendToUpdatedEvents(auditableName, oldValue, newValue);
        }
    }

    /**
     * Writes one audit entry holding the change's auditable diffs.
     */
    void writeToLog(SecurityChange change, String entityName, AuditLogEntry.AuditSecurityEvent event,
                    AuditLogEntry.AuditSecurityEventType eventType) {
        // A fresh model per call, so entries from separate changes never mix.
        ChangesModel changes = new ChangesModel();
        addViewableDiffs(change.getDiffs(), changes, change.getChangeType());
        auditLogger.log(entityName, changes, event, eventType);
    }

    /**
     * Writes one audit entry typed by the change's type. A federated change is audited as a local one is.
     */
    void writeToLog(SecurityChange change, Supplier<String> entityName, AuditLogEntry.AuditSecurityEvent event,
                    boolean federated) {
        // Add, update and delete become ADD, UPDATE and REMOVE through toEventType.
        writeToLog(change, entityName.get(), event, toEventType(change.getChangeType()));
    }

    /**
     * The state a created entity is compared from; none unless a provider gives one.
     */
    public T getEmptyEntity() {
        return null;
    }

    static AuditLogEntry.AuditSecurityEventType toEventType(SecurityChangeType changeType) {
        // A switch expression without a default compiles only when it covers every constant, so
        // these three cases are all of SecurityChangeType.
        return switch (changeType) {
            case add -> AuditLogEntry.AuditSecurityEventType.ADD;
            case update -> AuditLogEntry.AuditSecurityEventType.UPDATE;
            case delete -> AuditLogEntry.AuditSecurityEventType.REMOVE;
        };
    }

    /**
     * An add marker makes a diff an addition whatever the change type; isDelete mirrors this for
     * the deletion marker.
     */
    boolean isAdd(SecurityChangeType changeType, boolean hasAddMarker) {
        return hasAddMarker || changeType == SecurityChangeType.add;
    }

    boolean isDelete(SecurityChangeType changeType, boolean hasDeleteMarker) {
        return hasDeleteMarker || changeType == SecurityChangeType.delete;
    }

    private String valueToString(Supplier<?> valueSupplier, boolean excludeData) {
        // Masking wins over null: an excluded field logs "*" even with no value, while an included
        // null logs "".
        return excludeData ? FILTERED_VALUE : valueSupplier.get() != null ? valueSupplier.get().toString() : "";
    }
}
