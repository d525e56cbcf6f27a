/*
 * Collects what one audited change did, keyed by name. Added, removed and upserted entries hold a
 * single value, while updated entries hold an old/new pair. AuditLogger serializes it to JSON,
 * where empty maps are left out.
 */
package org.jalrenor.access.server.audit.security;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.collect.Maps;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;

@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@ToString
@EqualsAndHashCode
public class ChangesModel {

    /**
     * Every append puts into a HashMap, so a repeated key replaces the earlier value.
     */
    private Map<String,String> added = Maps.newHashMap();
    private Map<String,String> removed = Maps.newHashMap();
    private Map<String, DiffEntity> updated = Maps.newHashMap();
    private Map<String,String> upserted = Maps.newHashMap();

    /**
     * The getters return the live maps as raw Map types, so callers can change the model's
     * contents.
     */
    public Map getAdded() {
        return added;
    }

    public void appendToAddedEvents(String key, String value) {
        added.put(key, value);
    }

    public void appendToUpsert(String key, String value) { upserted.put(key, value); }

    public Map getRemoved() {
        return removed;
    }

    public Map getUpserted() { return upserted; }

    public void appendToRemovedEvents(String key, String value) {
        removed.put(key, value);
    }

    public Map getUpdated() {
        return updated;
    }

    public void appendToUpdatedEvents(String key, String oldValue, String newValue) {
        // DiffEntity's constructor is private, but the outer class can still call it here.
        updated.put(key, new DiffEntity(oldValue, newValue));
    }

    /**
     * An immutable old/new pair; either side may be null.
     */
    @Value
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    public static class DiffEntity {
        private final String oldEntry;
        private final String newEntry;
    }
}
