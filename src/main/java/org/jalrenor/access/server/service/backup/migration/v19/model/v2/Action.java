/*
 * Permission actions with distinct power-of-two values, so any set of them can be combined into
 * one long bitmask without overlap.
 */
package org.jalrenor.access.server.service.backup.migration.v19.model.v2;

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
