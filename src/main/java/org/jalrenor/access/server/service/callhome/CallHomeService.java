package org.jalrenor.access.server.service.callhome;

import jakarta.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@Deprecated(forRemoval = true)
public class CallHomeService {

    private final AccessInternalConfigurationService accessConfigService;
    private final TaskScheduler taskScheduler;
    private final MultiTenantService multiTenantService;
    private final DistributedCallHomeServiceJob job;

    @Autowired
    public CallHomeService(AccessInternalConfigurationService accessConfigService,
                           TaskScheduler taskScheduler,
                           MultiTenantService multiTenantService,
                           DistributedCallHomeServiceJob job) {
        this.accessConfigService = accessConfigService;
        this.taskScheduler = taskScheduler;
        this.job = job;
        this.multiTenantService = multiTenantService;
    }

    /**
     * Runs once after injection. When the job scheduler is enabled, DistributedCallHomeServiceJob
     * does the scheduling, so this returns without registering anything. Otherwise the cron is
     * read now and again on each change of taskSendUsageCron.
     */
    @PostConstruct
    private void init() {
        if (accessConfigService.getSystemConfiguration().getJobSchedulerConfig().isEnabled()) {
            //Jobs are scheduled elsewhere
            return;
        }
        accessConfigService.registerAndExecute(AccessConfigurationKey.taskSendUsageCron, diffResult -> {
            // Checked inside the callback, so it applies on every configuration change and not
            // only at startup.
            if (multiTenantService.isEnabled()) {
                log.debug("Multi tenant is enabled, skipping usage stats task.");
                return;
            }

            String cron = diffResult.getNewConfiguration().getTask().getSendUsageCron();
            // A cron value of "-" turns the task off.
            if (!"-".equals(cron)) {
                log.debug("Scheduling task for sending usage stats using cron expression: {}", cron);
                Trigger trigger = new CronTrigger(cron);
                taskScheduler.schedule(job::send, trigger);
            } else {
                log.debug("Task for sending usage stats is disabled.");
            }
        });
    }
}
