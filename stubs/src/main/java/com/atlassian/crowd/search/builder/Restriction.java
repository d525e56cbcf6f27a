// Stand-in for the Atlassian Crowd client library: builds search restrictions,
// e.g. Restriction.on(GroupTermKeys.ACTIVE).exactlyMatching(true).
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;

/**
 * Only exactlyMatching is offered here; the library's builder also has startingWith and
 * containing.
 */
public final class Restriction {
    private Restriction() {
    }

    public static <V> PropertyRestrictionBuilder<V> on(Property<V> property) {
        return new PropertyRestrictionBuilder<>(property);
    }

    public record PropertyRestrictionBuilder<V>(Property<V> property) {
        public PropertyRestriction<V> exactlyMatching(V value) {
            return new PropertyRestriction<>(property, value);
        }
    }
}
