/*
 * Selects access log files for the bundle: a file must pass the default matcher first and then the
 * name patterns below.
 */
package org.jalrenor.access.server.service.support;

import java.nio.file.Path;

import org.jalrenor.support.common.config.SystemLogsConfiguration;
import org.jalrenor.support.common.core.collectors.DefaultFilesMatcher;

/**
 * The log files that should be added to the bundle.
 */
public class AccessLogsMatcher extends DefaultFilesMatcher {

    private static final String ACCESS_LOG_PATTERN = "access-.+\\.log(\\.gz)?";
    private static final String ACCESS_AUDIT_PATTERN = "access-.*audit.*\\.log(\\.gz)?";

    @Override
    public boolean isMatch(Path filePath, SystemLogsConfiguration configuration) {
        return super.isMatch(filePath, configuration) && isFileNameMatches(filePath, configuration);
    }

    private boolean isFileNameMatches(Path filePath, SystemLogsConfiguration configuration) {
        String fileName = filePath.getFileName().toString();
        // Names are matched against the whole pattern. With user-name scrubbing on, audit logs are
        // left out: access-request.log.gz is kept, while access-audit.log matches both patterns
        // and is dropped.
        if (configuration.isScrubUserNames()) {
            return fileName.matches(ACCESS_LOG_PATTERN) && !fileName.matches(ACCESS_AUDIT_PATTERN);
        }
        return fileName.matches(ACCESS_LOG_PATTERN);
    }
}
