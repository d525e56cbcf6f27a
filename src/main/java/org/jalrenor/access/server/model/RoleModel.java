/*
 * Holds a stored role as an immutable value that Jackson reads through its Lombok builder and that
 * code edits by copying with toBuilder; the fields also carry the role's actions, both per
 * environment and in a bit set.
 */
package org.jalrenor.access.server.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.BitSet;
import java.util.List;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import org.jalrenor.access.server.model.project.EnvironmentRoleModel;
import org.jalrenor.access.server.model.project.RoleType;
import org.jalrenor.access.server.service.security.SecurityEntity;
import org.jalrenor.access.server.utils.BitSetUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;

/**
 * A stored role; projectKey is null for a global role.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
@GenerateDiffFunction
public class RoleModel implements SecurityEntity {
    String name;
    String description;
    RoleType type;
    @Singular
    List<EnvironmentRoleModel> environmentActions;
    long mask;
    /**
     * The bit set is written to JSON and read back as Base64 text through the BitSetUtils
     * serializers, not as Jackson's default form.
     */
    @JsonSerialize(using = BitSetUtils.Base64Serializer.class)
    @JsonDeserialize(using = BitSetUtils.Base64Deserializer.class)
    BitSet bitSetActions;
    long created;
    long modified;
    String projectKey;
}
