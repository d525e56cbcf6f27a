/*
 * Sets the archive file-name pattern of the REQUEST_OUT appender in the logback document by
 * following a child-element path from the appender.
 */
package org.jalrenor.access.server.home.migration.v13;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jalrenor.access.server.home.migration.EnvironmentConfig;
import org.jalrenor.access.server.home.migration.EnvironmentConverter;
import org.jalrenor.access.server.home.migration.LogbackConvertorUtils;

@Slf4j
public class LogbackConverterFixRequestOutLogger implements EnvironmentConverter {

    static final String APPENDER_NAME = "REQUEST_OUT";

    @Override
    public void convert(EnvironmentConfig config) {
        Document logback = config.getLogback();
        Element root = logback.getRootElement();
        // Path of nested child elements under the appender: rollingPolicy, then its
        // FileNamePattern.
        var path = List.of("rollingPolicy", "FileNamePattern");
        try {
            // Same archive pattern that the request-out appender is created with, so appenders of
            // either shape end up with matching archive names.
            LogbackConvertorUtils.modifyAppenderAttributeByPath(root, APPENDER_NAME, path, "${log.dir.archived}/access-request-out.%i.log.gz");
        } catch (NullPointerException e) {
            log.error("migration of logback.xml didn't went as expected");
            log.info(e.getMessage(), e);
            log.info("path is: {}", path);
        }
    }
}
