package org.jalrenor.access.server.model.authentication;

/**
 * How the groups of a user are found: STATIC from the group entries' member attribute, DYNAMIC
 * from the user entry's member-of attribute, HIERARCHICAL from the user's DN.
 */
public enum LdapGroupPopulatorStrategies {
    STATIC("STATIC"),
    DYNAMIC("DYNAMIC"),
    HIERARCHICAL("HIERARCHY");

    private final String type;

    LdapGroupPopulatorStrategies(String type) {
        this.type = type;
    }

    /**
     * The name used in the security bootstrap configuration.
     */
    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return type;
    }
}
