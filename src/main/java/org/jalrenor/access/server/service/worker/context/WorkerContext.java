/*
 * Immutable, builder-created holder for the call-depth header value that worker payloads forward.
 */
package org.jalrenor.access.server.service.worker.context;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public final class WorkerContext {
    private final String callDepthHeaderValue;
}
