package org.jalrenor.access.server.db.entity.mapping;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Should be used only when the stored strings doesn't contain the delimiter (',')!
 */
public class StringJoiningMapper {
    /**
     * The two methods are inverses only if no element contains a comma, because each comma in the
     * joined string starts a new element.
     */
    public static String convert(Collection<String> source){
        return source.stream().collect(Collectors.joining(","));
    }

    public static ImmutableSet<String> convert(String source){
        // Duplicates collapse, and the order of first occurrence is kept.
        return source.isEmpty() ? ImmutableSet.of() : ImmutableSet.copyOf(source.split(","));
    }
}
