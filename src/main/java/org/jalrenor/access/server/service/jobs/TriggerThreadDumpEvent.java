/*
 * Event carrying the reason text logged above a triggered dump.
 */
package org.jalrenor.access.server.service.jobs;

public record TriggerThreadDumpEvent(String reason) {
}
