package org.jalrenor.access.common;

/**
 * What an affected-entities event asks caches to do. {@link #getName()} serves expressions that read the type's name
 * as a property ("type.name").
 */
public enum AffectedEntitiesType {
    /**
     * Only the entities listed in the event changed.
     */
    PARTIAL_INVALIDATION,
    /**
     * Everything must be reloaded.
     */
    FULL_INVALIDATION,
    /**
     * Nothing changed; the sender is alive.
     */
    KEEP_ALIVE;

    public String getName() {
        return name();
    }
}
