package org.jalrenor.access.server.service.user;

/**
 * Invitation source does not exist exception.
 */
public class UnsupportedInvitationSource extends IllegalArgumentException{
    /**
     * Unchecked because it extends IllegalArgumentException, so callers need not declare it.
     */
    public UnsupportedInvitationSource(String msg) {
        super(msg);
    }
}
