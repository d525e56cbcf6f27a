package org.jalrenor.access.model;

/**
 * The column users are listed by.
 */
public enum UserSort {
    USERNAME,
    LAST_LOGIN_MILLIS
}
