/* Stand-in for the maker's common library: one changed field, named by its path, with its old and new value. */
package org.jalrenor.common.config.diff;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Field names are paths whose segments are joined by {@link DiffUtils#SEPARATOR}; collection and
 * map elements are named by their key. A last segment {@link DiffUtils#NEW} or
 * {@link DiffUtils#DELETED} marks an element or nested object that was added or removed as a whole,
 * e.g. "groups»readers»$$new".
 */
public final class DataDiff<T> {

    private final String fieldName;
    private final T oldValue;
    private final T newValue;

    @JsonCreator
    public DataDiff(@JsonProperty("fieldName") String fieldName, @JsonProperty("oldValue") T oldValue,
                    @JsonProperty("newValue") T newValue) {
        this.fieldName = fieldName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public T getOldValue() {
        return oldValue;
    }

    public T getNewValue() {
        return newValue;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof DataDiff<?> other && Objects.equals(fieldName, other.fieldName)
                && Objects.equals(oldValue, other.oldValue) && Objects.equals(newValue, other.newValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldName, oldValue, newValue);
    }

    @Override
    public String toString() {
        return fieldName + ": " + oldValue + " -> " + newValue;
    }
}
