/*
 * Holds lifecycle settings: an enabled flag defaulting to true and a list of enabled
 * stage-category keys that defaults to StageCategory's default-enabled set. Both key lists are
 * built once from StageCategory when the class loads, and the setter checks incoming keys against
 * the full list before storing them.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigLifecycles;
import org.jalrenor.access.server.config.mutable.MutableConfigLifecycles;
import org.jalrenor.access.server.service.projects.StageCategory;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@EqualsAndHashCode
@GenerateDiffFunction
public class ConfigLifecyclesImpl extends ConfigImplBase<ConfigLifecycles> implements MutableConfigLifecycles {
    private static final List<String> ALLOWED_CATEGORIES = Arrays.stream(StageCategory.values()).map(StageCategory::getKey).toList();
    private static final List<String> DEFAULT_ENABLED_CATEGORIES = StageCategory.getDefaultEnabledCategories().stream().map(StageCategory::getKey).toList();

    private Boolean enabled;
    private List<String> enabledCategories;

    @Override
    public boolean getEnabled() {
        return Optional.ofNullable(enabled).orElse(true);
    }

    @Override
    public List<String> getEnabledCategories() {
        return Optional.ofNullable(enabledCategories).orElse(DEFAULT_ENABLED_CATEGORIES);
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setEnabledCategories(List<String> enabledCategories) {
        if (enabledCategories != null) {
            // Duplicates are dropped only for the subset check, so a list like [x, x] is tested as
            // [x] but stored with both entries; a null list skips the check and makes the getter
            // return the defaults again.
            ArgUtils.requireSatisfies(enabledCategories.stream().distinct().toList(),
                    ALLOWED_CATEGORIES::containsAll, "Enabled categories must be a subset of: " + ALLOWED_CATEGORIES);
        }
        this.enabledCategories = enabledCategories;
    }
}
