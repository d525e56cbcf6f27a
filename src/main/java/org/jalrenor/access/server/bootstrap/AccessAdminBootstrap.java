/*
 * Sets up administrator access at startup. It either creates or updates users from a bootstrap
 * credentials file, or creates a default admin user, and it can also write long-lived admin tokens
 * for requested services into a folder. createOrUpdateAdminCredentials picks the path: a present
 * credentials file wins and is deleted after its users are stored, otherwise the default admin is
 * made unless skipped. As a migration listener, the class runs that same step after a tenant
 * database migration, guarded by a distributed lock so that only the node holding it does the
 * work. The lock entity is kept in a field between acquire and release.
 */
package org.jalrenor.access.server.bootstrap;

import io.vavr.API;
import io.vavr.Predicates;
import io.vavr.control.Try;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.db.util.SQLRuntimeException;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.server.model.CustomDataImpl;
import org.jalrenor.access.server.model.CustomDatumImpl;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.server.security.encoder.HashEncoderService;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.db.UserStorageService;
import org.jalrenor.access.server.service.lock.DistributedLockService;
import org.jalrenor.access.server.service.lock.LockEntity;
import org.jalrenor.access.server.service.lock.exception.LockAlreadyAcquiredException;
import org.jalrenor.access.server.service.multitenant.MigrationListener;
import org.jalrenor.access.server.service.multitenant.TenantDbMigrationListenerOrder;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.access.util.AccessCredsFileHelper;
import org.jalrenor.access.util.CredsUtils;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.security.file.SecurityFolderHelper;
import org.jalrenor.security.util.FipsMode;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class AccessAdminBootstrap implements MigrationListener {
    /**
     * Shared custom data attached to every admin user this class creates or updates, both from the
     * credentials file and for the default admin; both entries are non-sensitive and not
     * cluster-local.
     */
    private static final CustomDataImpl adminCustomData = CustomDataImpl.builder()
            .put("artifactory_admin", CustomDatumImpl.builder().value("true").sensitive(false).clusterLocal(false).build())
            .put("updatable_profile", CustomDatumImpl.builder().value("true").sensitive(false).clusterLocal(false).build())
            .build();

    /**
     * Property naming the folder that receives service token files; it must be given together with
     * the service list.
     */
    private static final String PROP_GEN_SERVICE_TOKENS_FOLDER = "service_tokens_folder";
    /**
     * Property holding a comma-separated list of service ids, read through getPropertyJoinedList.
     */
    private static final String PROP_GEN_SERVICE_TOKENS = "service_tokens";
    /**
     * Default password for the generated admin when FIPS mode is off; only its hash is stored.
     */
    private static final String ADMIN_DEFAULT_PASSWORD = "password";
    /**
     * Default admin password used when FIPS mode is enabled.
     */
    private static final String ADMIN_DEFAULT_PASSWORD_FIPS = "jfrogpassword@123";

    private final InternalAccessHome internalAccessHome;
    /**
     * Thirty years of 365 days in seconds: 10,950 days × 86,400 = 946,080,000, used as the service
     * admin token lifetime.
     */
    private static final long SERVICE_ADMIN_TOKEN_EXPIRY = TimeUnit.SECONDS.convert(30 * 365, TimeUnit.DAYS);
    /**
     * 10 seconds as 10,000 ms, handed to the lock service as the stale duration for the admin
     * creation lock.
     */
    private static final long LOCK_STALE_DURATION_MILLIS =  TimeUnit.SECONDS.toMillis(10);
    private static final String ADMIN_CREATION_LOCK_NAME = "admin_creation_lock";

    private final UserStorageService userStorageService;
    private final HashEncoderService hashEncoderService;
    private final InternalTokenService internalTokenService;
    private final AccessNodeIdProvider accessNodeIdProvider;
    private final InternalConfigurationServicePool internalConfigurationServicePool;
    private final DistributedLockService lockService;
    /**
     * Overwritten on every acquire attempt and read by releaseAdminCreationLock, so it always
     * describes the last attempt on this instance.
     */
    private LockEntity adminCreationLock;

    public AccessAdminBootstrap(
            InternalAccessHome internalAccessHome,
            UserStorageService userStorageService,
            HashEncoderService hashEncoderService,
            InternalTokenService internalTokenService,
            AccessNodeIdProvider accessNodeIdProvider,
            InternalConfigurationServicePool internalConfigurationServicePool,
            DistributedLockService lockService
    ) {
        this.internalAccessHome = internalAccessHome;
        this.userStorageService = userStorageService;
        this.hashEncoderService = hashEncoderService;
        this.internalTokenService = internalTokenService;
        this.accessNodeIdProvider = accessNodeIdProvider;
        this.internalConfigurationServicePool = internalConfigurationServicePool;
        this.lockService = lockService;
    }

    /**
     * A bootstrap credentials file takes priority over the skip flag: when it exists, its users
     * are applied even if default admin creation is skipped, and the default admin is not
     * generated in the same call.
     */
    public void createOrUpdateAdminCredentials(boolean skipDefaultAdminCreation) {
        if (internalAccessHome.getBootstrapAccessCredsFile().exists()) {
            handleBootstrapCredsFile();
        } else if (!skipDefaultAdminCreation) {
            generateAdminUserIfNeeded();
        }
    }

    /**
     * Does nothing when storage already reports an admin user. An SQLRuntimeException while
     * creating is tolerated if a user named admin can be found afterwards, so a failed insert
     * still counts as success when that row exists; otherwise it is wrapped in an
     * IllegalStateException. get() rethrows any remaining failure to the caller.
     */
    public void generateAdminUserIfNeeded() {
        if (userStorageService.adminUserExists()) {
            return;
        }
        log.debug("Trying to generate default admin user");
        Try.run(this::generateAdminUser)
                .recoverWith(SQLRuntimeException.class, e ->
                        userStorageService.findUserByUsername("admin")
                                .map(v -> Try.<Void>success(null))
                                .orElseGet(() -> Try.failure(new IllegalStateException("Failed to generate admin user", e)))
                )
                .onSuccess(aVoid -> log.debug("[ACCESS BOOTSTRAP] No admin user exists - generated default admin user"))
                .get();
    }

    /**
     * Acts only when both the folder and a non-empty service list are set, and does nothing when
     * neither is. Supplying just one, for example a folder with an empty list, raises
     * IllegalArgumentException. An IOException from folder creation or file writing becomes an
     * IllegalStateException; get() rethrows it or any other failure.
     */
    public void createRequestedServiceAdminTokens(BootstrapConfig bootstrapConfig) {
        String targetPath = bootstrapConfig.getProperty(PROP_GEN_SERVICE_TOKENS_FOLDER);
        List<String> serviceIds = bootstrapConfig.getPropertyJoinedList(PROP_GEN_SERVICE_TOKENS, ",");
        if (targetPath != null && serviceIds != null && !serviceIds.isEmpty()) {
            File targetFolder = new File(targetPath);
            Try.run(() -> createAdminTokens(serviceIds, targetFolder)).mapFailure(
                    API.Case(API.$(Predicates.instanceOf(IOException.class)), e -> new IllegalStateException(e))).get();
        } else if (targetPath != null || (serviceIds != null && !serviceIds.isEmpty())) {
            throw new IllegalArgumentException("Both service IDs (" + PROP_GEN_SERVICE_TOKENS + ") and target folder (" + PROP_GEN_SERVICE_TOKENS_FOLDER + ") need to be given or not together.");
        }
    }

    /**
     * forceMkdir creates the folder with any missing parents first. Tokens are made in list order,
     * so a failure on one id stops the loop and leaves the files already written for earlier ids.
     */
    private void createAdminTokens(List<String> serviceIds, File targetFolder) throws IOException {
        FileUtils.forceMkdir(targetFolder);
        for (String serviceId : serviceIds) {
            createServiceAdminToken(targetFolder, serviceId);
        }
    }

    /**
     * The file must pass the 600 permission check before it is read, and it is deleted only after
     * every user from it is saved; if any step throws, the file stays in place, and an IOException
     * is rethrown as IllegalStateException.
     */
    private void handleBootstrapCredsFile() {
        try {
            SecurityFolderHelper.checkPermissionsOnSecurityFile(
                    internalAccessHome.getBootstrapAccessCredsFile(),
                    SecurityFolderHelper.PERMISSIONS_MODE_600);
            saveUsersFromBootstrapCredsFile();
            FileUtils.forceDelete(internalAccessHome.getBootstrapAccessCredsFile());
        } catch (IOException e) {
            throw new IllegalStateException("Failed to bootstrap initial access credentials.", e);
        }
    }

    /**
     * Each map key is split by CredsUtils.scopedUsername into a username and allowed IPs. An
     * existing user keeps its other fields but gets the new hashed password, a fresh password
     * timestamp, the allowed IPs and the admin custom data; an unknown name starts from newUser.
     * Whether the user was found decides update versus create.
     */
    private void saveUsersFromBootstrapCredsFile() throws IOException {
        File bootstrapAccessCredsFile = internalAccessHome.getBootstrapAccessCredsFile();
        Map<String, String> credsMap = AccessCredsFileHelper.readAccessCreds(bootstrapAccessCredsFile);
        credsMap.forEach((credsUsername, pass) -> {
            CredsUtils.ScopedUsername scopedUsername = CredsUtils.scopedUsername(credsUsername);
            Optional<User> existingUser = userStorageService.findUserByUsername(scopedUsername.getUsername());
            User user = existingUser.orElseGet(() -> newUser(scopedUsername));
            String hashedPassword = hashEncoderService.encode(pass);
            user = UserImpl.buildFrom(user)
                    .password(hashedPassword)
                    .passwordLastModified(ClockUtils.epochMillis())
                    .allowedIps(scopedUsername.getAllowedIps())
                    .customData(adminCustomData)
                    .build();
            createOrUpdateUser(existingUser.isPresent(), user);
        });
    }

    /**
     * Updates the user in the database if it already exists or creates it otherwise.
     */
    private void createOrUpdateUser(boolean exists, User user) {
        if (exists) {
            log.info("[ACCESS BOOTSTRAP] Update password and allowed IPs for admin user '{}'", user);
            userStorageService.updateUser(user);
        } else {
            log.info("[ACCESS BOOTSTRAP] Create admin user '{}'", user);
            userStorageService.createUser(user);
        }
    }

    /**
     * Generate admin user, only if the admin user does not already exists
     */
    private void generateAdminUser() {
        // Checks by the literal username admin, unlike the adminUserExists check made by
        // generateAdminUserIfNeeded before calling this.
        if (userStorageService.findUserByUsername("admin").isPresent()) {
            return;
        }
        String hashedPassword = hashEncoderService.encode(FipsMode.isFipsModeEnabled() ? ADMIN_DEFAULT_PASSWORD_FIPS : ADMIN_DEFAULT_PASSWORD);
        User defaultAdmin = UserImpl.builder()
                .username("admin")
                .password(hashedPassword)
                .realm(Realm.INTERNAL)
                .status(UserStatus.ENABLED)
                .allowedIps("127.0.0.1")
                .passwordLastModified(ClockUtils.epochMillis())
                .customData(adminCustomData)
                .build();
        userStorageService.createUser(defaultAdmin);
    }

    /**
     * Builds an enabled internal user with only the username and status timestamp; the caller adds
     * password, allowed IPs and custom data before saving.
     */
    private UserImpl newUser(CredsUtils.ScopedUsername scopedUsername) {
        return UserImpl.builder()
                .username(scopedUsername.getUsername())
                .realm(Realm.INTERNAL)
                .status(UserStatus.ENABLED)
                .statusLastModified(ClockUtils.epochMillis())
                .build();
    }

    /**
     * The token file is named after the service id string as given, so an id X becomes X.token in
     * the target folder. Files.write replaces an existing file, and permissions are set to 640
     * only after the token is written.
     */
    private void createServiceAdminToken(File targetFolder, String serviceId) throws IOException {
        log.debug("[ACCESS BOOTSTRAP] Creating admin token for service '{}'", serviceId);
        TokenSpec tokenSpec = createServiceAdminTokenSpec(ServiceId.fromFormattedName(serviceId));
        CreatedSignedToken createdSignedToken = internalTokenService.createInternalTokenWithoutAuthAndNotify(tokenSpec);
        File tokenFile = new File(targetFolder, serviceId + ".token");
        Files.write(tokenFile.toPath(), createdSignedToken.getAccessToken().getTokenValue().getBytes(StandardCharsets.UTF_8));
        SecurityFolderHelper.setPermissionsOnSecurityFile(tokenFile.toPath(), SecurityFolderHelper.PERMISSIONS_MODE_640);
        log.info("[ACCESS BOOTSTRAP] Admin token for service '{}' was created and saved to: {}", serviceId, tokenFile.getAbsolutePath());
    }

    /**
     * Audience and owner are both the access server id, the subject is the service's formatted
     * name, and the scope joins the ServiceId's string form with :admin. The token lasts
     * SERVICE_ADMIN_TOKEN_EXPIRY and cannot be refreshed.
     */
    private TokenSpec createServiceAdminTokenSpec(@Nonnull ServiceId serviceId) {
        return TokenSpec.create()
                .audience(accessNodeIdProvider.getAccessServerId().getFormattedName())
                .subject(serviceId.getFormattedName())
                .owner(accessNodeIdProvider.getAccessServerId().getFormattedName())
                .scope(serviceId + ":admin")
                .expiresIn(SERVICE_ADMIN_TOKEN_EXPIRY)
                .refreshable(false);
    }

    @Override
    public void onTenantDBMigrationCompleted() {
        // A node that fails to get the lock skips the work entirely; it does not wait or retry
        // here.
        if (!acquireAdminCreationLock()) {
            log.debug("Default admin creation lock is already acquired. Skipping default admin creation.");
            return;
        }
        log.debug("Triggering default admin creation after tenant migration completed.");
        // The skip flag comes from the system configuration; the finally block releases the lock
        // even when admin creation throws.
        try {
            boolean skipDefaultAdminCreation = internalConfigurationServicePool.getSystemConfiguration().getSkipDefaultAdminCreation();
            createOrUpdateAdminCredentials(skipDefaultAdminCreation);
        } finally {
            releaseAdminCreationLock();
        }
    }

    /**
     * Sets where this listener runs among the tenant migration listeners.
     */
    @Override
    public TenantDbMigrationListenerOrder getMigrationListenerOrder() {
        return TenantDbMigrationListenerOrder.ACCESS_ADMIN_BOOTSTRAP;
    }

    /**
     * Builds a lock entity owned by this node's id and stamped with the current time, then asks
     * the lock service to acquire it with the 10-second stale duration. Only
     * LockAlreadyAcquiredException yields false; any other exception propagates out of
     * onTenantDBMigrationCompleted before its try block, so no release is attempted.
     */
    private boolean acquireAdminCreationLock() {
        try {
            adminCreationLock = LockEntity.builder()
                    .lockName(ADMIN_CREATION_LOCK_NAME)
                    .modified(ClockUtils.epochMillis())
                    .owner(accessNodeIdProvider.getId())
                    .build();
            lockService.acquire(adminCreationLock, LOCK_STALE_DURATION_MILLIS);
            // Successfully acquired the lock
            return true;
        } catch (LockAlreadyAcquiredException e) {
            // Failed to acquire the lock
            return false;
        }
    }

    /**
     * Releases by the name and owner of the entity built in the last acquire; it is reached only
     * after a successful acquire.
     */
    private void releaseAdminCreationLock() {
        lockService.release(adminCreationLock.getLockName(), adminCreationLock.getOwner());
    }
}
