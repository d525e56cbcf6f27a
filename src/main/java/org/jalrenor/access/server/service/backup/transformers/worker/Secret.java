/*
 * Holds one named secret value plus its salt, the hex IV.
 */
package org.jalrenor.access.server.service.backup.transformers.worker;

public record Secret(String key, String value, String salt) {
}
