package org.jalrenor.access.server.service.projects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.List;

/**
 * Category of an environment (lifecycle stage). Stored and serialized by its lowercase key; the
 * order is the category's place in a lifecycle.
 */
public enum StageCategory {
    CODE("code", 0),
    PROMOTE("promote", 1),
    RELEASE("release", 2),
    NONE("none", 3);

    private final String key;
    private final int order;

    StageCategory(String key, int order) {
        this.key = key;
        this.order = order;
    }

    public int getOrder() {
        return order;
    }

    @JsonValue
    public String getKey() {
        return key;
    }

    /**
     * Category of an environment that is not one of the predefined ones.
     */
    public static StageCategory getDefault() {
        return PROMOTE;
    }

    /**
     * Categories a lifecycle is made of, in lifecycle order.
     */
    public static List<StageCategory> getLifecycleCategories() {
        return List.of(CODE, PROMOTE, RELEASE);
    }

    public static List<StageCategory> getDefaultEnabledCategories() {
        return getLifecycleCategories();
    }

    /**
     * Case-insensitive lookup by key.
     */
    @JsonCreator
    public static StageCategory fromValue(String value) {
        return Arrays.stream(values())
                .filter(category -> category.key.equalsIgnoreCase(value))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown stage category: " + value));
    }
}
