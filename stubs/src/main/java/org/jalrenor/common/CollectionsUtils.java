/* Stand-in for the maker's common library: collection helpers. */
package org.jalrenor.common;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Triple;

public final class CollectionsUtils {

    private CollectionsUtils() {
    }

    /**
     * @return left: items only in first; middle: items in both; right: items only in second. Each
     * list keeps the order of the collection it comes from. A null collection counts as empty.
     */
    public static <T> Triple<List<T>, List<T>, List<T>> findDiffs(Collection<T> first, Collection<T> second) {
        Set<T> firstSet = first == null ? new LinkedHashSet<>() : new LinkedHashSet<>(first);
        Set<T> secondSet = second == null ? new LinkedHashSet<>() : new LinkedHashSet<>(second);
        List<T> onlyInFirst = firstSet.stream().filter(item -> !secondSet.contains(item)).toList();
        List<T> inBoth = firstSet.stream().filter(secondSet::contains).toList();
        List<T> onlyInSecond = secondSet.stream().filter(item -> !firstSet.contains(item)).toList();
        return Triple.of(onlyInFirst, inBoth, onlyInSecond);
    }
}
