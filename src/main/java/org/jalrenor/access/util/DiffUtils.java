/*
 * Compares two objects of the same type with Javers and turns each detected change into a DataDiff
 * holding property name, old value and new value. Every call builds a fresh Javers instance, with
 * BitSet registered as a value type compared through BitSetComparator.
 */
package org.jalrenor.access.util;

import java.util.BitSet;
import java.util.List;
import java.util.stream.Collectors;

import org.javers.core.Changes;
import org.javers.core.Javers;
import org.javers.core.JaversBuilder;
import org.javers.core.diff.changetype.PropertyChange;
import org.javers.core.diff.custom.CustomValueComparator;
import org.jalrenor.common.config.diff.DataDiff;

public abstract class DiffUtils {
    private DiffUtils() {
    }

    public static <T> List<DataDiff<?>> getDataDiff(T oldEntity, T newEntity) {
        Changes changes = getChanges(oldEntity, newEntity);
        // Each change is cast to PropertyChange, so any other change kind Javers reports makes the
        // cast throw ClassCastException.
        return changes.stream().<DataDiff<?>>map(
                change -> new DataDiff<>(
                        ((PropertyChange) change).getPropertyName(),
                        ((PropertyChange) change).getLeft(),
                        ((PropertyChange) change).getRight())
        ).collect(Collectors.toList());
    }

    public static <T> Changes getChanges(T oldEntity, T newEntity) {
        Javers javers = JaversBuilder.javers().registerValue(BitSet.class, new BitSetComparator()).build();
        return javers.compare(oldEntity, newEntity).getChanges();
    }

    /* Custom value comparator for BitSet, registered with Javers when comparing old data to new */
    public static class BitSetComparator implements CustomValueComparator<BitSet> {
        @Override
        public boolean equals(BitSet a, BitSet b) {
            // BitSet equality looks only at which bits are set, so sets with different capacities
            // but the same bits compare equal.
            return a.equals(b);
        }

        @Override
        public String toString(BitSet value) {
            return value.toString();
        }
    }
}
