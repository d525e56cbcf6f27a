/* Stand-in for the maker's application library: a named kind of cluster sync change; equal names mean equal types. */
package org.jalrenor.app.server.service.communication.sync;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

public class SyncChangeType {

    public static final SyncChangeType configurationChange = new SyncChangeType("configurationChange");

    private final String name;

    @JsonCreator
    public SyncChangeType(String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    @JsonValue
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof SyncChangeType other && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
