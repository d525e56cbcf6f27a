/*
 * Checks that the start-up sequence left the expected state in the shared test server from
 * AccessTestServer: a ready bootstrap, a fully successful schema history, seeded users, project,
 * roles, group and tasks, key files, and the bootstrap log lines. Each test looks up beans from
 * the running context with the static bean helper and reads files under the home's etc and logs
 * directories. No test sets anything up first, so each one depends only on what start-up wrote.
 * Two tests poll with Awaitility: one for the liveness check, and one for a thread dump triggered
 * by publishing an event.
 */
package org.jalrenor.access.server;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.jalrenor.access.server.testsupport.AccessTestServer.bean;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.time.Duration;

import javax.sql.DataSource;

import org.jalrenor.access.key.master.MasterKeyStorage;
import org.jalrenor.access.server.db.dao.AccessConfigsDao;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.security.encoder.HashEncoderService;
import org.jalrenor.access.server.service.CertificateService;
import org.jalrenor.access.server.service.db.AccessSharedDataConfigurationStorageService;
import org.jalrenor.access.server.service.db.GroupStorageService;
import org.jalrenor.access.server.service.db.ProjectsStorageService;
import org.jalrenor.access.server.service.db.RolesStorageService;
import org.jalrenor.access.server.service.db.ServerStorageService;
import org.jalrenor.access.server.service.db.UserStorageService;
import org.jalrenor.access.server.service.jobs.TriggerThreadDumpEvent;
import org.jalrenor.access.server.service.system.SystemServiceImpl;
import org.jalrenor.access.server.startup.EncryptionWrapperService;
import org.jalrenor.access.server.startup.JoinKeyAccess;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.jalrenor.security.crypto.EncryptionWrapperFactory;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The program started on a fresh home (the shared test server) and what its start-up jobs left behind.
 */
class AccessServerStartTest {

    @Test
    void startUpJobsRanToTheEnd() {
        AccessHome home = AccessTestServer.home();
        // A JdbcTemplate over the program's own DataSource bean, so the queries read exactly the
        // tables start-up wrote.
        JdbcTemplate db = new JdbcTemplate(bean(DataSource.class));

        assertThat(bean(AccessServerBootstrap.class).isReady()).isTrue();
        // Every row of the Flyway schema history must be marked successful, and isNotEmpty makes
        // sure the history exists at all.
        assertThat(db.queryForList("SELECT \"success\" FROM \"access_schema_version\"", Boolean.class))
                .isNotEmpty().containsOnly(true);
        // The node's server record must carry a real private key fingerprint, not the text "n/a".
        assertThat(bean(ServerStorageService.class).findServerByUniqueName(AccessTestServer.NODE_ID))
                .hasValueSatisfying(server -> assertThat(server.getPrivateKeyFingerprint()).isNotEqualTo("n/a"));
        // The stored password is a hash, so it is checked through the encoder's matches and never
        // compared as text.
        User admin = bean(UserStorageService.class).findUserByUsername("admin").orElseThrow();
        assertThat(bean(HashEncoderService.class).matches("password", admin.getPassword())).isTrue();
        assertThat(admin.getAllowedIps()).containsExactly("127.0.0.1");
        assertThat(bean(ProjectsStorageService.class).findByKey("default")).isPresent();
        assertThat(bean(RolesStorageService.class).findAllGlobalRoles()).extracting("name")
                .contains("Project Admin", "Developer", "Viewer");
        assertThat(bean(GroupStorageService.class).findGroupByName("readers")).isPresent();
        assertThat(bean(UserStorageService.class).findUserByUsername("anonymous")).isPresent();
        // The token issuer certificate's issuer name must embed this node's formatted server id,
        // which ties the certificate to the node.
        X509Certificate issuer = (X509Certificate) bean(CertificateService.class).getTokenIssuerCertificate();
        assertThat(issuer.getIssuerX500Principal().getName())
                .contains(bean(AccessNodeIdProvider.class).getAccessServerId().getFormattedName());
        assertThat(new File(home.getEtcDir(), "keys/root.crt")).exists();
        // Only inclusion is checked, so any extra scheduled tasks do not fail the test.
        assertThat(db.queryForList("SELECT task_name FROM access_tasks", String.class)).contains(
                "PasswordExpiryEmailReminderJob", "EmailSentCleanupJob", "StaleTokenCleanupJob", "ExpiredTokenCleanJob");
        // Both markers must be in the service log: the bootstrap tag and its closing line.
        assertThat(new File(home.getLogsDir(), "access-service.log")).content()
                .contains("[ACCESS BOOTSTRAP]", "Access bootstrap finished.");
    }

    @Test
    void masterKeyJoinKeyAndIdsAreCreatedAndStored() throws Exception {
        AccessHome home = AccessTestServer.home();
        // The master key file's text is turned into an AES key wrapper, and that wrapper's
        // fingerprint must be registered in the master key storage.
        String masterKey = Files.readString(new File(home.getEtcDir(), "security/master.key").toPath());
        assertThat(bean(MasterKeyStorage.class).isKeyExists(
                EncryptionWrapperFactory.aesKeyWrapperFromString(masterKey).getFingerprint())).isTrue();

        String joinKey = bean(JoinKeyAccess.class).getTokenSignatureVerifier();
        // The plain join key is 32 lower-case hex characters.
        assertThat(joinKey).matches("[0-9a-f]{32}");
        String storedJoinKey = new String(bean(AccessConfigsDao.class).findConfigByConfigName("shared.security.joinKey")
                .orElseThrow().getData());
        // The stored join key is not the plain value but the same text as etc/security/join.key,
        // and decrypting it with the master wrapper must give back the plain key.
        assertThat(storedJoinKey).isNotEqualTo(joinKey)
                .isEqualTo(Files.readString(new File(home.getEtcDir(), "security/join.key").toPath()));
        assertThat(bean(EncryptionWrapperService.class).getMasterEncryptionWrapper().decryptIfNeeded(storedJoinKey)
                .getDecryptedData()).isEqualTo(joinKey);

        AccessNodeIdProvider ids = bean(AccessNodeIdProvider.class);
        assertThat(ids.getId()).isEqualTo(AccessTestServer.NODE_ID);
        // The formatted server id starts with "jfac@" and must equal the service id kept in the
        // shared configuration.
        assertThat(ids.getAccessServerId().getFormattedName()).startsWith("jfac@")
                .isEqualTo(bean(AccessSharedDataConfigurationStorageService.class).findServiceId().orElseThrow());
    }

    @Test
    void readinessAndLivenessProbesAnswer() {
        SystemServiceImpl system = bean(SystemServiceImpl.class);
        assertThat(system.readiness(true)).isTrue();
        // An empty liveness result counts as healthy, and it is polled for up to 30 seconds rather
        // than checked once.
        await().atMost(Duration.ofSeconds(30)).untilAsserted(() -> assertThat(system.liveness()).isEmpty());
    }

    @Test
    void threadDumpAskedForGoesToTheThreadDumpLog() {
        // The dump is asked for by publishing an event on the context, and the reason text is what
        // later identifies it in the log.
        AccessTestServer.context().publishEvent(new TriggerThreadDumpEvent("dump asked by the start test"));

        // The file is polled for up to 10 seconds until it holds the reason and a
        // java.lang.Thread.State line, which a dump prints for each thread.
        await().atMost(Duration.ofSeconds(10)).untilAsserted(() -> assertThat(
                new File(AccessTestServer.home().getLogsDir(), "access-thread-dump.log")).content()
                .contains("dump asked by the start test", "java.lang.Thread.State"));
    }
}
