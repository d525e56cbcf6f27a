package org.jalrenor.access.server.model.project;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.BitSet;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jalrenor.access.server.service.projects.RoleActions;
import org.jalrenor.access.server.utils.BitSetUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;

/**
 * The actions a role grants in one environment (id is the environment key), as a legacy long mask
 * and as a bit set.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@GenerateDiffFunction
public class EnvironmentRoleEntity {
    private String id;
    private String name;
    private long mask;
    @JsonSerialize(using = BitSetUtils.Base64Serializer.class)
    @JsonDeserialize(using = BitSetUtils.Base64Deserializer.class)
    private BitSet bitSetActions;

    /**
     * Sets or clears the action's bit of the legacy mask.
     */
    public void setAction(RoleActions roleAction, boolean enabled) {
        mask = enabled ? mask | roleAction.getMask() : mask & ~roleAction.getMask();
    }

    /**
     * Sets or clears the action's bit of the bit set, creating the bit set when missing.
     */
    public void setBitSetActions(RoleActions roleAction, boolean enabled) {
        if (bitSetActions == null) {
            bitSetActions = new BitSet();
        }
        if (enabled) {
            BitSetUtils.addAction(bitSetActions, roleAction);
        } else {
            BitSetUtils.removeAction(bitSetActions, roleAction);
        }
    }

    /**
     * Reads the bit set.
     */
    public boolean isActionSet(RoleActions roleAction) {
        return BitSetUtils.isActionSet(bitSetActions, roleAction);
    }
}
