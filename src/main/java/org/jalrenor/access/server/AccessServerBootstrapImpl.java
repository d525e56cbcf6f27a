package org.jalrenor.access.server;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.PostConstruct;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.bootstrap.BootstrapConfig;
import org.jalrenor.access.server.config.InternalConfigurationService;
import org.jalrenor.access.server.db.service.PermissionStorageService;
import org.jalrenor.access.server.db.service.ServerStorageService;
import org.jalrenor.access.server.db.service.UserStorageService;
import org.jalrenor.access.server.exception.ConfigurationException;
import org.jalrenor.access.server.home.AccessHaNodeProperties;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.home.BundledInternalAccessHome;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.model.PermissionImpl;
import org.jalrenor.access.server.model.Server;
import org.jalrenor.access.server.model.ServerImpl;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.server.rpc.grpc.GrpcServer;
import org.jalrenor.access.server.security.encoder.HashEncoderService;
import org.jalrenor.access.server.service.CertificateService;
import org.jalrenor.access.server.service.bootstrap.BootstrapConfigImpl;
import org.jalrenor.access.server.service.permission.AccessPermissionAction;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.access.server.startup.AccessStartupUtil;
import org.jalrenor.access.util.AccessCredsFileHelper;
import org.jalrenor.access.util.ClockUtils;
import org.jalrenor.access.util.CredsUtils;
import org.jalrenor.access.version.AccessVersion;
import org.jalrenor.security.file.SecurityFolderHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

/**
 * This class runs on Access service's startup and executes the bootstrap service:
 * <ul>
 * <li> Initialize Access crypto files and register this server in the DB</li>
 * <li> Create or update the admin user(s) and their admin permission</li>
 * <li> Create requested service admin tokens</li>
 * </ul>
 *
 */
@Component
@DependsOn("accessStartupService") // Make sure this service does bootstrap only after startup
public class AccessServerBootstrapImpl implements AccessServerBootstrap {

    private static final Logger log = LoggerFactory.getLogger(AccessServerBootstrapImpl.class);

    /**
     * An extremely long token expiry time for service administration tokens.
     */
    private static final long SERVICE_ADMIN_TOKEN_EXPIRY = TimeUnit.SECONDS.convert(10950, TimeUnit.DAYS); // 30 years

    private boolean ready = false;

    @Autowired
    private AccessHome accessHome;

    @Autowired
    private InternalAccessHome internalAccessHome;

    @Autowired
    private InternalConfigurationService configurationService;

    @Autowired
    private UserStorageService userStorageService;

    @Autowired
    private PermissionStorageService permissionStorageService;

    @Autowired
    private InternalTokenService internalTokenService;

    @Autowired
    private HashEncoderService hashEncoderService;

    /**
     * Fields that use grpcServer check for null first.
     */
    @Autowired(required = false) // Hold on the hard dependency, so if disabled we do not break
    private GrpcServer grpcServer;

    @Autowired
    private ServerStorageService serverStorageService;

    @Autowired
    private CertificateService certificateService;

    @PostConstruct
    private void run() {
        log.info("[ACCESS BOOTSTRAP] Starting JFrog Access bootstrap...");

        BootstrapConfig bootstrapConfig = new BootstrapConfigImpl(internalAccessHome);

        // Initialize access internal security files (keystore, keys, db).
        boolean certificateUpdated = certificateService.initCryptoFiles();
        // The bean is optional, so gRPC setup is skipped when none is present.
        if (grpcServer != null) {
            grpcServer.initGrpcServer();
        }
        // Needs the crypto files from initCryptoFiles, since the stored fingerprint is taken from
        // the current private key.
        updateDatabaseServer();

        // Sync keys if the certificate was updated
        if (certificateUpdated) {
            // Runs after the server row was saved with the new key fingerprint.
            certificateService.notifySyncKeys();
        }

        // In case of bundling, generate the admin user creds here so they are ready to pick up right away on access startup.
        createOrUpdateAdminCredentials();

        createRequestedServiceAdminTokens(bootstrapConfig);

        // Discarded only after createRequestedServiceAdminTokens, which still reads properties
        // from this config.
        bootstrapConfig.discard();

        // Removed last, so a failure in any earlier step leaves the marker file for the next
        // start.
        removeResetRootKeysFile();

        // Set only when every step above returned without throwing, so isReady() stays false after
        // a failed bootstrap.
        ready = true;
        log.info("[ACCESS BOOTSTRAP] JFrog Access bootstrap finished.");
    }

