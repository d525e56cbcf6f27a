package org.jalrenor.access.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import org.jalrenor.access.util.EnumUtils;

/**
 * Actions of the legacy (v1) permission model. The short code is the stored and JSON form.
 */
public enum Action {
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

    Action(String code) {
        this.code = code;
    }

    @JsonValue
    public String getCode() {
        return code;
    }

    /**
     * @throws IllegalArgumentException for an unknown code
     */
    @JsonCreator
    public static Action fromCode(String code) {
        return EnumUtils.fromValue(values(), code, Action::getCode);
    }
}
