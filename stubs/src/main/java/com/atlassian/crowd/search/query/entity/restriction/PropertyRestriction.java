// Stand-in for the Atlassian Crowd client library: "property equals value", sent to Crowd's search
// resource as the restriction "name=value".
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

public record PropertyRestriction<V>(Property<V> property, V value) implements SearchRestriction {

    public String toQuery() {
        String text = String.valueOf(value);
        return property.propertyName() + "=" + (property.propertyType() == String.class ? quote(text) : text);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
