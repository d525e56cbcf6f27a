/*
 * Immutable description of one worker event. The event's metadata JSON is deserialized straight
 * into this record, then the name, service and resource texts are replaced with values from other
 * sources.
 */
package org.jalrenor.access.server.service.worker;

public record WorkerEventDefinition(String name, String service, WorkerActionMetadata meta, WorkerActionSample sample, String payloadDocumentation, boolean supportProjects, boolean isAsync, FilterType filterType, boolean mandatoryFilter, String executionRequestType) {
    public record WorkerActionMetadata(String description, String docUrl) {
    }

    public record WorkerActionSample(String payload, String code) {
    }

    public enum FilterType {
        repo,
        none,
    }
}