    @Nonnull
    private String getContextUrl() {
        AccessHaNodeProperties props = new AccessHaNodeProperties(accessHome);
        // Used when the HA node properties give no context URL.
        return props.getContextUrl().orElse("https://localhost:8340");
    }

    private String getGrpcInfo(String baseUrl) {
        if (grpcServer != null) {
            final URL url;
            try {
                url = new URL(baseUrl);
            } catch (MalformedURLException e) {
                throw new ConfigurationException("baseUrl is malformed", e);
            }
            // Host comes from the context URL, port from the running gRPC server; with the default
            // URL this gives "localhost:" plus that port.
            return url.getHost() + ":" + grpcServer.getActualPort();
        }
        // Stored as the server's gRPC info, so a server without gRPC is saved with null there.
        return null;
    }

    private void updateDatabaseServer() {
        PrivateKey privateKey = certificateService.getPrivateKey();
        String serverName = AccessStartupUtil.getServerName(accessHome);
        String baseUrl = getContextUrl();
        String grpcInfo = getGrpcInfo(baseUrl);
        Optional<Server> server = serverStorageService.findServerByUniqueName(serverName);
        // Starting from the stored server keeps its other fields; only version, key data, base URL
        // and gRPC info are overwritten.
        ServerImpl.Builder builder = server.map(ServerImpl::buildFrom)
                .orElseGet(() -> ServerImpl.builder().uniqueName(serverName));
        // The last-modified time is set to now on every startup, whether or not the key changed.
        Server updatedServer = builder.version(AccessVersion.current().getName())
                .privateKeyFingerprint(privateKey).privateKeyLastModified(System.currentTimeMillis())
                .baseUrl(baseUrl)
                .grpcInfo(grpcInfo)
                .build();
        log.info("[ACCESS BOOTSTRAP] Updating server '{}' private key finger print to: {}",
                updatedServer.getUniqueName(), updatedServer.getPrivateKeyFingerprint());
        serverStorageService.saveServer(updatedServer);
    }

    /**
     * Create <b>or update</b> admin creds from the bootstrap.creds file if it exists, otherwise generate the default
     * admin user if needed.
     */
    private void createOrUpdateAdminCredentials() {
        if (internalAccessHome.getBootstrapAccessCredsFile().exists()) {
            handleBootstrapCredsFile();
        } else {
            generateAdminUserIfNeeded(); // try to generate admin user if not exists
        }
    }

    /**
     * Generate admin user (only if missing) and keep his credentials on file.
     * Account credentials will be (encrypted) "password", user is "access-admin".
     */
    @Override
    public void generateAdminUserIfNeeded() {
        // Skipped when any admin already exists for this server, even if it is not "access-admin".
        if (!userStorageService.adminUserExists(internalAccessHome.getAccessServerId())) {
            try {
                generateAdminUser();
            } catch (IOException e) {
                throw new RuntimeException("Failed to generate and save initial admin credentials", e);
            }
        }
    }

    /**
     * Handle the bootstrap.creds file - create admin user(s) for each user/password pair in the file.
     * Then delete the file.
     */
    private void handleBootstrapCredsFile() {
        try {
            // Permissions are checked before the file is read.
            SecurityFolderHelper
                    .checkPermissionsOnSecurityFile(internalAccessHome.getBootstrapAccessCredsFile(), SecurityFolderHelper.PERMISSIONS_MODE_600);
            // The creds file is deleted only after every user was saved, so any failure leaves it
            // in place and the next startup retries the whole file.
            saveUsersFromBootstrapCredsFile();
            // Delete the file once the users were saved
            FileUtils.forceDelete(internalAccessHome.getBootstrapAccessCredsFile());
        } catch (IOException e) {
            throw new RuntimeException("Failed to bootstrap initial access credentials.", e);
        }
    }

