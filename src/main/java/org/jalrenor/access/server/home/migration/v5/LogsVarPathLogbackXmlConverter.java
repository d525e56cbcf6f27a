/*
 * Replaces the environment's logback document wholesale with the default logback.xml from the
 * classpath, so any loggers or appenders it held are discarded rather than merged.
 */
package org.jalrenor.access.server.home.migration.v5;

import java.io.IOException;
import java.io.InputStream;

import org.jdom2.Document;
import org.jalrenor.access.server.home.migration.EnvironmentConfig;
import org.jalrenor.access.server.home.migration.EnvironmentConverter;
import org.jalrenor.common.XmlUtils;

public class LogsVarPathLogbackXmlConverter implements EnvironmentConverter {

    @Override
    public void convert(EnvironmentConfig config) {
        config.setLogback(getNewLogbackXml());
    }

    private Document getNewLogbackXml() {
        // The stream is closed once parsing ends, and an IOException from reading or closing
        // becomes an unchecked IllegalStateException.
        try (InputStream stream = LogsVarPathLogbackXmlConverter.class.getResourceAsStream("/default/logback.xml")) {
            return XmlUtils.parse(stream);
        } catch (IOException e) {
            throw new IllegalStateException("Could not get default logback.xml file.", e);
        }
    }
}
