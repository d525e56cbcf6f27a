/*
 * Turns a Logback event into a service log record that Jackson can serialize. The record is a
 * fixed log name plus an app part holding the time, level, trace and tenant ids from MDC, the
 * caller's class and line, the thread and the message. Jackson writes fields with lowercase naming
 * and puts log_name before app. When the event carries a stack trace, it is appended to the
 * message.
 */
package org.jalrenor.access.server.logging.entry;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.CoreConstants;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Date;
import java.util.Optional;

import lombok.Builder;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.logging.SaasLogNames;

@Builder
@JsonNaming(PropertyNamingStrategies.LowerCaseStrategy.class)
@JsonPropertyOrder({"log_name", "app"})
@Getter
public class ServiceEntryLog {

    // Same MDC key literal that TenantIdConverter reads, so the JSON record and pattern-based
    // output show the same tenant.
    public static final String TENANT_ID_KEY = "tenantid";

    @JsonProperty("log_name")
    private String logName;
    private ServiceEntryAppPart app;

    // Reads the caller data at index 0, so an event with no caller frames throws. className is
    // filled from that frame's class name. traceId and tenantId are null when their MDC keys are
    // absent.
    public static ServiceEntryLog getServiceEntryLog(ILoggingEvent event) {
        return ServiceEntryLog.builder()
                .logName(SaasLogNames.SERVICE_LOG.getLogName())
                .app(ServiceEntryAppPart.builder()
                        .dateTime(new Date(event.getTimeStamp()))
                        .service("jfac")
                        .logLevel(event.getLevel().levelStr)
                        .traceId(event.getMDCPropertyMap().get("uber-trace-id"))
                        .className(event.getCallerData()[0].getClassName())
                        .line(String.valueOf(event.getCallerData()[0].getLineNumber()))
                        .thread(event.getThreadName())
                        .message(getFinalMessage(event))
                        .tenantId(event.getMDCPropertyMap().get(TENANT_ID_KEY))
                        .build())
                .build();
    }

    private static String getFinalMessage(ILoggingEvent event) {
        String formattedMessage = event.getFormattedMessage();

        // If the event has a throwable whose rendered trace is not blank, the result is the
        // formatted message, a line separator, then the trace. Otherwise it is the formatted
        // message alone. For example, "failed" with an exception becomes "failed", a new line,
        // then the stack trace.
        return Optional.ofNullable(event.getThrowableProxy())
                .map(ThrowableProxyUtil::asString)
                .filter(StringUtils::isNotBlank)
                .map(stackTrace -> formattedMessage + CoreConstants.LINE_SEPARATOR + stackTrace)
                .orElse(formattedMessage);
    }
}
