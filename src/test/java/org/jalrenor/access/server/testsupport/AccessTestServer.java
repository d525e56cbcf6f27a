package org.jalrenor.access.server.testsupport;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.jalrenor.access.server.AccessServerApplication;
import org.jalrenor.access.server.home.AccessHome;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.FileSystemUtils;

/**
 * The program, started once per test JVM through its own start ({@link AccessServerApplication#application()}) on a
 * temporary home, shared by every part's tests: {@code AccessTestServer.bean(UsersService.class)},
 * {@code AccessTestServer.context()}, {@code AccessTestServer.home()}. The first call starts it (about 15 s); it stops
 * and its home is deleted when the JVM exits. Tests share its database: create entities with names of their own.
 * <p>
 * The home holds only {@code etc/system.yaml} ({@link #SYSTEM_YAML}): node id {@value #NODE_ID}, router disabled,
 * embedded Derby under the home, HTTP and gRPC on free ports (0), and the cluster job scheduler on (db-scheduler on
 * {@code access_tasks}, so the Distributed* jobs are registered there). A part that needs another setting for all
 * its tests adds it to {@link #SYSTEM_YAML}; anything one test needs it sets on the beans, so one context serves all.
 */
public final class AccessTestServer {

    public static final String NODE_ID = "test-node";

    /** The router's internal port, where the program reaches the platform services behind the router (AppTrust, the
     * central integration); free, for the stand-ins of those services to listen on. */
    public static final int ROUTER_PORT = freePort();

    /** Where the program reaches the AWS Security Token Service ({@code access.aws.sts.url}); free, for its stand-in. */
    public static final int STS_PORT = freePort();

    static final String SYSTEM_YAML = """
            shared:
              node:
                id: %s
            router:
              enabled: false
              entrypoints:
                internalPort: %d
            access:
              http:
                port: 0
              grpc:
                port: 0
              jobScheduler:
                enabled: true
              metrics:
                enabled: true
              aws:
                sts:
                  url: http://127.0.0.1:%d
            """.formatted(NODE_ID, ROUTER_PORT, STS_PORT);

    private static ConfigurableApplicationContext context;

    private AccessTestServer() {
    }

    public static synchronized ConfigurableApplicationContext context() {
        if (context == null) {
            context = start();
        }
        return context;
    }

    static synchronized boolean started() {
        return context != null;
    }

    public static <T> T bean(Class<T> type) {
        return context().getBean(type);
    }

    public static AccessHome home() {
        return bean(AccessHome.class);
    }

    /** A free loopback port. */
    public static int freePort() {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Waits up to 30 s for the condition, checking it every 200 ms. */
    public static void await(BooleanSupplier condition) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("not reached within 30 s");
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    private static ConfigurableApplicationContext start() {
        try {
            Path home = Files.createTempDirectory("access-test-home");
            Files.createDirectories(home.resolve("etc"));
            Files.writeString(home.resolve("etc/system.yaml"), SYSTEM_YAML);
            SpringApplication application = AccessServerApplication.application();
            application.setRegisterShutdownHook(false);
            ConfigurableApplicationContext started = application.run("--jfrog.access.home=" + home);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                started.close();
                FileSystemUtils.deleteRecursively(home.toFile());
            }));
            return started;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
