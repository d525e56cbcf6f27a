/*
 * Holds the outgoing-response part of a log entry, which Jackson writes with lower-cased keys such
 * as datetime, and a millisecond timestamp ending in a literal Z.
 */
package org.jalrenor.access.server.logging.entry;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Date;

import lombok.Builder;

@JsonNaming(value = PropertyNamingStrategies.LowerCaseStrategy.class)
@Builder
public record SaasResponseOutEntryPart(
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    Date dateTime,
    long length,
    String status,
    String message,
    long duration
) {
    /**
     * Restates the format because a record component's annotation is not carried onto an accessor
     * declared by hand.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    public Date dateTime() {
        return dateTime;
    }
}
