/*
 * Defines the Spring task scheduler bean and turns on async method execution. The pool size
 * depends on tenant mode: a fixed 9 threads when multi-tenancy is enabled, otherwise the scheduler
 * thread pool size from the internal configuration.
 */
package org.jalrenor.access.server.service.spring;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
@EnableAsync
@Slf4j
class ServiceConfigFactory {

    @Bean
    public TaskScheduler taskScheduler(AccessInternalConfigurationService configService,
                                       MultiTenantService multiTenantService) {
        // The configuration lookup runs only in single-tenant mode, so multi-tenant startup never
        // reads the task setting.
        int poolSize = multiTenantService.isEnabled() ? 9 : configService.getConfiguration().getTask().getSchedulerThreadPoolSize();
        log.info("Initializing task scheduler with {} threads", poolSize);
        ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
        taskScheduler.setPoolSize(poolSize);
        // Daemon threads do not keep the JVM running at shutdown.
        taskScheduler.setDaemon(true);
        taskScheduler.setThreadNamePrefix("jf-access-task");
        return taskScheduler;
    }
}
