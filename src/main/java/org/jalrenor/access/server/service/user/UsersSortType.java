package org.jalrenor.access.server.service.user;

/**
 * How a user search is ordered.
 */
public enum UsersSortType {
    USERNAME,
    LAST_LOGIN_TIME
}
