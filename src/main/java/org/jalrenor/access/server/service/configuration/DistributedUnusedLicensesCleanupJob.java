/*
 * Deletes the license entries of nodes that are no longer registered, as a periodic job. The
 * constructor ties scheduling to the access configuration, and run does the work. run collects the
 * registered node ids, adds this node's own id, fetches the license keys of both kinds and deletes
 * every key whose node part is not in that set.
 */
package org.jalrenor.access.server.service.configuration;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.db.dao.AccessNodesDao;
import org.jalrenor.access.server.db.entity.DbNode;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.jobs.JobScheduler;
import org.jalrenor.access.server.service.jfconfig.JFConfigService;
import org.springframework.stereotype.Component;

/**
 * Removes the license entries ({@code <node id>.license.key} / {@code .license.subscription}) of nodes that are no
 * longer registered. Runs on the cluster job scheduler when that is enabled, otherwise through
 * {@link UnusedLicensesCleanupRefreshableJob}.
 */
@Slf4j
@Component
public class DistributedUnusedLicensesCleanupJob {
    public static final String JOB_NAME = "UnusedLicensesCleanupJob";
    /**
     * The whole key must match. Group 1 is the node id, for example "node-3" in
     * "node-3.license.key". A key with nothing before ".license." does not match, so it is never
     * deleted.
     */
    private static final Pattern NODE_LICENSE_KEY = Pattern.compile("(.+)\\.license\\.(key|subscription)");

    private final JFConfigService jfConfigService;
    private final AccessNodesDao nodesDao;
    private final AccessNodeIdProvider nodeIdProvider;

    public DistributedUnusedLicensesCleanupJob(InternalConfigurationServicePool configurationService,
            JobScheduler jobScheduler, JFConfigService jfConfigService, AccessNodesDao nodesDao,
            AccessNodeIdProvider nodeIdProvider) {
        this.jfConfigService = jfConfigService;
        this.nodesDao = nodesDao;
        this.nodeIdProvider = nodeIdProvider;
        // The job is set up only when the cluster scheduler is on at construction time. The pool
        // is used here and not kept.
        if (configurationService.getSystemConfiguration().getJobSchedulerConfig().isEnabled()) {
            jobScheduler.register(JOB_NAME, this::run);
            // registerAndExecute schedules the job now with the current interval and schedules it
            // again with the new interval on each change of that key.
            configurationService.registerAndExecute(AccessConfigurationKey.taskCleanUnusedLicensesIntervalSeconds,
                    result -> jobScheduler.scheduleFixed(JOB_NAME,
                            result.getNewConfiguration().getTask().getCleanUnusedLicenses().getIntervalSeconds()));
        }
    }

    public void run() {
        Set<String> nodeIds;
        // If the node list cannot be read, the run stops before any query or delete. A failed read
        // can therefore never make every entry look unused.
        try {
            nodeIds = nodesDao.getAllNodes().stream().map(DbNode::getId).collect(Collectors.toSet());
        } catch (SQLException e) {
            log.warn("Unused licenses cleanup skipped: could not read the registered nodes: {}", e.getMessage());
            return;
        }
        // This node's own entries are kept even while it is not (yet) registered.
        nodeIds.add(nodeIdProvider.getId());
        // The two patterns are store queries with "%" as the wildcard. Each key is still checked
        // against NODE_LICENSE_KEY before it is deleted.
        List<String> unusedKeys = Stream.concat(jfConfigService.getConfigByPattern("%.license.key").stream(),
                        jfConfigService.getConfigByPattern("%.license.subscription").stream())
                .map(ConfigModel::getConfigKey)
                .filter(key -> {
                    Matcher matcher = NODE_LICENSE_KEY.matcher(key);
                    return matcher.matches() && !nodeIds.contains(matcher.group(1));
                })
                .toList();
        // Example: registered {n1}, own id n2, keys n1.license.key, n2.license.subscription and
        // n3.license.key. Only n3.license.key is deleted. With nothing unused, the store is not
        // called at all.
        if (!unusedKeys.isEmpty()) {
            log.info("Removing the license entries of {} unregistered node(s): {}", unusedKeys.size(), unusedKeys);
            jfConfigService.deleteConfigs(unusedKeys);
        }
    }
}
