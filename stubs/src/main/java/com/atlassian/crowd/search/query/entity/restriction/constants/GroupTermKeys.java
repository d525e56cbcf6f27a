// Stand-in for the Atlassian Crowd client library: the group properties searched on.
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;

public final class GroupTermKeys {
    public static final Property<Boolean> ACTIVE = new Property<>("active", Boolean.class);

    private GroupTermKeys() {
    }
}
