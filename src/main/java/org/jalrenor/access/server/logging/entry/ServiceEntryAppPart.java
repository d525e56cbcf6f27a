/*
 * Holds the fields of a general service log line, such as service, level, source class and line,
 * thread, message and tenant. Jackson writes them with lower-cased keys, except where explicit
 * names override them.
 */
package org.jalrenor.access.server.logging.entry;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Date;

import lombok.Builder;
import lombok.Getter;

@Getter
@JsonNaming(
    value = PropertyNamingStrategies.LowerCaseStrategy.class
)
@Builder
public class ServiceEntryAppPart {
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    private Date dateTime;
    private String service;
    private String logLevel;
    /**
     * Written as trace_id with an underscore, unlike the traceid key in the security audit part.
     */
    @JsonProperty("trace_id")
    private String traceId;
    /**
     * The JSON key is class, which cannot be a Java field name, so the field is named className.
     */
    @JsonProperty("class")
    private String className;
    private String line;
    private String thread;
    private String message;
    @JsonProperty("tenantid")
    private String tenantId;
}
