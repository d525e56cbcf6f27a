/*
 * Builds a support bundle on the running test server and reads it back as a zip to check its
 * contents. The test seeds the logs folder with three files and asks for logs from yesterday to
 * tomorrow with IPs and user names scrubbed. It also asks for one thread dump, system information
 * and configuration, and generates the bundle as a service admin. Entry names are cut to the part
 * after "/access/", and the bundle is deleted at the end.
 */
package org.jalrenor.access.server.service.support;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jalrenor.access.server.support.SupportBundleResponseContext;
import org.jalrenor.access.server.support.SupportBundleService;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.jalrenor.access.server.testsupport.auth.ServiceAdmin;
import org.jalrenor.support.rest.model.SupportBundleConfig;
import org.junit.jupiter.api.Test;

/**
 * The support bundle the program builds of its logs, thread dumps, system information and configuration.
 */
class SupportBundleJobTest {

    @Test
    void bundleHoldsWhatWasAskedForScrubbedAndIsDeleted() throws Exception {
        File logs = AccessTestServer.home().getLogsDir();
        // Only this log is expected in the bundle. The audit log and router log written next are
        // asserted absent, showing which log names the bundle leaves out.
        Files.writeString(new File(logs, "access-sb-service.log").toPath(), "login of sb-user from 10.1.2.3\n");
        Files.writeString(new File(logs, "access-sb-audit.log").toPath(), "sb-user changed a group\n");
        Files.writeString(new File(logs, "router-sb.log").toPath(), "not ours\n");

        SupportBundleConfig request = new SupportBundleConfig();
        request.setId("sb-1");
        request.setName("bundle");
        request.getParameters().getLogs().setInclude(true);
        // A window from yesterday to tomorrow takes in files written today at any time of day.
        request.getParameters().getLogs().setStartDate(LocalDate.now().minusDays(1));
        request.getParameters().getLogs().setEndDate(LocalDate.now().plusDays(1));
        request.getParameters().getLogs().setScrubIPs(true);
        request.getParameters().getLogs().setScrubUserNames(true);
        request.getParameters().getThreadDump().setCount(1);
        request.getParameters().setSystem(true);
        request.getParameters().setConfiguration(true);

        ServiceAdmin.login(); // the platform asks for bundles with a service token of its own
        SupportBundleService bundles = AccessTestServer.bean(SupportBundleService.class);
        // The node and service id arguments are passed as given. The bundle's file name is then
        // checked to start with the request id "sb-1".
        SupportBundleResponseContext bundle = bundles.generate(request, "sb-node", "jfac@sb");
        Map<String, String> entries = new HashMap<>();
        try (InputStream content = bundle.getContent(); ZipInputStream zip = new ZipInputStream(content)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // Keeps only the path after the first "/access/". For example,
                // "bundle/x/access/logs/a.log" becomes "logs/a.log", which keeps the assertions
                // independent of the leading folders.
                entries.put(entry.getName().substring(entry.getName().indexOf("/access/") + "/access/".length()),
                        new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertThat(bundle.getFileName()).startsWith("sb-1_").endsWith(".zip");
        assertThat(entries.keySet()).contains("node_manifest.json", "conf/access.config.latest.yml", "conf/logback.xml",
                "thread_dumps/thread_dump_1.txt", "system/system.info").doesNotContain("logs/access-sb-audit.log", "logs/router-sb.log");
        // The IP comes out as x.x.x.x, while the line still reads "sb-user".
        assertThat(entries).containsEntry("logs/access-sb-service.log", "login of sb-user from x.x.x.x\n");
        assertThat(entries.get("node_manifest.json")).contains("\"sb-1\"");
        assertThat(entries.get("conf/access.config.latest.yml")).contains("schema-version");

        // The first delete finds the bundle and returns true. The second finds nothing and returns
        // false instead of throwing.
        assertThat(bundles.delete("sb-1")).isTrue();
        assertThat(bundles.delete("sb-1")).isFalse();
    }
}
