package org.jalrenor.access.server;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.startup.AccessServerStartupFacade;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the access server: finds and prepares the home, logs as the home's logback.xml says, registers the
 * home as a bean before the context is refreshed (conditions read it while the configuration classes are
 * parsed), then runs the application over the program's packages.
 */
@SpringBootApplication(scanBasePackages = "org.jalrenor.access")
public class AccessServerApplication {

    private static AccessHome loggingHome;

    public static void main(String[] args) {
        application().run(args);
    }

    public static SpringApplication application() {
        SpringApplication application = new SpringApplication(AccessServerApplication.class);
        application.addInitializers(context -> {
            AccessServerStartupFacade facade = AccessServerStartupFacade.get();
            AccessHome accessHome = facade.getAccessHomeFinder().find(context);
            facade.prepareEnvironment(accessHome, context);
            configureLogging(accessHome);
            context.getBeanFactory().registerSingleton("accessHome", accessHome);
        });
        return application;
    }

    /**
     * Reconfigures logback from the home's logback.xml (written by prepareEnvironment when missing); the file
     * finds the home, and so its logs folder, through the jfrog.access.home property. Logging is process-wide: a
     * further start in the same JVM (tests, a second node) keeps logging to the first start's home.
     */
    private static synchronized void configureLogging(AccessHome accessHome) {
        if (loggingHome == null) {
            loggingHome = accessHome;
        }
        if (LoggerFactory.getILoggerFactory() instanceof LoggerContext loggerContext) {
            loggerContext.reset();
            loggerContext.putProperty("jfrog.access.home", loggingHome.getHomeDir().getAbsolutePath());
            JoranConfigurator configurator = new JoranConfigurator();
            configurator.setContext(loggerContext);
            try {
                configurator.doConfigure(loggingHome.getLoggerConfigFile());
            } catch (JoranException e) {
                throw new IllegalStateException("Failed to configure logging from " + loggingHome.getLoggerConfigFile(), e);
            }
        }
    }
}
