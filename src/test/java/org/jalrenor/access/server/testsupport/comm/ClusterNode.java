/*
 * Starts a further node of the cluster inside this JVM and returns its running context, which the
 * caller must close. The first node's etc/keys and etc/security trees are copied into the new
 * home. Its etc/system.yaml is read and flattened to dotted keys. The HTTP and gRPC ports are then
 * replaced with free ones, the database defaults to the first node's embedded Derby, and the
 * overrides are applied last. The result is written as the new home's system.yaml before the
 * application runs on that home.
 */
package org.jalrenor.access.server.testsupport.comm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.jalrenor.access.server.AccessServerApplication;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.springframework.context.ConfigurableApplicationContext;
import org.yaml.snakeyaml.Yaml;

/**
 * Starts another node of the program's cluster in this JVM: its own home (system.yaml, ports, node id) with the
 * first node's keys, master key and join key, on the first node's database.
 */
public final class ClusterNode {

    private ClusterNode() {
    }

    /**
     * @param first     a running node of the cluster
     * @param overrides system.yaml keys (dotted) of the new node; its HTTP and gRPC ports are free ones
     */
    public static ConfigurableApplicationContext start(ConfigurableApplicationContext first, Path home,
                                                       Map<String, String> overrides) throws IOException {
        File firstHome = first.getBean(AccessHome.class).getHomeDir();
        // Copying these trees is also what creates home/etc; the system.yaml written below goes
        // into that directory.
        copyTree(firstHome.toPath().resolve("etc/keys"), home.resolve("etc/keys"));
        copyTree(firstHome.toPath().resolve("etc/security"), home.resolve("etc/security"));
        // Insertion order keeps the first node's key order in the written file, and keys that are
        // new here come after it.
        Map<String, String> system = new LinkedHashMap<>();
        Path firstSystem = firstHome.toPath().resolve("etc/system.yaml");
        // With no system.yaml in the first home, the map starts empty and holds only the keys put
        // below.
        if (Files.isRegularFile(firstSystem)) {
            try (InputStream in = Files.newInputStream(firstSystem)) {
                flatten("", new Yaml().load(in), system);
            }
        }
        // This replaces the first node's value (0 in the test server's file), so each node is
        // given its own concrete port.
        system.put("access.http.port", String.valueOf(AccessTestServer.freePort()));
        system.put("access.grpc.port", String.valueOf(AccessTestServer.freePort()));
        // The first node's own database URL, when its file sets one, is kept; otherwise the new
        // node opens the Derby directory under the first home.
        system.putIfAbsent("shared.database.url", "jdbc:derby:" + new File(firstHome, "data/derby").getAbsolutePath());
        // The overrides are applied after everything else, so they win even over the ports chosen
        // above.
        system.putAll(overrides);
        StringBuilder yaml = new StringBuilder();
        // The keys stay dotted in a flat file, one quoted pair per line; for example
        // shared.node.id becomes "shared.node.id": "test-node", and any double quote in a value is
        // escaped.
        system.forEach((key, value) -> yaml.append('"').append(key).append("\": \"").append(value.replace("\"", "\\\"")).append("\"\n"));
        Files.writeString(home.resolve("etc/system.yaml"), yaml);
        return AccessServerApplication.application().run("--jfrog.access.home=" + home, "--server.port=0");
    }

    /**
     * The parent keys are joined with dots: {router: {enabled: false}} gives router.enabled =
     * "false". Null values are dropped, and a list is stored as its toString text.
     */
    private static void flatten(String prefix, Object node, Map<String, String> into) {
        if (node instanceof Map<?, ?> map) {
            map.forEach((key, value) -> flatten(prefix + key + (value instanceof Map ? "." : ""), value, into));
        } else if (node != null) {
            into.put(prefix, String.valueOf(node));
        }
    }

    private static void copyTree(Path from, Path to) throws IOException {
        // A missing source directory copies nothing and creates no target directory.
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk yields the root first (relativized to "", so the target is the
            // destination itself) and parents before children, so each directory exists before its
            // files are copied.
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
