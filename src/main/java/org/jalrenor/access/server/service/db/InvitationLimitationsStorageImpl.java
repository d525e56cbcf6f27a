/*
 * Enforces a per-email daily cap on invitations, backed by an email log table behind EmailLogDao.
 * Each operation first reads the invite-limitation settings and returns at once when the
 * limitation is disabled. Otherwise it logs, counts or prunes entries through the DAO, turning any
 * SQLException into AccessStorageException. The check only counts entries that logNewInvitation
 * has written, so invitations sent while the feature was disabled never count toward the cap.
 */
package org.jalrenor.access.server.service.db;

import java.sql.SQLException;

import org.jalrenor.access.server.db.dao.EmailLogDao;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.springframework.stereotype.Service;

@Service
public class InvitationLimitationsStorageImpl implements InvitationLimitationsStorage {
    private final EmailLogDao dao;
    private final AccessInternalConfigurationService accessConfig;

    public InvitationLimitationsStorageImpl(EmailLogDao dao,
                                            AccessInternalConfigurationService accessConfig) {
        this.dao = dao;
        this.accessConfig = accessConfig;
    }

    @Override
    public void logNewInvitation(String email) {
        boolean enabled = accessConfig.getConfiguration().getSecurity().getInviteLimitations().getEnabled();
        // When disabled, nothing is written, so the log does not grow.
        if (!enabled) {
            return;
        }
        try {
            dao.create(email);
        } catch (SQLException e) {
            throw new AccessStorageException("Can't log email sent: " + email, e);
        }
    }

    @Override
    public void assertNewInvitationAllowed(String email) {
        int allowedInvitationsPerDay = accessConfig.getConfiguration()
                .getSecurity()
                .getInviteLimitations()
                .getAllowedInvitationsPerDay();
        boolean enabled = accessConfig.getConfiguration().getSecurity().getInviteLimitations().getEnabled();
        if (!enabled) {
            return;
        }
        try {
            int userInvitationsCount = dao.getLogEntriesCountForToday(email);
            // The test uses >=, so with a limit of 3 and 3 entries logged today, the fourth
            // invitation is rejected. A limit of 0 rejects every invitation while the limitation
            // is enabled.
            if (userInvitationsCount >= allowedInvitationsPerDay) {
                // This exception is not an SQLException, so it passes through the catch below
                // unchanged to the caller.
                throw new IllegalArgumentException(
                        String.format("Could not invite a user with email (%s), " +
                                        "cannot invite the same user more than %d times per day",
                                email,
                                allowedInvitationsPerDay));
            }
        } catch (SQLException e) {
            throw new AccessStorageException("Can't check email sent log: " + email, e);
        }

    }

    @Override
    public void cleanup() {
        boolean enabled = accessConfig.getConfiguration().getSecurity().getInviteLimitations().getEnabled();
        if (!enabled) {
            return;
        }
        try {
            // Which entries are removed is decided by the DAO; this method only skips the call
            // when the limitation is disabled.
            dao.cleanup();
        } catch (SQLException e) {
            throw new AccessStorageException("Can't maintain email sent log", e);
        }
    }
}
