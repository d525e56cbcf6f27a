/*
 * Checks the metrics of the test server through three outputs. The OpenMetrics text must include
 * and leave out chosen metric families. Counters from FeatureAdoptionMetricsService are read back
 * through the featureAdoptionMetricsProvider bean. Back-office metrics are appended as JSON lines
 * to a log file in the usage folder of the test home.
 */
package org.jalrenor.access.server.service.metrics;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.jalrenor.access.server.service.metrics.backoffice.AccessBackofficeMetricsService;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.providers.FeatureAdoptionProvider;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The metrics the program collects (access.metrics.enabled is on in the test home), feature adoption counters and
 * back-office metrics.
 */
class MetricsJobTest {

    private static final ConfigurableApplicationContext context = AccessTestServer.context();

    @Test
    void startedMetricsRenderAsOpenMetricsWithoutExcludedProviders() throws InterruptedException {
        MetricsServiceImpl metrics = context.getBean(MetricsServiceImpl.class);
        assertThat(metrics.isMetricServiceRunning()).isTrue();
        // Heap metrics may be missing right after start, so the text is fetched again every 100
        // ms, at most 50 times (about five seconds), until jfac_runtime_heap appears.
        String text = metrics.getOpenMetrics(false, null);
        for (int i = 0; i < 50 && !text.contains("jfac_runtime_heap"); i++) {
            Thread.sleep(100);
            text = metrics.getOpenMetrics(false, null);
        }
        // The text holds runtime, database and disk metrics, has no memory or CPU metrics, and
        // ends with the OpenMetrics "# EOF" line.
        assertThat(text).contains("# TYPE jfac_runtime_heap_", "jfac_db_connections", "sys_disk_free_bytes")
                .doesNotContain("sys_memory", "sys_cpu").endsWith("# EOF\n");
        // With true the sys_disk metrics are left out, while runtime heap metrics remain.
        assertThat(metrics.getOpenMetrics(true, null)).contains("jfac_runtime_heap_").doesNotContain("sys_disk");
    }

    @Test
    void featureAdoptionWithABlankFeatureIsNotTracked() {
        FeatureAdoptionMetricsService adoption = context.getBean(FeatureAdoptionMetricsService.class);
        // The name joins the three parts with underscores, mt_vault_read. A blank feature would
        // give "mt_ _read", which the next call shows is not tracked.
        adoption.trackMetricIncrease("mt", "vault", "read", true, Map.of());
        adoption.trackMetricIncrease("mt", " ", "read", true, Map.of());

        FeatureAdoptionProvider provider = context.getBean("featureAdoptionMetricsProvider", FeatureAdoptionProvider.class);
        assertThat(provider.collect()).extracting(Metric::getName).contains("mt_vault_read").doesNotContain("mt_ _read");
    }

    @Test
    void backofficeMetricsAreWrittenToTheUsageFolder() throws Exception {
        context.getBean(AccessBackofficeMetricsService.class).logMetric("jfac_mt_lifecycle_update", 3, Map.of("project", "p1"));

        // The file is backoffice-metrics.log in the usage directory of the test home; the metric
        // should appear as a JSON line with its name, value and labels.
        Path file = AccessTestServer.home().getUsageDir().toPath().resolve("backoffice-metrics.log");
        assertThat(Files.readAllLines(file)).anySatisfy(line -> assertThat(line)
                .contains("\"metric_name\":\"jfac_mt_lifecycle_update\"", "\"value\":3", "\"labels\":{\"project\":\"p1\"}"));
    }
}
