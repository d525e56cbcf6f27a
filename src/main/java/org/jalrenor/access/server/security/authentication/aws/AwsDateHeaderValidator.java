/*
 * Rejects an x-amz-date header that does not parse in the compact UTC form or that falls outside
 * the last twelve hours.
 */
package org.jalrenor.access.server.security.authentication.aws;

import lombok.extern.slf4j.Slf4j;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AwsDateHeaderValidator implements AwsHeaderValidator {
    private static final DateTimeFormatter timeFormatter =
            DateTimeFormat.forPattern("yyyyMMdd'T'HHmmss'Z'").withZoneUTC();

    @Override
    public void validate(String date) {
        DateTime dateTime;
        try {
            log.trace("Parsing date {}", date);
            // Any parse failure becomes the same Invalid date error.
            dateTime = timeFormatter.parseDateTime(date);
        } catch (Exception e) {
            log.debug("Could not parse date `{}`", date);
            throw new AwsHeaderValidationException("Invalid date");
        }
        // Both bounds are strict: a value in the future, exactly now, or 13 hours old is rejected,
        // while one 2 hours old passes.
        if (!dateTime.isBeforeNow() || !dateTime.isAfter(DateTime.now().minusHours(12))) {
            log.debug("Got invalid date `{}`", date);
            throw new AwsHeaderValidationException("Invalid date");
        }
    }

    @Override
    public String getHeaderName() {
        return "x-amz-date";
    }
}
