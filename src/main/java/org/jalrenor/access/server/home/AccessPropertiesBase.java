/*
 * Wraps one EditablePropertiesConfig, shared with subclasses as props, and forwards reads, writes,
 * load and save to it, turning a null read into an empty Optional.
 */
package org.jalrenor.access.server.home;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jalrenor.access.migration.api.properties.EditablePropertiesConfig;

/**
 * Common class for editable property files.
 */

public class AccessPropertiesBase {
    protected final EditablePropertiesConfig props;

    /**
     * Package-private, so only classes in this package can construct the base.
     */
    AccessPropertiesBase(EditablePropertiesConfig accessPropsMigratableConfig) {
        this.props = accessPropsMigratableConfig;
    }

    @Nonnull
    protected Optional<String> getProperty(@Nonnull String key) {
        return Optional.ofNullable(props.getProperty(key));
    }

    /**
     * The value is passed through unchanged, including null.
     */
    protected void setProperty(@Nonnull String key, @Nullable String value) {
        props.setProperty(key, value);
    }

    public void load() {
        props.load();
    }

    public void save() {
        props.save();
    }
}
