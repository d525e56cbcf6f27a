/*
 * Immutable snapshot of one tenant's current observers, total connects and cancels.
 */
package org.jalrenor.access.server.service.metrics.providers;

public record StreamMetric(long connectedObservers, long connectTotal, long cancelledTotal) {}
