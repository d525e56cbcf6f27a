/*
 * Gathers access usage and posts it to Artifactory on a cron schedule. The constructor builds its
 * own stats client from the injected handlers. Only when the job scheduler configuration is
 * enabled does it register send under JOB_NAME and bind the cron to the taskSendUsageCron
 * configuration key. send gathers the usage, hands it to the client and logs the outcome once the
 * returned future completes. A failed delivery is logged and never rethrown to the scheduler.
 */
package org.jalrenor.access.server.service.callhome;

import com.jalrenor.commons.multitenantinfra.utils.TenantTaskWrapper;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.jobs.JobScheduler;
import org.jalrenor.access.server.model.mapping.jackson.ModelMappingHelper;
import org.jalrenor.access.server.service.callhome.client.AccessUsage;
import org.jalrenor.access.server.service.callhome.client.ArtifactoryStatsClient;
import org.jalrenor.access.server.service.communication.ArtifactoryRestCommunicationHandler;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.configuration.JobSchedulerConfig;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class DistributedCallHomeServiceJob {

    /**
     * The same name is used to register the job and to schedule its cron, so both calls must keep
     * using this constant.
     */
    public static final String JOB_NAME = "CallHomeServiceJob";

    private final AccessUsageGatherer accessUsageGatherer;
    private final ArtifactoryStatsClient artifactoryStatsClient;

    public DistributedCallHomeServiceJob(JobScheduler jobScheduler, InternalConfigurationServicePool configurationService, AccessUsageGatherer accessUsageGatherer,
                                         ArtifactoryRestCommunicationHandler artifactoryRestCommunicationHandler,
                                         ModelMappingHelper modelMappingHelper,
                                         MultiTenantService multiTenantService, TenantTaskWrapper tenantTaskWrapper) {
        this.accessUsageGatherer = accessUsageGatherer;
        // The client is not injected. It is constructed once per job instance from the
        // communication, mapping and tenant collaborators passed to this constructor.
        this.artifactoryStatsClient = new ArtifactoryStatsClient(artifactoryRestCommunicationHandler, modelMappingHelper, multiTenantService, tenantTaskWrapper);
        JobSchedulerConfig config = configurationService.getSystemConfiguration().getJobSchedulerConfig();
        // When the scheduler is disabled nothing is registered or scheduled, so send runs only if
        // some caller invokes it directly.
        if (config.isEnabled()) {
            jobScheduler.register(JOB_NAME, this::send);
            // The callback reads the cron from the new configuration on every change, so a new
            // taskSendUsageCron value reschedules the already registered job under the same name.
            configurationService.registerAndExecute(AccessConfigurationKey.taskSendUsageCron, result -> {
                log.info("Scheduling {} job with cron: {}", JOB_NAME, result.getNewConfiguration().getTask().getSendUsageCron());
                jobScheduler.scheduleCron(JOB_NAME, result.getNewConfiguration().getTask().getSendUsageCron());
            });
        }
    }

    public void send() {
        log.debug("Sending usage to Artifactory");
        AccessUsage accessUsage = accessUsageGatherer.gather();
        // send returns as soon as the request is started and does not wait for the response.
        artifactoryStatsClient.sendStats(accessUsage)
                .thenAccept(resp -> {
                    log.debug("Successfully sent usage to Artifactory {}", accessUsage);
                }).exceptionally(ex -> {
                    // exceptionally returns null, so a failed send completes the chain normally
                    // with only a warning in the log.
                    log.warn("Failed sending usage to Artifactory", ex);
                    return null;
                });
    }
}
