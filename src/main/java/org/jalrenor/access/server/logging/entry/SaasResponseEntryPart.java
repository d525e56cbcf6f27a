/*
 * Response half of the incoming log entry. The Z in the dateTime pattern is a quoted literal, so
 * it is printed as is and not worked out from the value's zone.
 */
package org.jalrenor.access.server.logging.entry;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Date;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
@JsonNaming(PropertyNamingStrategies.LowerCaseStrategy.class)
public class SaasResponseEntryPart {

    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    private Date dateTime;
    private long length;
    private String status;
    private long duration;
}
