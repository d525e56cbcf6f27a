/*
 * Builds the JSON-ready record for one incoming request from a Logback event, reading every value
 * from the event's MDC map. The static factory tags the record with the REQUEST_LOG name and fills
 * its request and response parts through two helpers. Jackson writes the fields in the order
 * log_name, request, response.
 */
package org.jalrenor.access.server.logging.entry;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Date;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

import org.jalrenor.access.server.logging.SaasLogNames;

@Getter
@Builder
@JsonPropertyOrder({"log_name", "request", "response"})
@JsonNaming(PropertyNamingStrategies.LowerCaseStrategy.class)
public class SaasRequestEntryLog {

    // LowerCaseStrategy would render logName as "logname", so the explicit name keeps the
    // underscore.
    @JsonProperty("log_name")
    private String logName;
    private SaasRequestEntryPart request;
    private SaasResponseEntryPart response;

    /**
     * Generate SaasRequestEntryLog from ILoggingEvent
     *
     * @param event ILoggingEvent that conatins Mapped logs
     * @return SaasRequestEntryLog represents the full request log
     */
    public static SaasRequestEntryLog getSaasRequestEntryLog(ILoggingEvent event) {
        return SaasRequestEntryLog.builder()
                .logName(SaasLogNames.REQUEST_LOG.getLogName())
                .request(getRequestEntryPart(event))
                .response(getResponseEntryPart(event))
                .build();
    }

    // The MDC keys must already be set when the event is logged. Long.parseLong throws
    // NumberFormatException if req.contentLength is missing (null) or not numeric, and that fails
    // the whole entry.
    private static SaasRequestEntryPart getRequestEntryPart(ILoggingEvent event) {
        Map<String, String> map = event.getMDCPropertyMap();
        return SaasRequestEntryPart.builder()
                .traceId(map.get("uber-trace-id"))
                .client(map.get("req.remoteAddress"))
                .user(map.get("req.username"))
                .method(map.get("req.method"))
                .path(map.get("req.path"))
                .tenantId(map.get("tenantid"))
                .length(Long.parseLong(map.get("req.contentLength")))
                .userAgent(map.get("req.userAgent"))
                .build();
    }

    // The date comes from the event's timestamp, not from the MDC. The status is read from
    // req.status and kept as text. res.contentLength and req.duration are parsed the same way as
    // the request length and fail in the same way when absent.
    private static SaasResponseEntryPart getResponseEntryPart(ILoggingEvent event) {
        Map<String, String> map = event.getMDCPropertyMap();
        return SaasResponseEntryPart.builder()
                .dateTime(new Date(event.getTimeStamp()))
                .length(Long.parseLong(map.get("res.contentLength")))
                .status(map.get("req.status"))
                .duration(Long.parseLong(map.get("req.duration")))
                .build();
    }
}
