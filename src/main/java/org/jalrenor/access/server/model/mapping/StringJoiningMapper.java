/*
 * Converts between a collection of strings and one comma-separated string, in both directions.
 */
package org.jalrenor.access.server.model.mapping;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.stream.Collectors;

public class StringJoiningMapper {

    public static String convert(Collection<String> source) {
        return source.stream().collect(Collectors.joining(","));
    }

    public static ImmutableSet<String> convert(String source) {
        // An empty string maps to an empty set, because splitting it would yield one empty
        // element.
        if (source.isEmpty()) {
            return ImmutableSet.of();
        }
        // Duplicate entries collapse to one, keeping first-seen order.
        return ImmutableSet.copyOf(source.split(","));
    }

}
