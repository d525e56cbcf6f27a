/*
 * Accepts every event when JSON logging is enabled for the Logback context and denies it
 * otherwise, the reverse of ConsoleStandardLoggingFilter.
 */
package org.jalrenor.access.server.logging.filters;

import ch.qos.logback.core.filter.AbstractMatcherFilter;
import ch.qos.logback.core.spi.FilterReply;

import org.jalrenor.access.server.logging.utils.LoggingUtils;

public class ConsoleJsonLoggingFilter<E> extends AbstractMatcherFilter<E> {

    @Override
    public FilterReply decide(E event) {
        return LoggingUtils.isJsonLoggingEnabled(context)
                ? FilterReply.ACCEPT
                : FilterReply.DENY;
    }
}
