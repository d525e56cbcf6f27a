package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models;

/**
 * A legacy permission action and the code it is stored under in access_permission_action.
 */
public enum LegacyAction {
    READ("r"),
    ANNOTATE("n"),
    DEPLOY("w"),
    DELETE("d"),
    MANAGE("m"),
    MANAGE_XRAY_MD("mxm"),
    MANAGE_WATCHES("mxw"),
    DISTRIBUTE("x"),
    MANAGE_POLICIES("mxp"),
    TRIGGER("t"),
    ADMIN("a");

    private final String code;

    LegacyAction(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
