/*
 * Checks the call-home job. Exactly one task row for it is scheduled in access_tasks, and a direct
 * send delivers a usage report to a repository server on the router port. The report must carry a
 * bearer authorization and a sorted feature list that contains "vault".
 */
package org.jalrenor.access.server.service.callhome;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.jalrenor.stubs.repository.RepositoryServerStandIn;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The call-home job: scheduled at start, it gathers the usage of the features and sends it to the repository server
 * behind the router (a stand-in on the router port of the test home).
 */
class CallHomeJobTest {

    private static final ConfigurableApplicationContext context = AccessTestServer.context();

    @Test
    void usageIsGatheredAndSentToTheRepositoryServer() throws Exception {
        // Counts the task rows by the job's name; one row means the job was scheduled once.
        Integer scheduled = new JdbcTemplate(context.getBean("dataSource", DataSource.class)).queryForObject(
                "SELECT COUNT(*) FROM access_tasks WHERE task_name = ?", Integer.class, DistributedCallHomeServiceJob.JOB_NAME);
        assertThat(scheduled).isEqualTo(1);

        // The repository server listens on ROUTER_PORT because the job sends its report through
        // the router.
        try (RepositoryServerStandIn repository = new RepositoryServerStandIn(AccessTestServer.ROUTER_PORT)) {
            context.getBean(DistributedCallHomeServiceJob.class).send();

            // poll waits up to 20 seconds for a report and returns null on timeout, which the next
            // assertion catches.
            RepositoryServerStandIn.Report report = repository.usageReports.poll(20, TimeUnit.SECONDS);
            assertThat(report).isNotNull();
            assertThat(report.authorization()).startsWith("Bearer ");
            JsonNode features = new ObjectMapper().readTree(report.body()).get("features");
            // isSorted requires the feature ids to arrive in ascending order.
            assertThat(features.findValuesAsText("featureId")).contains("vault").isSorted();
        }
    }
}
