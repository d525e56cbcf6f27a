package org.jalrenor.access.server.logging.layout;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.CoreConstants;
import ch.qos.logback.core.LayoutBase;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.JsonUtils;

/**
 * Base JSON layout.
 */
@Slf4j
public abstract class BaseJsonLayout extends LayoutBase<ILoggingEvent> {

    /**
     * Serialize data struct into a json string.
     *
     * @param data The data that must be serialized
     * @return string representation of log entry
     */
    public String serialize(Object data) {
        log.trace("Converting log data to string");
        String finalLog = JsonUtils.getInstance().valueToString(data);
        log.trace("Finished log data to string");
        // Each entry ends with the platform line separator, so the output holds one JSON document
        // per line.
        return finalLog + CoreConstants.LINE_SEPARATOR;
    }

    /**
     * Appenders and encoders may use this to label the output; every subclass produces JSON.
     */
    @Override
    public String getContentType() {
        return "application/json";
    }

}
