/*
 * Checks the federation change log and the per-address daily invitation cap against the running
 * test server. The federation test writes two environment changes, reads them back after a start
 * time and after an id cursor, reads the latest event time and deletes one change. The invitation
 * test fills one address's quota, then checks that another address is still allowed and that a
 * cleanup on the same day keeps the cap. Its assertions use subsequence and containment checks, so
 * other rows in the same time window do not break them.
 */
package org.jalrenor.access.server.service.db;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;
import java.util.Map;

import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationChangeType;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.environments.EnvironmentModel;
import org.jalrenor.access.server.service.security.SecurityEntity;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.junit.jupiter.api.Test;

/**
 * The federation log (access_federation_log) and the invitation log (access_email_log) through the program's
 * storage services on Derby.
 */
class EventLogsStorageTest {

    @Test
    void federationChangesAreReadBackInOrderAfterACursor() {
        FederationEventStorageService events = AccessTestServer.bean(FederationEventStorageService.class);
        // Taken before the inserts, so both changes fall inside the window that the reads below
        // open at this time.
        long start = System.currentTimeMillis();
        long first = events.insert(change("ev-a"));
        long second = events.insert(change("ev-b"));
        // The two ids must differ because they serve as the cursors below.
        assertThat(second).isNotEqualTo(first);

        // The map ties the environments entity type to EnvironmentModel, which is why the cast on
        // each change's data below holds.
        Map<FederationEntityType, Class<? extends SecurityEntity>> types =
                Map.of(FederationEntityType.environments, EnvironmentModel.class);
        // With a null last argument the read runs from the start time with no id cursor; passing
        // first instead leaves first out and keeps second.
        List<FederationChange> all = events.findEventsCreatedAfter(types, start, 100L, null);
        assertThat(all).extracting(change -> ((EnvironmentModel) change.getData()).getName())
                .containsSubsequence("ev-a", "ev-b");
        assertThat(all).allSatisfy(change -> assertThat(change.getChangeType()).isEqualTo(FederationChangeType.add));
        assertThat(events.findEventsCreatedAfter(types, start, 100L, first))
                .extracting(FederationChange::getId).contains(second).doesNotContain(first);
        // The latest event found up to now has to be no older than the start time.
        assertThat(events.findLastEvent(System.currentTimeMillis())).hasValueSatisfying(time ->
                assertThat(time).isGreaterThanOrEqualTo(start));

        // Deleting needs only the id, and exactly one row goes.
        assertThat(events.delete(FederationChange.builder().id(first).build())).isEqualTo(1);
        assertThat(events.findEventsCreatedAfter(types, start, 100L, null)).extracting(FederationChange::getId)
                .containsOnlyOnce(second).doesNotContain(first);
    }

    @Test
    void invitationsAreCappedPerDay() {
        InvitationLimitationsStorage invitations = AccessTestServer.bean(InvitationLimitationsStorage.class);
        // The default limit is five invitations of one address a day.
        for (int i = 0; i < 5; i++) {
            // Each round checks and then logs, so after five rounds the address has five entries
            // today.
            invitations.assertNewInvitationAllowed("ev-inv@example.com");
            invitations.logNewInvitation("ev-inv@example.com");
        }
        // The sixth check is refused.
        assertThatThrownBy(() -> invitations.assertNewInvitationAllowed("ev-inv@example.com"))
                .isInstanceOf(IllegalArgumentException.class);
        // A different address has no entries, so the count is kept per address.
        invitations.assertNewInvitationAllowed("ev-other@example.com");
        // Cleanup drops only the entries of earlier days.
        invitations.cleanup();
        // Still refused after cleanup, because today's five entries are not old enough to be
        // dropped.
        assertThatThrownBy(() -> invitations.assertNewInvitationAllowed("ev-inv@example.com"))
                .isInstanceOf(IllegalArgumentException.class);
    }

    /**
     * Key and name are the same string, so the name read back identifies the change.
     */
    private static FederationChange change(String environment) {
        return new FederationChange(FederationEntityType.environments, FederationChangeType.add,
                EnvironmentModel.builder().environmentKey(environment).name(environment).build());
    }
}