    /**
     * Create or update the admin user(s) in the bootstrap.creds file.
     * <p>
     * If multiple admins are given, along with their password, they will all be added to
     * the server's admin permission, and when bundled their credentials are saved to the
     * bootstrap creds file on the bundling Artifactory.
     *
     * @throws IOException On errors reading the bootstrap.creds file.
     */
    private void saveUsersFromBootstrapCredsFile() throws IOException {
        // Built before the loop so all users from the file collect into one permission.
        PermissionImpl.Builder adminPermission = PermissionImpl.buildFrom(getOrCreateAdminPermissionOnAccessServer());
        File bootstrapAccessCredsFile = internalAccessHome.getBootstrapAccessCredsFile();
        Map<String, String> credsMap = AccessCredsFileHelper.readAccessCreds(bootstrapAccessCredsFile);
        // Each entry is applied on its own, so if one throws, users saved before it stay changed
        // but the admin permission below is never written and the creds file is kept for the next
        // start.
        credsMap.forEach((credsUsername, pass) -> {
            CredsUtils.ScopedUsername scopedUsername = CredsUtils.scopedUsername(credsUsername);
            // always update existing user
            Optional<User> existingUser = userStorageService.findUserByUsername(scopedUsername.getUsername());
            // A new user is enabled and internal; an existing user keeps its realm and status.
            User user = existingUser
                    .orElseGet(() -> UserImpl.builder()
                            .username(scopedUsername.getUsername())
                            .realm(Realm.INTERNAL)
                            .status(UserStatus.ENABLED)
                            .statusLastModified(ClockUtils.epochMillis())
                            .build());
            // encode password!
            String hashedPassword = hashEncoderService.encode(pass);
            // Password and allowed IPs are always replaced, including for users that already
            // existed.
            user = UserImpl.buildFrom(user)
                    .password(hashedPassword)
                    .passwordLastModified(ClockUtils.epochMillis())
                    .allowedIps(scopedUsername.getAllowedIps())
                    .build();
            if (existingUser.isPresent()) {
                log.info("[ACCESS BOOTSTRAP] Update password and allowed IPs for admin user '{}'", user);
                userStorageService.updateUser(user);
            } else {
                log.info("[ACCESS BOOTSTRAP] Create admin user '{}'", user);
                userStorageService.createUser(user);
            }
            // Every user in the file gets the admin action, whether created or updated.
            adminPermission.addUserAction(user.getUsername(), AccessPermissionAction.ADMIN.getPermissionActionName());
            // Receives the plain password, since the bundling app needs usable credentials and not
            // the hash.
            handleUpdatedAdminCredentials(user.getUsername(), pass);
        });
        // A single permission write after the loop carries every user from the file; an empty file
        // still writes the permission back unchanged.
        permissionStorageService.updatePermission(adminPermission.build());
    }

    /**
     * Get the default admin permission on the internal (local) access server if it already exists, or creates it if not.
     *
     * @return Access admin permission of the local server.
     */
    @Nonnull
    private Permission getOrCreateAdminPermissionOnAccessServer() {
        ServiceId serverId = internalAccessHome.getAccessServerId();
        // Fixed name per server ID; finding it is how a restart reuses the same permission.
        String permissionName = serverId + "-admin";
        Permission permission = null;

        Optional<Permission> existingAccessPermission = permissionStorageService.findPermissionByName(permissionName);
        if (existingAccessPermission.isPresent()) {
            permission = existingAccessPermission.get();
            // A permission under this name counts as ours only with a matching service ID and a
            // "service" resource type.
            if (permission.getServiceId().equals(serverId) && permission.getResourceType().equals("service")) {
                // we found our permission
            } else {
                log.warn("[ACCESS BOOTSTRAP] Found existing permission with default name '{}' with " +
                                "service ID and/or resource type not as expected (actual: service ID={}, resource type={}, " +
                                "expected: service ID={}, resource type={})." +
                                " This permission will be deleted and a new permission will be created instead.",
                        permissionName, permission.getServiceId(), permission.getResourceType(),
                        serverId, "service");
                // Replacing a mismatched permission drops whatever user actions it held; only the
                // users added by the caller end up in the new one.
                permissionStorageService.deletePermissionByName(permissionName);
                permission = null;
            }
        }
        if (permission == null) {
            permission = PermissionImpl.builder()
                    .name(permissionName)
                    .serviceId(serverId)
                    .resourceType("service")
                    .displayName("Access Admin (" + serverId + ")")
                    .build();
            log.info("[ACCESS BOOTSTRAP] Creating default access admin permission '{}'", permissionName);
            permission = permissionStorageService.createPermission(permission);
        }
        return permission;
    }

