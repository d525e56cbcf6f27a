/*
 * Runs the startup environment preparation on a temporary home left at an older environment
 * version, then inspects the rewritten files. Each test writes a logback.xml and an
 * access.env.version file into the home, calls prepareEnvironment, and asserts on what the
 * migration left behind. The first test also loads the migrated logback.xml into a fresh logback
 * context. It then logs through two named loggers to show the configuration loads without error
 * statuses and writes to its new log files.
 */
package org.jalrenor.access.migration;

import static org.assertj.core.api.Assertions.assertThat;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.util.LogbackMDCAdapter;
import ch.qos.logback.core.status.Status;
import ch.qos.logback.core.status.StatusUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.startup.AccessServerStartupFacade;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigMigrationRunnerTest {

    /**
     * A home left at environment version 5 is migrated at start; its logback.xml then names the logging classes of
     * the maker's library, and logback must load them (it reports an ERROR status for a class it cannot find).
     */
    @Test
    void migratesAnOldHomeWhoseLogbackXmlThenLoads(@TempDir Path homeDir) throws Exception {
        AccessHome home = new AccessHome(homeDir.toFile());
        // Both files must exist before prepareEnvironment runs, so that it finds a home at version
        // 5 with the old logging layout.
        Files.writeString(home.getLoggerConfigFile().toPath(), """
                <configuration>
                    <property name="log.dir" value="${jfrog.access.home}/logs"/>
                    <property name="log.dir.archived" value="${log.dir}/archived"/>
                    <property name="access.usage.dir" value="${jfrog.access.home}/var/usage"/>
                    <property name="access.usage.dir.archived" value="${access.usage.dir}/archived"/>
                    <appender name="FILE" class="ch.qos.logback.core.FileAppender">
                        <File>${log.dir}/access-service.log</File>
                        <encoder><pattern>%d %m%n</pattern></encoder>
                    </appender>
                    <logger name="org.flywaydb" level="WARN"/>
                    <root level="INFO"><appender-ref ref="FILE"/></root>
                </configuration>
                """);
        Files.writeString(home.getDataDir().toPath().resolve("access.env.version"), "5");

        AccessServerStartupFacade.get().prepareEnvironment(home, null);

        // The version file is expected to end at 14, so this value must change whenever a later
        // migration step is added.
        assertThat(home.getDataDir().toPath().resolve("access.env.version")).hasContent("14");
        // A separate context keeps the test's own logging untouched. A context created by hand has
        // no MDC adapter, so one is set before configuring.
        LoggerContext logging = new LoggerContext();
        logging.setMDCAdapter(new LogbackMDCAdapter());
        // The migrated config builds its log paths from this property. Setting it to the temp home
        // puts the log files where the final assertions read them.
        logging.putProperty("jfrog.access.home", homeDir.toString());
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(logging);
        configurator.doConfigure(home.getLoggerConfigFile());
        logging.getLogger("THREAD_DUMP").info("dump");
        // Logging an exception checks that the migrated METRICS appender writes the stack trace
        // line, not only the message.
        logging.getLogger("METRICS").info("metric", new IllegalStateException("failed"));
        // Stopping the context closes the file appenders so their output is on disk before the
        // files are read.
        logging.stop();

        assertThat(Files.readString(home.getLoggerConfigFile().toPath())).contains("FixedWindowWithDateRollingPolicy",
                "SizeAndIntervalTriggeringPolicy", "BackTracePatternLayout");
        // Level 0 as the threshold covers every status since the context started. Any ERROR, such
        // as a class named in logback.xml that cannot be loaded, fails the test.
        assertThat(new StatusUtil(logging).getHighestLevel(0)).isLessThan(Status.ERROR);
        assertThat(homeDir.resolve("logs/access-thread-dump.log")).content().contains("dump");
        assertThat(homeDir.resolve("logs/access-metrics.log")).content().contains("metric", "IllegalStateException: failed");
    }

    /**
     * A home at environment version 8 whose logback.xml holds its own conversion rule before the trace id rule that
     * version 9 adds again: its own rule stays, and the trace id rule is there once.
     */
    @Test
    void readdedConversionRuleReplacesOnlyTheRuleWithItsWord(@TempDir Path homeDir) throws Exception {
        AccessHome home = new AccessHome(homeDir.toFile());
        Files.writeString(home.getLoggerConfigFile().toPath(), """
                <configuration>
                    <conversionRule conversionWord="host" class="ch.qos.logback.classic.pattern.LocalSequenceNumberConverter"/>
                    <conversionRule conversionWord="formattedCustomUberTraceId"
                                    class="org.jalrenor.access.server.logging.converter.TraceIdCustomConverter"/>
                    <appender name="FILE" class="ch.qos.logback.core.FileAppender">
                        <File>${log.dir}/access-service.log</File>
                        <encoder><pattern>%host %d [%formattedCustomUberTraceId] %m%n</pattern></encoder>
                    </appender>
                    <logger name="org.flywaydb" level="WARN"/>
                    <root level="INFO"><appender-ref ref="FILE"/></root>
                </configuration>
                """);
        // Version 8 makes the migration run the step that adds the trace id conversion rule again.
        Files.writeString(home.getDataDir().toPath().resolve("access.env.version"), "8");

        AccessServerStartupFacade.get().prepareEnvironment(home, null);

        String logback = Files.readString(home.getLoggerConfigFile().toPath());
        assertThat(logback).contains("conversionWord=\"host\"");
        // The limit of -1 keeps trailing empty pieces, so two pieces means the trace id rule
        // occurs exactly once, wherever it sits in the file.
        assertThat(logback.split("conversionWord=\"formattedCustomUberTraceId\"", -1)).hasSize(2);
    }
}
