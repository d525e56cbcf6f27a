package org.jalrenor.access.common.v2;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.jalrenor.access.util.EnumUtils;

/**
 * Actions of the v2 permission model. Each action is one bit of the stored action mask and has a one-letter code,
 * used in role mappings and permission scopes.
 */
public enum Action {
    READ(1L, "r"),
    WRITE(2L, "w"),
    DELETE(4L, "d"),
    MANAGE(8L, "m"),
    ANNOTATE(16L, "a"),
    EXECUTE(32L, "x"),
    SCAN(64L, "s");

    public static final Set<Action> ALL_ACTIONS = Collections.unmodifiableSet(EnumSet.allOf(Action.class));

    private final long actionValue;
    private final String code;

    Action(long actionValue, String code) {
        this.actionValue = actionValue;
        this.code = code;
    }

    public long getActionValue() {
        return actionValue;
    }

    public String getCode() {
        return code;
    }

    /**
     * @throws IllegalArgumentException for an unknown code
     */
    public static Action fromCode(String code) {
        return EnumUtils.fromValue(values(), code, Action::getCode);
    }

    /**
     * The actions whose bit is set in the mask; unknown bits are ignored.
     */
    public static Set<Action> maskValueOf(long mask) {
        return Arrays.stream(values())
                .filter(action -> (mask & action.actionValue) != 0)
                .collect(Collectors.toCollection(() -> EnumSet.noneOf(Action.class)));
    }
}
