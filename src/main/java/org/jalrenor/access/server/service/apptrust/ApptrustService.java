package org.jalrenor.access.server.service.apptrust;

import org.jalrenor.access.server.service.apptrust.model.ActivityLogRequestModel;

/**
 * Single entry point for sending audit records to AppTrust from this server.
 */
public interface ApptrustService {
    /**
     * Adds an activity log entry to the AppTrust audit log from a structured request model.
     *
     * @param request The activity log request model containing all the metadata and additional data
     */
    void addActivityLog(ActivityLogRequestModel request);
}
