/*
 * Enumerates legacy permission actions, each bound to a short code; Jackson writes an action as
 * its code and reads one back through fromCode.
 */
package org.jalrenor.access.server.service.backup.migration.v19.model.legacy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import org.jalrenor.access.util.EnumUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;

@GenerateDiffFunction
public enum Action {
    READ ("r"),
    ANNOTATE ("n"),
    DEPLOY ("w"),
    DELETE ("d"),
    MANAGE ("m"),
    /**
     * Codes can be several letters long, so a lookup compares whole strings rather than single
     * characters.
     */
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
        return this.code;
    }

    @JsonCreator
    public static Action fromCode(String code) {
        // Looks up the constant whose getCode equals the given code, e.g. "mxw" yields
        // MANAGE_WATCHES.
        return EnumUtils.fromValue(Action.values(), code, Action::getCode);
    }

}
