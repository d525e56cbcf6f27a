/*
 * Holds a permission ID with an optional byte payload. The JSON constructor and validate() both
 * require a positive ID and store a separate copy of the payload, so later changes to the caller's
 * array don't reach this object. The Lombok setters and the no-argument constructor don't run
 * these checks; validate() applies them afterwards.
 */
package org.jalrenor.access.server.db.entity;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jalrenor.access.server.service.mapper.Validatable;
import org.jalrenor.common.ArgUtils;

@Data
@Builder(builderClassName = "Builder", toBuilder = true)
@NoArgsConstructor
public class DbPermissionCustomData implements Validatable {

    private long id;
    private byte[] customData;

    @JsonCreator
    public DbPermissionCustomData(long id, byte[] customData) {
        validate(id, customData);
    }

    public void validate() {
        validate(id, customData);
    }

    /**
     * Assigns the fields as well as checking them, so the constructor relies on this call to set
     * id and customData at all.
     */
    private void validate(long id, byte[] customData) {
        this.id = ArgUtils.requirePositive(id, "Permission ID must be positive");
        this.customData = fullCopyOf(customData);
    }

    @Nullable
    private byte[] fullCopyOf(@Nullable byte[] bytes) {
        return bytes == null ? null : Arrays.copyOf(bytes, bytes.length);
    }

    public static Builder copyOf(@Nonnull DbPermissionCustomData permissionCustomData) {
        return permissionCustomData.toBuilder();
    }
}
