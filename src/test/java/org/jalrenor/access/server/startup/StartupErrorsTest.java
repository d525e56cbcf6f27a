package org.jalrenor.access.server.startup;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jalrenor.access.server.AccessServerApplication;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The checks that stop the start: a home without a node id, a node whose master key differs from the one whose
 * fingerprint the database holds, and a configured join key that is not hexadecimal. Each home uses the shared
 * test server's database, so the stored master key fingerprint is the one to match.
 */
class StartupErrorsTest {

    @TempDir
    Path home;

    @Test
    void missingNodeIdStopsTheStart() throws Exception {
        writeHome("", sharedMasterKey());

        assertThatThrownBy(this::start).hasStackTraceContaining("shared.node.id");
    }

    @Test
    void masterKeyOtherThanTheStoredOneStopsTheStart() throws Exception {
        writeHome("shared.node.id: error-node\n", "00112233445566778899aabbccddeeff");

        assertThatThrownBy(this::start).hasStackTraceContaining("Master key mismatch");
    }

    @Test
    void joinKeyThatIsNotHexStopsTheStart() throws Exception {
        writeHome("shared.node.id: error-node\nshared.security.joinKey: not-a-hex-key\n", sharedMasterKey());

        assertThatThrownBy(this::start).hasStackTraceContaining("Cluster join: Failed resolving join key");
        assertThat(home.resolve("etc/security/join.key")).doesNotExist();
    }

    private void start() {
        AccessServerApplication.application().run("--jfrog.access.home=" + home).close();
    }

    private String sharedMasterKey() throws Exception {
        return Files.readString(new File(AccessTestServer.home().getEtcDir(), "security/master.key").toPath());
    }

    private void writeHome(String settings, String masterKey) throws Exception {
        String derby = new File(AccessTestServer.home().getDataDir(), "derby").getAbsolutePath();
        Files.createDirectories(home.resolve("etc/security"));
        Files.writeString(home.resolve("etc/security/master.key"), masterKey);
        Files.writeString(home.resolve("etc/system.yaml"), settings + """
                router.enabled: false
                access.http.port: 0
                access.grpc.port: 0
                shared.database.url: "jdbc:derby:%s"
                """.formatted(derby));
    }
}
