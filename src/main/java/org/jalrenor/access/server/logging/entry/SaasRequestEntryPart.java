/*
 * Request half of the incoming log entry. Lower-case naming turns userAgent into "useragent",
 * while traceId is written as "trace-id".
 */
package org.jalrenor.access.server.logging.entry;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
@JsonNaming(PropertyNamingStrategies.LowerCaseStrategy.class)
public class SaasRequestEntryPart {

    private String client;
    private String userAgent;
    @JsonProperty("trace-id")
    private String traceId;
    private String user;
    private String method;
    private String path;
    private long length;
    @JsonProperty("tenantid")
    private String tenantId;
}
