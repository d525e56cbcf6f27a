package org.jalrenor.access.server.model.project;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.BitSet;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Singular;

import org.jalrenor.access.server.utils.BitSetUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;

/**
 * A project or global role. The actions are held per environment in environmentActions; mask is
 * the legacy long mask and bitSetActions the bit set of {@code RoleActions}.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@GenerateDiffFunction
public class RoleEntity {
    private String name;
    private String description;
    private RoleType type;
    @Singular
    private List<String> environments;
    @Singular
    private List<EnvironmentRoleEntity> environmentActions;
    private long mask;
    @JsonSerialize(using = BitSetUtils.Base64Serializer.class)
    @JsonDeserialize(using = BitSetUtils.Base64Deserializer.class)
    private BitSet bitSetActions;
    private Long created;
    private Long modified;
    /**
     * The projects that use a global role; filled only when a role is read for display.
     */
    private List<ProjectLiteModal> usedInProjects;
}