    /**
     * Delete the given file if running as the bundled access server.
     */
    private void deleteFileIfBundledServer(File credsFile) {
        try {
            // Standalone servers keep the generated creds file.
            if (isBundled()) {
                Files.deleteIfExists(credsFile.toPath());
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to delete credentials file: " + credsFile, e);
        }
    }

    /**
     * Generate the default admin user if it doesn't exist, and add it to the server's admin permission.
     *
     * @throws IOException On file read/write errors.
     */
    private void generateAdminUser() throws IOException {
        // create an access-admin user with password (credentials saved to generated.creds in the etc dir)
        String username = "access-admin";
        // The lambda runs only when "access-admin" is missing; an existing user is reused with its
        // current password and IPs.
        User adminUser = userStorageService.findUserByUsername(username).orElseGet(() -> {
            File generatedCredsFile = new File(accessHome.getEtcDir(), "generated.creds");
            log.info("[ACCESS BOOTSTRAP] No admin user exists - generating an admin user, credentials will be saved to: {}",
                    generatedCredsFile.getAbsolutePath());
            CharSequence password = "password";

            // The plain password is written to file before the user is created, so a failed insert
            // can still leave the file behind.
            saveAccessCreds(generatedCredsFile, username, password);

            //Create admin user
            // encode password!
            String hashedPassword = hashEncoderService.encode(password);
            User defaultAdmin = UserImpl.builder()
                    .username(username)
                    .password(hashedPassword)
                    .realm(Realm.INTERNAL)
                    .status(UserStatus.ENABLED)
                    .allowedIps("127.0.0.1")
                    .passwordLastModified(ClockUtils.epochMillis())
                    .build();
            defaultAdmin = userStorageService.createUser(defaultAdmin);
            // When bundled, the credentials are first passed to the bundling app, and only then is
            // the generated file removed.
            handleUpdatedAdminCredentials(username, password);

            // When bundled, the generated creds file is not needed, so delete it.
            deleteFileIfBundledServer(generatedCredsFile);
            return defaultAdmin;
        });

        // make sure this user is in the current server's admin permission
        PermissionImpl adminPermission = PermissionImpl.buildFrom(getOrCreateAdminPermissionOnAccessServer())
                .addUserAction(adminUser.getUsername(), AccessPermissionAction.ADMIN.getPermissionActionName())
                .build();
        // Done whether the user was just created or already existed, so a user missing from the
        // permission is added back.
        log.info("[ACCESS BOOTSTRAP] Assigning user '{}' to admin permission '{}'.",
                adminUser.getUsername(), adminPermission.getName());
        permissionStorageService.updatePermission(adminPermission);
    }

    private void saveAccessCreds(File credsFile, String username, CharSequence password) {
        try {
            AccessCredsFileHelper.saveAccessCreds(credsFile, username, password);
        } catch (IOException e) {
            throw new RuntimeException("Failed to save access credentials to file: " + credsFile, e);
        }
    }

    private boolean isBundled() {
        return internalAccessHome instanceof BundledInternalAccessHome;
    }

    /**
     * If we're running bundled, save bootstrap.creds in the bundling app's client home dir with the chosen credentials.
     *
     * @param user Admin username.
     * @param pass Admin password.
     */
    private void handleUpdatedAdminCredentials(String user, CharSequence pass) {
        // Nothing happens when Access runs standalone.
        if (isBundled()) {
            try {
                File clientHomeDir = ((BundledInternalAccessHome) internalAccessHome).getBundlingAppClientHomeDir();
                File bootstrapCredsFile = new File(clientHomeDir, "bootstrap.creds");
                log.info("[ACCESS BOOTSTRAP] Writing updated credentials to the bundling Artifactory: {}",
                        bootstrapCredsFile.getAbsolutePath());

                // The client home dir may not exist yet when the bundling app has not created it.
                FileUtils.forceMkdir(clientHomeDir);
                AccessCredsFileHelper.saveAccessCreds(bootstrapCredsFile, user, pass);
            } catch (IOException e) {
                throw new RuntimeException("Failed to write the updated credentials to the bundling Artifactory.", e);
            }
        }
    }

    /**
     * Create long lived tokens for other services with administration rights.
     */
    private void createRequestedServiceAdminTokens(BootstrapConfig bootstrapConfig) {
        String targetPath = bootstrapConfig.getProperty("service_tokens_folder");
        List<String> serviceIds = bootstrapConfig.getPropertyJoinedList("service_tokens", ",");
        // Both settings are required together; an empty service list counts as not given.
        if (targetPath != null && serviceIds != null && !serviceIds.isEmpty()) {
            File targetFolder = new File(targetPath);
            try {
                // The target folder is created if missing, before any token is written.
                FileUtils.forceMkdir(targetFolder);
                for (String serviceId : serviceIds) {
                    createServiceAdminToken(targetFolder, serviceId);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else if (targetPath != null || (serviceIds != null && !serviceIds.isEmpty())) {
            // Only one of the two settings was given.
            throw new IllegalArgumentException("Both service IDs (service_tokens) and target folder " +
                    "(service_tokens_folder) need to be given or not together.");
        }
    }

    private void createServiceAdminToken(File targetFolder, String serviceId) throws IOException {
        log.debug("[ACCESS BOOTSTRAP] Creating admin token for service '{}'", serviceId);
        TokenSpec tokenSpec = createServiceAdminTokenSpec(ServiceId.fromFormattedName(serviceId));
        CreatedSignedToken createdSignedToken = internalTokenService.createTokenInternal(tokenSpec);
        File tokenFile = new File(targetFolder, serviceId + ".token");
        // Files.write with default options truncates an existing file, so a token file from an
        // earlier run is replaced.
        Files.write(tokenFile.toPath(), createdSignedToken.getAccessToken().getTokenValue().getBytes(Charsets.UTF_8));
        // Permissions are applied only after the token has been written.
        SecurityFolderHelper.setPermissionsOnSecurityFile(tokenFile.toPath(), SecurityFolderHelper.PERMISSIONS_MODE_640);
        log.info("[ACCESS BOOTSTRAP] Admin token for service '{}' was created and saved to: {}",
                serviceId, tokenFile.getAbsolutePath());
    }

    private TokenSpec createServiceAdminTokenSpec(@Nonnull ServiceId serviceId) {
        // Audience and owner are this server, the subject is the requesting service, and the scope
        // is that service ID plus ":admin". Not refreshable, so expiry is the only limit: 10950
        // days is 946,080,000 seconds, about 30 years.
        return TokenSpec.create()
                .audience(internalAccessHome.getAccessServerId().getFormattedName())
                .subject(serviceId.getFormattedName())
                .owner(internalAccessHome.getAccessServerId().getFormattedName())
                .scope(serviceId + ":" + "admin")
                .expiresIn(SERVICE_ADMIN_TOKEN_EXPIRY)
                .refreshable(false);
    }

    /**
     * Delete the `reset root keys` marker file if it exists.
     */
    private void removeResetRootKeysFile() {
        try {
            internalAccessHome.removeBootstrapResetRootKeysFile();
        } catch (IOException e) {
            throw new RuntimeException("Could not remove `reset root keys` marker file.", e);
        }
    }

    public boolean isAccessHttpTlsEnabled() {
        return configurationService.getAccessConfiguration().getHttp().getTlsEnabled();
    }

    public int getAccessHttpPort() {
        return configurationService.getAccessConfiguration().getHttp().getPort();
    }

    public String getKeyStorePassword() {
        return certificateService.getKeyStorePassword();
    }

    public String getKeyStoreCertificateAlias() {
        return certificateService.getKeyStoreCertificateAlias();
    }

    public boolean isReady() {
        return ready;
    }
}
