/*
 * Factory for a connection to one vault; the HTTP builder argument may be null.
 */
package org.jalrenor.access.server.service.secrets;

import jakarta.annotation.Nullable;

import org.jalrenor.client5.http.HttpBuilder;
import org.springframework.scheduling.TaskScheduler;

public interface VaultConfiguration {
    VaultConnection createConnection(@Nullable HttpBuilder httpClient, TaskScheduler taskScheduler);
}
