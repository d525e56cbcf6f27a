/*
 * Immutable name-and-bytes value for AccessSharedData, whose builder can start from an existing
 * instance.
 */
package org.jalrenor.access.server.config;

import javax.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.Value;

import org.jalrenor.access.server.config.mutable.AccessSharedData;
import org.jalrenor.access.server.service.entity.BuilderUtils;

/**
 * Implementation of {@link AccessSharedData}.
 */
@Value
@AllArgsConstructor
@lombok.Builder(toBuilder = true, builderClassName = "Builder")
public class AccessSharedDataImpl implements AccessSharedData {
    String name;
    /**
     * The field is final, but the array's contents stay mutable.
     */
    byte[] data;

    public static Builder buildFrom(@Nonnull AccessSharedData sharedData) {
        // Converts the input via BuilderUtils.castTo, then toBuilder prefills a builder with its
        // fields.
        return BuilderUtils.castTo(sharedData, AccessSharedDataImpl.class).toBuilder();
    }
}
