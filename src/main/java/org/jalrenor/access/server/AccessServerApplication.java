package org.jalrenor.access.server;

import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.startup.AccessServerStartupFacade;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the access server: finds and prepares the home, registers it as a bean before the context
 * is refreshed (conditions read it while the configuration classes are parsed), then runs the
 * application over the program's packages.
 */
@SpringBootApplication(scanBasePackages = "org.jalrenor.access")
public class AccessServerApplication {

    public static void main(String[] args) {
        application().run(args);
    }

    public static SpringApplication application() {
        SpringApplication application = new SpringApplication(AccessServerApplication.class);
        application.addInitializers(context -> {
            AccessServerStartupFacade facade = AccessServerStartupFacade.get();
            AccessHome accessHome = facade.getAccessHomeFinder().find(context);
            facade.prepareEnvironment(accessHome, context);
            context.getBeanFactory().registerSingleton("accessHome", accessHome);
        });
        return application;
    }
}
