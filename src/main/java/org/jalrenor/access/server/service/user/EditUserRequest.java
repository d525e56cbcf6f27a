/*
 * Carries a partial user update, with an accessor for each field generated by Lombok; isEmpty
 * tells whether any field was set at all.
 */
package org.jalrenor.access.server.service.user;

import lombok.Data;

/**
 * A partial update of a user: only the fields that are set (non-null) change.
 */
@Data
public class EditUserRequest {
    private String email;
    private String password;
    private Boolean internalPasswordDisabled;
    private Boolean admin;
    private Boolean profileUpdatable;
    private Boolean disableUiAccess;
    private String ssh;
    private Boolean policyManager;
    private Boolean policyViewer;
    private Boolean watchManager;
    private Boolean reportsManager;
    private Boolean platformAuditor;
    private Boolean manageWebhook;
    private Boolean resourcesManager;

    /**
     * Checks whether fields are set, not their values: a request that only sets admin to false is
     * not empty, because a Boolean false is non-null.
     */
    public boolean isEmpty() {
        return email == null && password == null && internalPasswordDisabled == null && admin == null
                && profileUpdatable == null && disableUiAccess == null && ssh == null && policyManager == null
                && policyViewer == null && watchManager == null && reportsManager == null && platformAuditor == null
                && manageWebhook == null && resourcesManager == null;
    }
}
