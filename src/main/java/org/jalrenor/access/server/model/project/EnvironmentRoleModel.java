/*
 * Immutable, JSON-readable form of an environment role. fromRoleEntity maps the entity's id to key
 * and copies name, mask and bitSetActions, leaving dbId null.
 */
package org.jalrenor.access.server.model.project;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.BitSet;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import org.jalrenor.access.server.utils.BitSetUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;

/**
 * The actions a stored role grants in one environment; key is the environment key and dbId the
 * environment's row id.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
@GenerateDiffFunction
public class EnvironmentRoleModel {
    String key;
    String name;
    long mask;
    @JsonSerialize(using = BitSetUtils.Base64Serializer.class)
    @JsonDeserialize(using = BitSetUtils.Base64Deserializer.class)
    BitSet bitSetActions;
    /**
     * Boxed so it can stay null when no row id is known, as after fromRoleEntity.
     */
    Long dbId;

    public static EnvironmentRoleModel fromRoleEntity(EnvironmentRoleEntity entity) {
        // The entity's BitSet reference is handed to the builder with no clone here.
        return EnvironmentRoleModel.builder()
                .key(entity.getId())
                .name(entity.getName())
                .mask(entity.getMask())
                .bitSetActions(entity.getBitSetActions())
                .build();
    }
}
