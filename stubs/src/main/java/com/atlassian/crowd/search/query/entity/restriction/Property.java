// Stand-in for the Atlassian Crowd client library: a searchable entity property (name and value type).
package com.atlassian.crowd.search.query.entity.restriction;

public record Property<V>(String propertyName, Class<V> propertyType) {
}
