/*
 * Declares an empty class with no fields or methods.
 */
package org.jalrenor.access.server.service.auth;

public class InvalidateTokensCache {
}
