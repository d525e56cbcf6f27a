package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models;

/**
 * A permission v2 action as the 7.82.0.1 migration stores it: each action is one bit of the
 * stored actions mask.
 */
public enum Action {
    READ(1L),
    WRITE(2L),
    DELETE(4L),
    MANAGE(8L),
    ANNOTATE(16L),
    EXECUTE(32L),
    SCAN(64L);

    private final long actionValue;

    Action(long actionValue) {
        this.actionValue = actionValue;
    }

    public long getActionValue() {
        return actionValue;
    }
}
