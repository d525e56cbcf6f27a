package org.jalrenor.access.server.utils;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.BitSet;
import java.util.List;

import org.jalrenor.access.server.service.projects.RoleActions;
import org.junit.jupiter.api.Test;

class BitSetUtilsTest {

    @Test
    void legacyMasksBecomeTheSameBitsAndLaterActionsLiveOnlyInTheBitSet() {
        BitSet legacy = BitSetUtils.fromLegacyMask(RoleActions.READ_REPOSITORY.getMask() | RoleActions.ALLOW_MODEL_ML.getMask());
        assertThat(legacy).isEqualTo(BitSetUtils.toBitSet(List.of(RoleActions.READ_REPOSITORY, RoleActions.ALLOW_MODEL_ML)));

        BitSet actions = BitSetUtils.addAction(legacy, RoleActions.DELETE_VIRTUAL_REPO);
        BitSetUtils.removeAction(actions, RoleActions.READ_REPOSITORY);
        BitSet stored = BitSetUtils.fromBase64StringToBitSet(BitSetUtils.toBase64String(actions));

        assertThat(RoleActions.DELETE_VIRTUAL_REPO.getMask()).isZero();
        assertThat(BitSetUtils.isActionSet(stored, RoleActions.DELETE_VIRTUAL_REPO)).isTrue();
        assertThat(BitSetUtils.isActionSet(stored, RoleActions.ALLOW_MODEL_ML)).isTrue();
        assertThat(BitSetUtils.isActionSet(stored, RoleActions.READ_REPOSITORY)).isFalse();
        assertThat(BitSetUtils.isActionSet(null, RoleActions.READ_REPOSITORY)).isFalse();
        assertThat(BitSetUtils.combine(stored, BitSetUtils.toBitSet(List.of(RoleActions.READ_REPOSITORY))).cardinality()).isEqualTo(3);
    }
}
