/*
 * Holds two SCIM flags as nullable Booleans, so an unset value stays distinct from an explicit
 * one. Both getters read an unset flag as false.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigScim;
import org.jalrenor.access.server.config.mutable.MutableConfigScim;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@EqualsAndHashCode
@GenerateDiffFunction
public class ConfigScimImpl extends ConfigImplBase<ConfigScim> implements MutableConfigScim {
    private Boolean noContentOnGroupUpdate;
    private Boolean failOnUnsupportedPatchOperation;

    /**
     * Passing null returns the flag to its unset state, which getNoContentOnGroupUpdate reports as
     * false.
     */
    public void setNoContentOnGroupUpdate(Boolean noContentOnGroupUpdate) {
        this.noContentOnGroupUpdate = noContentOnGroupUpdate;
    }

    public void setFailOnUnsupportedPatchOperation(Boolean failOnUnsupportedPatchOperation) {
        this.failOnUnsupportedPatchOperation = failOnUnsupportedPatchOperation;
    }

    public boolean getNoContentOnGroupUpdate() {
        return Optional.ofNullable(noContentOnGroupUpdate).orElse(false);
    }

    @Override
    public boolean getFailOnUnsupportedPatchOperation() {
        return Optional.ofNullable(failOnUnsupportedPatchOperation).orElse(false);
    }
}
