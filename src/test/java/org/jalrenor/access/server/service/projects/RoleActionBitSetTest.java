/*
 * Checks that one role bit set, built from a legacy integer mask and then extended with one more
 * action, reads differently for each resource type. The repository mapper turns it into READ,
 * WRITE and SCAN, the application-version mapper into EXECUTE, and the build mapper finds no bit
 * that concerns builds.
 */
package org.jalrenor.access.server.service.projects;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.BitSet;
import java.util.Set;

import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.server.service.projects.permissions.mapper.RoleApplicationVersionPermissionMapperImpl;
import org.jalrenor.access.server.service.projects.permissions.mapper.RoleBuildPermissionMapperImpl;
import org.jalrenor.access.server.service.projects.permissions.mapper.RoleRepoPermissionMapperImpl;
import org.jalrenor.access.server.utils.BitSetUtils;
import org.junit.jupiter.api.Test;

class RoleActionBitSetTest {

    @Test
    void roleBitsMapToThePermissionActionsOfEachResourceType() {
        // a legacy mask (read, deploy, manage scan metadata on repositories) plus a bit-set-only action
        BitSet role = BitSetUtils.fromLegacyMask(RoleActions.READ_REPOSITORY.getMask()
                | RoleActions.DEPLOY_CACHE_REPOSITORY.getMask() | RoleActions.MANAGE_XRAY_MD_REPOSITORY.getMask());
        // The action is set on the converted BitSet rather than OR-ed into the int mask, because
        // the existing comment marks it as bit-set-only; the later assertions show that bits from
        // both sources are kept side by side.
        BitSetUtils.addAction(role, RoleActions.PROMOTE_APPLICATION_VERSION);

        // The three repository bits come back as exactly these three actions, and the
        // application-version bit adds nothing for repositories.
        assertThat(new RoleRepoPermissionMapperImpl().fromRoleMask(role)).isEqualTo(Set.of(Action.READ, Action.WRITE, Action.SCAN));
        assertThat(new RoleApplicationVersionPermissionMapperImpl().fromRoleMask(role)).isEqualTo(Set.of(Action.EXECUTE));
        // No build action is among the four bits set, so the build mapper reports the role as not
        // applicable, while the application-version mapper accepts it.
        assertThat(new RoleBuildPermissionMapperImpl().isRoleActionAppropriate(role)).isFalse();
        assertThat(new RoleApplicationVersionPermissionMapperImpl().isRoleActionAppropriate(role)).isTrue();
    }
}
