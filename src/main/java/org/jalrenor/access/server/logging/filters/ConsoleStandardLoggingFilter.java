/*
 * Accepts events only while JSON logging is disabled for the Logback context, mirroring
 * ConsoleJsonLoggingFilter so two appenders using both print each event in one format.
 */
package org.jalrenor.access.server.logging.filters;

import ch.qos.logback.core.filter.AbstractMatcherFilter;
import ch.qos.logback.core.spi.FilterReply;

import org.jalrenor.access.server.logging.utils.LoggingUtils;

public class ConsoleStandardLoggingFilter<E> extends AbstractMatcherFilter<E>  {

    @Override
    public FilterReply decide(E event) {
        return LoggingUtils.isJsonLoggingEnabled(context)
                ? FilterReply.DENY
                : FilterReply.ACCEPT;
    }
}
