/*
 * Columns that a page of projects can be sorted by.
 */
package org.jalrenor.access.server.service.projects;

public enum ProjectRequestSortField {
    KEY,
    NAME,
    CREATED
}
