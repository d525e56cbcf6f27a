/*
 * Issues a short-lived admin token at startup when a trigger file is present in the bootstrap
 * location, writes it as JSON to the initial admin token file, and schedules that file's removal
 * after a configured number of minutes. The trigger file is deleted before the token is made, so a
 * later call finds no trigger; without a trigger, any leftover token file is removed instead.
 */
package org.jalrenor.access.server.bootstrap;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.common.JsonUtils;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class AccessInitialAdminTokenBootstrap {
    protected static final String INITIAL_ADMIN_TOKEN_AUDIENCE = "jfac@*";
    /**
     * 15 × 60 = 900, passed to expiresIn as the initial token's lifetime.
     */
    protected static final long INITIAL_ADMIN_TOKEN_EXPIRY = 15 * 60L;
    private final AccessInternalConfigurationService configurationService;
    private final InternalAccessHome internalAccessHome;
    private final InternalTokenService internalTokenService;
    private final TaskScheduler taskScheduler;
    private final AccessNodeIdProvider accessNodeIdProvider;

    public AccessInitialAdminTokenBootstrap(
            AccessInternalConfigurationService configurationService,
            InternalAccessHome internalAccessHome,
            InternalTokenService internalTokenService,
            TaskScheduler taskScheduler,
            AccessNodeIdProvider accessNodeIdProvider
    ) {
        this.configurationService = configurationService;
        this.internalAccessHome = internalAccessHome;
        this.internalTokenService = internalTokenService;
        this.taskScheduler = taskScheduler;
        this.accessNodeIdProvider = accessNodeIdProvider;
    }

    /**
     * Runs the whole token flow when the trigger file exists; otherwise it only clears a token
     * file left from an earlier run.
     */
    public void generateAdminTokenIfNeeded() {
        if (isGenerateTokenFileExists()) {
            log.debug("generate.token.json file exists in bootstrap/etc/access/keys/ - admin token will be created");
            handleCreateInitialAdminToken();
            log.info("Successfully created initial admin token");
        } else {
            tryDeleteIfTokenJsonFileExists();
            log.debug("generate.token.json file doesn't exists in bootstrap/etc/access/keys/ - skipping admin token creation");
        }
    }

    /**
     * deleteIfExists does nothing for a missing file, and an IOException is logged at trace level
     * only, so it never stops the caller.
     */
    private void tryDeleteIfTokenJsonFileExists() {
        try {
            Files.deleteIfExists(internalAccessHome.getAccessHome().getInitialAdminTokenFile().toPath());
        } catch (IOException e) {
            log.trace("token.json file doesn't exist.", e);
        }
    }

    private boolean isGenerateTokenFileExists() {
        return internalAccessHome.getAccessHome().getBootstrapAccessGenerateTokenFile().exists();
    }

    /**
     * Order matters: the trigger is removed first, then the token is written, and only then is its
     * deletion scheduled. If writing fails, no deletion task is scheduled and the trigger is
     * already gone.
     */
    private void handleCreateInitialAdminToken() {
        deleteBootstrapGeneratedTokenFile();
        createAndSaveAdminTokenToFile();
        deleteInitialAdminTokenFileFixedDelay();
    }

    private void createAndSaveAdminTokenToFile() {
        // The subject is the access server's formatted id followed by /users/admin, and the owner
        // is that same id; requireNonNull stops before any file is written when the token value is
        // null.
        String serviceId = accessNodeIdProvider.getAccessServerId().getFormattedName();
        TokenSpec adminTokenSpec = TokenSpec.create()
                .scope("applied-permissions/admin")
                .audience(INITIAL_ADMIN_TOKEN_AUDIENCE)
                .subject(serviceId + "/users/admin")
                .expiresIn(INITIAL_ADMIN_TOKEN_EXPIRY)
                .owner(serviceId);
        CreatedSignedToken token =
                internalTokenService.createInternalTokenWithoutAuthAndNotify(adminTokenSpec);
        saveAdminAccessTokenToFilesystem(Objects.requireNonNull(token.getAccessToken().getTokenValue()));
    }

    /**
     * FileWriter creates or truncates the file and writes a one-key JSON object whose token field
     * holds the value; an IOException becomes IllegalStateException.
     */
    private void saveAdminAccessTokenToFilesystem(@Nonnull String token) {
        File adminTokenFile = internalAccessHome.getAccessHome().getInitialAdminTokenFile();
        try (FileWriter fileWriter = new FileWriter(adminTokenFile)) {
            log.info("Saving admin token to file access/etc/keys/token.json");
            fileWriter.write(JsonUtils.getInstance().valueToString(Map.of("token", token)));
        } catch (IOException e) {
            throw new IllegalStateException("Failed to save access admin token json to file.", e);
        }
    }

    /**
     * A failed delete is only logged, so token creation still proceeds.
     */
    private void deleteBootstrapGeneratedTokenFile() {
        log.debug("Trying to delete generate.token.json file from bootstrap/etc/access/keys/");
        try {
            FileUtils.forceDelete(internalAccessHome.getAccessHome().getBootstrapAccessGenerateTokenFile());
            log.info("generate.token.json file deleted from bootstrap/etc/access/keys/");
        } catch (IOException e) {
            log.warn("Failed to delete generate.token.json - {}", e.getMessage());
            log.debug("Failed to delete generate.token.json file from bootstrap/etc/access/keys/", e);
        }
    }

    /**
     * Adds the configured minutes to the local current time and converts through the system zone
     * to an absolute Date; for 30 minutes, the task fires about 30 minutes from now. The task
     * deletes the token file once and only logs a failure, such as a file that is already missing.
     */
    private void deleteInitialAdminTokenFileFixedDelay() {
        long delayTimeInMinutes = configurationService.getConfiguration().getSecurity().getBootstrapTokenDeleteInMinutes();
        LocalDateTime currentTimePlusDelay = LocalDateTime.now().plus(Duration.of(delayTimeInMinutes, ChronoUnit.MINUTES));
        Date finalDelayTime = Date.from(currentTimePlusDelay.atZone(ZoneId.systemDefault()).toInstant());
        log.debug("Scheduling a task to delete token.json from access/etc/keys in - {} minutes", delayTimeInMinutes);
        taskScheduler.schedule(() -> {
            try {
                FileUtils.forceDelete(internalAccessHome.getAccessHome().getInitialAdminTokenFile());
                log.info("token.json file deleted from access/etc/keys");
            } catch (IOException e) {
                log.warn("Unable to delete token.json file from access/etc/keys", e);
            }
        }, finalDelayTime);
    }
}
