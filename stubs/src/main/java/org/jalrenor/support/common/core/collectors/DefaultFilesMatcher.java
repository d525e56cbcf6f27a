// Stand-in for the platform's support-bundle library: selects the log files last modified on a day
// from the configured start date to the configured end date (both days included).
package org.jalrenor.support.common.core.collectors;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.jalrenor.support.common.config.SystemLogsConfiguration;

public class DefaultFilesMatcher {

    public boolean isMatch(Path filePath, SystemLogsConfiguration configuration) {
        LocalDate modified;
        try {
            modified = LocalDate.ofInstant(Files.getLastModifiedTime(filePath).toInstant(), ZoneId.systemDefault());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return (configuration.getStartDate() == null || !modified.isBefore(day(configuration.getStartDate())))
                && (configuration.getEndDate() == null || !modified.isAfter(day(configuration.getEndDate())));
    }

    private static LocalDate day(Date date) {
        return LocalDate.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }
}
