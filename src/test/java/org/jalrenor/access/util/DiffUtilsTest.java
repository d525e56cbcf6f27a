/*
 * Checks DiffUtils.getDataDiff on a role holding one action bit and a nested environment action,
 * in three cases. Diffed against null, each field lists its value as the old value and null as the
 * new one. Diffed from null, the values are new. Diffed against an equal copy, there are no
 * entries.
 */
package org.jalrenor.access.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.util.BitSet;

import org.jalrenor.access.server.model.RoleModel;
import org.jalrenor.access.server.model.project.EnvironmentRoleModel;
import org.jalrenor.common.config.diff.DataDiff;
import org.junit.jupiter.api.Test;

/**
 * The diffs that security changes carry: a removed entity is diffed against null, a new one from null.
 */
class DiffUtilsTest {

    @Test
    void diffsAgainstNullListEveryFieldAsRemovedOrAdded() {
        BitSet actions = new BitSet();
        // Bit 70 is the only bit set, so the BitSet itself is the value expected in the diff.
        actions.set(70);
        RoleModel role = RoleModel.builder().name("Developer").bitSetActions(actions)
                .environmentAction(EnvironmentRoleModel.builder().name("DEV").build()).build();

        // The nested environment action's field appears under its own name ("name", "DEV") beside
        // the role's own fields; contains allows further entries.
        assertThat(DiffUtils.getDataDiff(role, null)).extracting(DataDiff::getFieldName, DataDiff::getOldValue, DataDiff::getNewValue)
                .contains(tuple("name", "Developer", null), tuple("bitSetActions", actions, null), tuple("name", "DEV", null));
        assertThat(DiffUtils.getDataDiff(null, role)).extracting(DataDiff::getFieldName, DataDiff::getNewValue)
                .contains(tuple("name", "Developer"), tuple("bitSetActions", actions));
        // The toBuilder copy holds equal values, so no field is reported as changed.
        assertThat(DiffUtils.getDataDiff(role, role.toBuilder().build())).isEmpty();
    }
}
