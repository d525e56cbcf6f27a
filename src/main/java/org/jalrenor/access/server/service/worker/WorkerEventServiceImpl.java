/*
 * Builds the worker event definitions once at startup from classpath resources, one folder per
 * name in EVENT_LIST. For each event, metadata.json is parsed with Jackson into a definition,
 * three text files are read as strings, and a new definition is assembled that mixes both. Every
 * read goes through withClassLoaderStream, which turns a missing resource or an I/O or parse error
 * into InvalidWorkerEventDefinition. Lombok's class-level @Getter supplies getEvents(), which
 * returns null until loadEvents has run.
 */
package org.jalrenor.access.server.service.worker;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Service for loading Worker Event definitions from the classpath resources.
 * Events are loaded for each name in {@link WorkerEventService#EVENT_LIST}.
 */
@Slf4j
@Service
@Getter
public class WorkerEventServiceImpl implements WorkerEventService {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Paths are built as EVENTS_PATH + name + suffix, so for example the metadata of
     * BEFORE_CREATE_TOKEN is read from worker-events/BEFORE_CREATE_TOKEN/metadata.json.
     */
    private static final String EVENTS_PATH = "worker-events/";
    private static final String METADATA_PATH = "/metadata.json";
    private static final String PAYLOAD_DOCUMENTATION_PATH = "/payloadDocumentation.ts_template";
    private static final String SAMPLE_PAYLOAD_PATH = "/samplePayload.json";
    private static final String SAMPLE_CODE_PATH = "/sampleCode.ts_template";

    /**
     * List of worker events.
     */
    private List<WorkerEventDefinition> events;

    /**
     * Runs once after Spring builds the bean. Any missing or malformed resource throws here and so
     * fails bean initialization.
     */
    @PostConstruct
    public void loadEvents() {
        // The result is an unmodifiable list in EVENT_LIST order.
        events = EVENT_LIST.stream()
                .map(this::loadEventDefinition)
                .toList();
    }

    /**
     * Loads an event definition from the classpath resources.
     */
    WorkerEventDefinition loadEventDefinition(String name) {
        var parsed = parseEventMetadata(name);
        var payloadDocumentation = readStringFromClassLoader(EVENTS_PATH + name + PAYLOAD_DOCUMENTATION_PATH, name);
        var sample = new WorkerEventDefinition.WorkerActionSample(
                readStringFromClassLoader(EVENTS_PATH + name + SAMPLE_PAYLOAD_PATH, name),
                readStringFromClassLoader(EVENTS_PATH + name + SAMPLE_CODE_PATH, name)
        );

        // name and service come from the event name and SERVICE_NAME, and sample and
        // payloadDocumentation come from the text files. Any values for those fields in
        // metadata.json are therefore ignored.
        return new WorkerEventDefinition(
                name,
                SERVICE_NAME,
                parsed.meta(),
                sample,
                payloadDocumentation,
                parsed.supportProjects(),
                parsed.isAsync(),
                parsed.filterType(),
                parsed.mandatoryFilter(),
                parsed.executionRequestType()
        );
    }

    /**
     * The one-element array lets the lambda hand back its result, since captured locals must be
     * effectively final. new String(byte[]) decodes with the platform default charset.
     */
    private static String readStringFromClassLoader(String path, String event) {
        String[] content = {null};
        withClassLoaderStream(path, event, stream -> content[0] = new String(stream.readAllBytes()));
        return content[0];
    }

    private static WorkerEventDefinition parseEventMetadata(String event) {
        WorkerEventDefinition[] content = {null};
        // Jackson's parse errors are IOExceptions, so malformed JSON also surfaces as
        // InvalidWorkerEventDefinition that names the event.
        withClassLoaderStream(EVENTS_PATH + event + METADATA_PATH, event, stream -> content[0] = MAPPER.readValue(stream, WorkerEventDefinition.class));
        return content[0];
    }

    /**
     * Resolves the path through the thread context class loader, so it carries no leading slash.
     * Try-with-resources closes the stream after the consumer returns or throws.
     */
    private static void withClassLoaderStream(String path, String event, StreamConsumer consumer) {
        try (InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            // A null stream means the resource does not exist, which is reported with the path
            // rather than the event name.
            if (stream == null) {
                throw new InvalidWorkerEventDefinition("Path not found: " + path);
            }
            consumer.accept(stream);
        } catch (IOException e) {
            throw new InvalidWorkerEventDefinition("Failed to read worker event: " + event, e);
        }
    }

    /**
     * Works like a Consumer but may throw IOException, so reading and parsing code stays inside
     * withClassLoaderStream's catch.
     */
    private interface StreamConsumer {
        void accept(InputStream stream) throws IOException;
    }
}
