package org.jalrenor.access.server.db.service;

/**
 * Startup check that the database still sorts and compares text as it did when the schema was
 * created.
 */
public interface DbCompatibilityCheck {
    void check();
}
