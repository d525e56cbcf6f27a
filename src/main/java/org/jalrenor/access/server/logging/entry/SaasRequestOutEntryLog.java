/*
 * Builds the JSON-ready record for one outgoing call from the out.req and out.res MDC keys of a
 * Logback event, and tags it with the REQUEST_OUT_LOG name. The class uses snake_case naming, so
 * logName serializes as log_name without an explicit annotation, and Jackson writes the fields in
 * the order log_name, request, response.
 */
package org.jalrenor.access.server.logging.entry;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Date;
import java.util.Map;

import lombok.Builder;
import lombok.Data;

import org.jalrenor.access.server.logging.SaasLogNames;

@Data
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonPropertyOrder({"log_name", "request", "response"})
public final class SaasRequestOutEntryLog {

    private final String logName;
    private final SaasRequestOutEntryPart request;
    private final SaasResponseOutEntryPart response;

    /**
     * Generate SaasRequestOutEntryLog from ILoggingEvent
     *
     * @param event ILoggingEvent that conatins Mapped logs
     * @return SaasRequestOutEntryLog represents the outgoing request log
     */
    public static SaasRequestOutEntryLog getSaasRequestOutEntryLog(ILoggingEvent event) {
        return SaasRequestOutEntryLog.builder()
                .logName(SaasLogNames.REQUEST_OUT_LOG.getLogName())
                .request(getRequestEntryPart(event))
                .response(getResponseEntryPart(event))
                .build();
    }

    // The path field is filled from out.req.url. Parsing out.req.contentLength throws
    // NumberFormatException when the key is absent or not a number.
    private static SaasRequestOutEntryPart getRequestEntryPart(ILoggingEvent event) {
        Map<String, String> map = event.getMDCPropertyMap();
        return SaasRequestOutEntryPart.builder()
                .traceId(map.get("uber-trace-id"))
                .method(map.get("out.req.method"))
                .path(map.get("out.req.url"))
                .tenantId(map.get("tenantid"))
                .length(Long.parseLong(map.get("out.req.contentLength")))
                .build();
    }

    // Unlike the incoming response, this one also carries out.res.message. Its status and duration
    // come from out.res keys, and the duration must parse as a long.
    private static SaasResponseOutEntryPart getResponseEntryPart(ILoggingEvent event) {
        Map<String, String> map = event.getMDCPropertyMap();
        return SaasResponseOutEntryPart.builder()
                .dateTime(new Date(event.getTimeStamp()))
                .length(Long.parseLong(map.get("out.res.contentLength")))
                .status(map.get("out.res.status"))
                .message(map.get("out.res.message"))
                .duration(Long.parseLong(map.get("out.res.duration")))
                .build();
    }
}
