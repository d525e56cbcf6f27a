/*
 * Manages user accounts for the current tenant: creation, invitation by mail, token-based
 * registration, editing, deletion, group membership, password expiry and lockout, per-user custom
 * data and email verification by one-time code. Persistence goes through the user, group and token
 * storage services. Most mutating methods read the user before and after the change and publish
 * the pair through notifyOnChange or ChangeNotificationUtils. The invitation path creates an
 * INVITED user, issues a revocable registration token and mails a link built from the tenant's
 * base URL; registration verifies that token, replaces the user as ENABLED and revokes the user's
 * remaining tokens. Shared state is per tenant: an organization-name cache and a realms cache that
 * expire after five minutes, a base-URL map with no expiry, and a distributed lock held while
 * default entities are created after a tenant's database migration.
 */
package org.jalrenor.access.server.service.user;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.collect.Sets;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Year;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.util.Strings;
import org.jalrenor.access.common.PermissionScope;
import org.jalrenor.access.common.PermissionScopeMatcher;
import org.jalrenor.access.common.PermissionScopeResourceType;
import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.model.PermissionPrincipalType;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserSort;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.exception.AccessException;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.exception.GroupNotFoundException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.exception.PasswordPolicyException;
import org.jalrenor.access.server.exception.PermissionNotFoundException;
import org.jalrenor.access.server.exception.UserNotFoundException;
import org.jalrenor.access.server.exception.UserNotInvitedException;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.CustomDataImpl;
import org.jalrenor.access.server.model.CustomDatum;
import org.jalrenor.access.server.model.CustomDatumImpl;
import org.jalrenor.access.server.model.DiffFunctionsImpl;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.GroupImpl;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.model.UserGroupImpl;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.model.mapping.event.PostDeleteProcessEvent;
import org.jalrenor.access.server.model.v2.permission.Actions;
import org.jalrenor.access.server.model.v2.permission.Permission;
import org.jalrenor.access.server.model.v2.permission.Resource;
import org.jalrenor.access.server.model.v2.permission.TargetPatterns;
import org.jalrenor.access.server.security.authentication.GrantedAuthorityRole;
import org.jalrenor.access.server.security.encoder.HashEncoderService;
import org.jalrenor.access.server.security.policy.PasswordPolicy;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.db.GroupStorageService;
import org.jalrenor.access.server.service.db.InvitationLimitationsStorage;
import org.jalrenor.access.server.service.db.TokenStorageService;
import org.jalrenor.access.server.service.db.UserFilter;
import org.jalrenor.access.server.service.db.UserStorageService;
import org.jalrenor.access.server.service.lock.DistributedLockService;
import org.jalrenor.access.server.service.lock.LockEntity;
import org.jalrenor.access.server.service.lock.exception.LockAlreadyAcquiredException;
import org.jalrenor.access.server.service.multitenant.MigrationListener;
import org.jalrenor.access.server.service.multitenant.TenantDbMigrationListenerOrder;
import org.jalrenor.access.server.service.permission.v2.PermissionsService;
import org.jalrenor.access.server.service.platform.ArtifactoryConfigurationClient;
import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.access.server.service.token.ColumnOrder;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.common.validator.NameValidator;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.TokenFlag;
import org.jalrenor.access.token.TokenFlagUtils;
import org.jalrenor.access.token.TokenType;
import org.jalrenor.access.user.UsersUtil;
import org.jalrenor.access.user.UsersUtil.BuiltInUserProperty;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.config.diff.DiffFunctions;
import org.jalrenor.common.validator.UserValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Serves both as the user service and as a tenant migration listener, so the same bean that
 * manages users also seeds the readers group, the anonymous user and the default and internal
 * permissions once a tenant's schema is ready.
 */
@Service
public class UsersServiceImpl implements UsersService, MigrationListener {

    /**
     * The super user is reported as not found when deletion is attempted, and on SaaS
     * installations it cannot be edited through edit().
     */
    public static final String SUPER_USERNAME = "super";
    /**
     * Created with a disabled password when missing; doDelete refuses to delete it and edit()
     * refuses to change it.
     */
    public static final String ANONYMOUS_USERNAME = "anonymous";
    public static final String ADMIN_USERNAME = "admin";
    /**
     * Name of the auto-join group that the default "Anything" permission grants READ to, so both
     * must keep using this constant.
     */
    public static final String READERS = "readers";
    /**
     * Path segment used for links sent by invite(); the resulting link has the form
     * base/ui/login/invitation?token=....
     */
    private static final String INVITATION_LINK_SUFFIX = "invitation";
    /**
     * Path segment used by createAndGetInvitationLink, which returns the link instead of mailing
     * it, giving base/ui/login/registration?token=....
     */
    private static final String INVITATION_LINK_LOGIN_FLOW_SUFFIX = "registration";

    private static final Logger log = LoggerFactory.getLogger(UsersServiceImpl.class);
    private static final String USERNAME_IS_EMPTY = "invalid input, username cannot be empty";
    private static final String USER_NOT_FOUND_PREFIX = "User not found: ";
    /**
     * Substituted by both search methods whenever the caller passes a limit of zero or less.
     */
    private static final long SEARCH_DEFAULT_LIMIT = 15;
    /**
     * Stripped from the end of the configured base URL in getArtiBaseUrl, so a value ending in
     * this suffix keeps only the part before it when links are built.
     */
    private static final String CUSTOM_URL_RT_SUFFIX = "/artifactory";
    /**
     * The four tags below are replaced, in this order, by fillUpEmailTemplate; a tag absent from
     * the template is simply left untouched by String.replace.
     */
    private static final String INVITATION_MAIL_INVITER = "{INVITER_NAME}";
    private static final String INVITATION_MAIL_INVITER_MAIL = "{INVITER_EMAIL}";
    private static final String INVITATION_MAIL_ORG = "{ORG_NAME}";
    private static final String INVITATION_MAIL_INVITATION_LINK = "{INVITATION_LINK}";
    private static final String INVITATION_MAIL_SUBJECT = "JFrog platform invitation";
    /**
     * Formatted with the raw username when the invitation token is issued; registration later
     * requires a scope that matches INTERNAL resource "oauth", name "registration/user/" plus the
     * username extracted from the token subject, with EXECUTE.
     */
    private static final String INVITATION_TOKEN_SCOPE = "internal:oauth/registration/user/%s:x";
    private static final String INVITATION_TOKEN_DESCRIPTION = "%s invitation token";
    /**
     * The four placeholders below are filled by generateEmailVerificationTemplate for the
     * verification mail.
     */
    private static final String OTP_PLACEHOLDER = "{OTP}";
    private static final String YEAR_PLACEHOLDER = "{YEAR}";
    private static final String HOST_PLACEHOLDER = "{HOST}";
    private static final String USER_NAME_PLACEHOLDER = "{USER_NAME}";
    private static final String VERIFICATION_SUBJECT = "Artifactory Email Verification";

    private static final String ARTIFACT = "artifact";
    /**
     * Both cache lifetimes evaluate to 300 seconds, so a changed organization name or a newly used
     * realm can take up to five minutes to show.
     */
    private static final int ORGANIZATION_NAME_CACHE_EXPIRATION_SEC = (int) TimeUnit.MINUTES.toSeconds(5);
    private static final int REALMS_CACHE_EXPIRATION_SEC = (int) TimeUnit.MINUTES.toSeconds(5);
    private static final String REGISTRATION_TOKEN_FAILURE_MSG = "Registration failed due to an invalid registration token,";
    public static final String PASSWORD_EXPIRATION_IS_NOT_ENFORCED_PLEASE_ENABLE_IT_FIRST_MSG = "Password expiration is not enforced, please enable it first";
    /**
     * Enforced through ArgUtils.requireMaxLength in assertValidUsername.
     */
    public static final int MAX_USERNAME_LENGTH = 255;

    /**
     * Enforced in assertValidPasswordChangeRequest, which also applies when the password is empty.
     */
    public static final int MAX_PASSWORD_LENGTH = 1024;

    /**
     * Custom-data key written by mergeCustomData when an edit request carries an SSH value.
     */
    public static final String SSH_PUBLIC_KEY_CUSTOM_DATA = "sshPublicKeys";

    /**
     * 10,000 milliseconds, passed to the lock service as the staleness bound when acquiring the
     * default-entities lock.
     */
    private static final long LOCK_STALE_DURATION_MILLIS = TimeUnit.SECONDS.toMillis(10);
    private static final String ENTITIES_CREATION_LOCK_NAME = "entities_creation_lock";
    /**
     * Holds the JSON form of EmailVerification; it is written by sendVerifyEmail, removed after a
     * successful verifyEmail, and dropped whenever replace or edit changes the email address.
     */
    private static final String VERIFY_EMAIL_OTP_CUSTOM_DATA_KEY = "verify_email_otp";
    /**
     * Used as the "before" entity when a user is added and as the "after" entity when a user is
     * deleted or loses all groups, so listeners always receive two user objects.
     */
    private static final UserImpl EMPTY_USER = UserImpl.emptyUser();
    /**
     * 30 minutes is 1,800,000 milliseconds, the maximum age verifyEmail accepts for a generated
     * code.
     */
    private static final int OTP_DURATION_MINUTES = 30;

    private final HashEncoderService hashEncoderService;

    private final UserStorageService userStorageService;
    private final GroupStorageService groupStorageService;
    private final AuthorizationService authorizationService;
    private final AuthenticationService authenticationService;
    private final InternalConfigurationServicePool internalConfigurationServicePool;
    private final ApplicationEventPublisher eventPublisher;
    private final PasswordPolicy passwordPolicy;
    private final InvitationLimitationsStorage inviteLimitationStorage;
    private final DistributedLockService lockService;
    /**
     * Shared by every change notification this service publishes.
     */
    private final DiffFunctions diffFunctions = new DiffFunctionsImpl();
    private final TokenStorageService tokenStorageService;
    private final InternalTokenService internalTokenService;
    private final AccessNodeIdProvider accessNodeIdProvider;
    private final ProjectAdminAuthenticator projectAdminAuthenticator;
    private final ArtifactoryConfigurationClient artifactoryConfigClient;
    private final ArtifactoryMailClient artifactoryMailClient;
    private final MultiTenantService multiTenantService;
    /**
     * Keyed by tenant id only; the customer name passed in is consulted only when the tenant's
     * entry is missing or expired.
     */
    private final Cache<String, String> organizationNameCache;
    /**
     * Keyed by tenant id; filled from the user storage's realm query.
     */
    private final Cache<String, Set<String>> realmsCache;
    private final PermissionsService permissionsService;
    // Artifactory base URLs, cached per tenant id
    private final Map<String, String> tenantRTBaseUrls = new ConcurrentHashMap<>();
    /**
     * Remains null when the resource cannot be read; sendInvitationMail then refuses to send with
     * an IllegalStateException.
     */
    private String invitationEmailBodyTemplate;
    /**
     * Chosen instead of the default template when the invitation source is InvitationSource.JPMS;
     * null when the resource is missing.
     */
    private String jpmsInvitationEmailBodyTemplate;

    /**
     * Written by acquireDefaultEntitiesCreationLock and read by
     * releaseDefaultEntitiesCreationLock, so a release always targets the lock built by the most
     * recent acquire on this instance.
     */
    private LockEntity entitiesCreationLock;

    /**
     * Wires dependencies, builds both time-limited caches and loads the invitation templates from
     * the classpath; template read failures are only logged so the bean still starts, leaving the
     * affected template null.
     */
    @Autowired
    public UsersServiceImpl(HashEncoderService hashEncoderService,
                            UserStorageService userStorageService,
                            GroupStorageService groupStorageService,
                            AuthorizationService authorizationService,
                            AuthenticationService authenticationService,
                            InternalConfigurationServicePool internalConfigurationServicePool,
                            InvitationLimitationsStorage inviteLimitationStorage,
                            TokenStorageService tokenStorageService,
                            InternalTokenService internalTokenService,
                            ApplicationEventPublisher eventPublisher,
                            PasswordPolicy passwordPolicy,
                            ProjectAdminAuthenticator projectAdminAuthenticator,
                            ArtifactoryConfigurationClient artifactoryClient,
                            ArtifactoryMailClient artifactoryMailClient,
                            AccessNodeIdProvider accessNodeIdProvider,
                            MultiTenantService multiTenantService,
                            PermissionsService permissionsService, DistributedLockService lockService) {
        this.hashEncoderService = hashEncoderService;
        this.userStorageService = userStorageService;
        this.groupStorageService = groupStorageService;
        this.authorizationService = authorizationService;
        this.authenticationService = authenticationService;
        this.internalConfigurationServicePool = internalConfigurationServicePool;
        this.inviteLimitationStorage = inviteLimitationStorage;
        this.eventPublisher = eventPublisher;
        this.passwordPolicy = passwordPolicy;
        this.tokenStorageService = tokenStorageService;
        this.internalTokenService = internalTokenService;
        this.projectAdminAuthenticator = projectAdminAuthenticator;
        this.artifactoryConfigClient = artifactoryClient;
        this.artifactoryMailClient = artifactoryMailClient;
        this.accessNodeIdProvider = accessNodeIdProvider;
        this.multiTenantService = multiTenantService;
        this.permissionsService = permissionsService;
        this.lockService = lockService;
        this.organizationNameCache = CacheBuilder
                .newBuilder()
                .expireAfterWrite(Duration.ofSeconds(ORGANIZATION_NAME_CACHE_EXPIRATION_SEC))
                .build();
        this.realmsCache = CacheBuilder
                .newBuilder()
                .expireAfterWrite(Duration.ofSeconds(REALMS_CACHE_EXPIRATION_SEC))
                .build();
        // try-with-resources closes the stream; a missing resource gives a null stream and leaves
        // the template unset without logging.
        try (var resourceHtml = getClass().getClassLoader().getResourceAsStream("invitation/invitation.html")) {
            if (resourceHtml != null) {
                // Decoded with the platform default charset, unlike the verification template
                // which is read as UTF-8.
                invitationEmailBodyTemplate = new String(resourceHtml.readAllBytes());
            }
        } catch (Exception ex) {
            log.error("Could not read invitation email template from resources", ex);
        }
        initJPMSTemplate();
    }

    /**
     * Runs on every node after a tenant migration; only the node that obtains the distributed lock
     * creates defaults, the others return immediately.
     */
    @Override
    public void onTenantDBMigrationCompleted() {
        if (!acquireDefaultEntitiesCreationLock()) {
            log.debug("Default entities creation lock is already acquired. Skipping default entities creation.");
            return;
        }
        log.debug("Triggering default entities creation after tenant migration completed for tenant {}", multiTenantService.getTenantId());
        try {
            initReadersGroupAnonymousUserAndDefaultPermissions();
        } finally {
            // Released in finally so a failure while creating defaults does not keep other nodes
            // from acquiring the lock.
            releaseDefaultEntitiesCreationLock();
        }
    }

    @Override
    public TenantDbMigrationListenerOrder getMigrationListenerOrder() {
        return TenantDbMigrationListenerOrder.USERS_SERVICE;
    }

    /**
     * After an import the internal permissions may be absent, so only the two internal permissions
     * are recreated here; the readers group, anonymous user and default read permissions are not
     * touched.
     */
    @EventListener(ImportEndEvent.class)
    public void reCreateInternalPermissions(ImportEndEvent event) {
        log.debug("Got import end event; recreating internal permissions if needed");
        createInternalPlatformAuditorPermission();
        createInternalManageWebhookPermission();
    }

    /**
     * Builds a lock named ENTITIES_CREATION_LOCK_NAME owned by this node and stamped with the
     * current time. Only LockAlreadyAcquiredException is turned into false; any other failure from
     * the lock service propagates to the migration listener.
     */
    private boolean acquireDefaultEntitiesCreationLock() {
        try {
            entitiesCreationLock = LockEntity.builder()
                    .lockName(ENTITIES_CREATION_LOCK_NAME)
                    .modified(ClockUtils.epochMillis())
                    .owner(accessNodeIdProvider.getId()).build();
            lockService.acquire(entitiesCreationLock, LOCK_STALE_DURATION_MILLIS);
            return true;
        } catch (LockAlreadyAcquiredException e) {
            return false;
        }
    }

    /**
     * Releases by name and owner so the lock service can match the holder recorded at acquisition.
     */
    private void releaseDefaultEntitiesCreationLock() {
        lockService.release(entitiesCreationLock.getLockName(), entitiesCreationLock.getOwner());
    }

    /**
     * The readers group is created first because the default permissions refer to it by name.
     * Default permissions are created only in the call that also created the anonymous user, so
     * they are seeded once per tenant and are not recreated later if removed. The two internal
     * permissions are checked and created on every call.
     */
    @Override
    public void initReadersGroupAnonymousUserAndDefaultPermissions() {
        createReadersGroupIfNeeded();
        boolean anonymousWasCreated = createAnonymousUserIfNeeded();
        if (anonymousWasCreated) {
            createDefaultPermissions();
        }
        createInternalPlatformAuditorPermission();
        createInternalManageWebhookPermission();
    }

    /**
     * Find-or-create: the lookup's PermissionNotFoundException is the signal to build the
     * permission. A failure to create is logged and swallowed, so callers such as the migration
     * hook continue.
     */
    private void createInternalManageWebhookPermission() {
        try {
            permissionsService.findInternalPermissionByPermName("internal:webhook");
        } catch (PermissionNotFoundException exception) {
            // A single "system" resource whose "webhooks" target includes every path;
            // hasManageWebhookPermission and updateManageWebhook query this same name and resource
            // type.
            Permission manageWebhookPerm = Permission.builder()
                    .name("internal:webhook")
                    .resources(Map.of("internal:webhook", Resource.builder()
                            .resourceType("system")
                            .targets(Map.of("webhooks", TargetPatterns
                                    .builder()
                                    .includePatterns(Set.of("**"))
                                    .excludePatterns(Set.of(""))
                                    .build()))
                            .build()))
                    .description("Internal Webhook Permission")
                    .realm(Realm.INTERNAL.getName())
                    .permissionType("INTERNAL")
                    .build();
            try {
                permissionsService.createPermissionAnonymous(manageWebhookPerm, false);
            } catch (AccessException e) {
                log.error("could not create default permissions, error: ", e);
            }
        }
    }

    /**
     * Same find-or-create pattern as the webhook permission, with a wildcard resource, resource
     * type and target so the permission spans every resource; hasPlatformAuditorPermission queries
     * it with READ.
     */
    private void createInternalPlatformAuditorPermission() {
        try {
            permissionsService.findInternalPermissionByPermName("internal:platform-auditor");
        } catch (PermissionNotFoundException exception) {
            Permission platformAuditorPerm = Permission.builder()
                    .name("internal:platform-auditor")
                    .resources(Map.of("*", Resource.builder()
                            .resourceType("*")
                            .targets(Map.of("*", TargetPatterns
                                    .builder()
                                    .includePatterns(Set.of("**"))
                                    .excludePatterns(Set.of(""))
                                    .build()))
                            .build()))
                    .description("Internal Platform Auditor Permission")
                    .realm(Realm.INTERNAL.getName())
                    .permissionType("INTERNAL")
                    .build();
            try {
                permissionsService.createPermissionAnonymous(platformAuditorPerm, false);
            } catch (AccessException e) {
                log.error("could not create default permissions, error: ", e);
            }
        }
    }

    /**
     * Returns true only when this call created the user, which is what gates default-permission
     * creation. The user is written straight to storage, so username validation, the password
     * policy and change notification are all bypassed; the disabled_password datum set to "true"
     * marks it as having no internal password.
     */
    private boolean createAnonymousUserIfNeeded() {
        Optional<User> optionalUser = tryFindUser(ANONYMOUS_USERNAME);
        if (optionalUser.isPresent()) {
            return false;
        }

        log.debug("creating anonymous user for tenant {}", multiTenantService.getTenantId());
        UserSpec anonymousSpec = UserSpec.builder()
                .username(ANONYMOUS_USERNAME)
                .status(UserStatus.ENABLED)
                .realm(Realm.INTERNAL)
                .customData(Map.of(
                        BuiltInUserProperty.disabled_password.name(),
                        CustomDatumSpec.builder().value(Boolean.TRUE.toString()).build()
                ))
                .build();
        userStorageService.createUser(convertSpecToUser(anonymousSpec));
        return true;
    }

    /**
     * "Anything" grants the readers group READ on the artifact target "ANY" and the build target
     * "artifactory-build-info"; "Any Remote" declares a target with no actions. Both creations
     * share one try block, so a failure on the first skips the second and is only logged.
     */
    private void createDefaultPermissions() {
        log.debug("creating default permissions for tenant {}", multiTenantService.getTenantId());
        Permission anythingPermission = Permission.builder()
                .name("Anything")
                .resources(Map.of(ARTIFACT, Resource.builder()
                                .resourceType(ARTIFACT)
                                .actions(Actions.builder()
                                        .groups(Map.of(READERS, Set.of(Action.READ))).build())
                                .targets(Map.of("ANY", TargetPatterns
                                        .builder()
                                        .includePatterns(Set.of("**"))
                                        .excludePatterns(Set.of(""))
                                        .build()))
                                .build(),
                        "build", Resource.builder().resourceType("build")
                                .actions(Actions.builder()
                                        .groups(Map.of(READERS, Set.of(Action.READ))).build())
                                .targets(Map.of("artifactory-build-info", TargetPatterns
                                        .builder()
                                        .includePatterns(Set.of("**"))
                                        .excludePatterns(Set.of(""))
                                        .build()))
                                .build()))
                .description("Default read permissions")
                .realm("INTERNAL")
                .build();
        Permission anyRemotePermission = Permission.builder()
                .name("Any Remote")
                .resources(Map.of(ARTIFACT, Resource.builder()
                        .resourceType(ARTIFACT)
                        .targets(Map.of("ANY REMOTE", TargetPatterns
                                .builder()
                                .includePatterns(Set.of("**"))
                                .excludePatterns(Set.of(""))
                                .build()))
                        .build()))
                .description("Default any remote permission")
                .realm("INTERNAL")
                .build();
        try {
            permissionsService.createPermissionAnonymous(anythingPermission, false);
            permissionsService.createPermissionAnonymous(anyRemotePermission, false);
        } catch (AccessException e) {
            log.error("could not create default permissions, error: ", e);
        }
    }

    /**
     * autoJoin is true so createAnonymous adds this group to users created with autoJoinGroups,
     * which includes every invited user.
     */
    private void createReadersGroupIfNeeded() {
        Optional<Group> optionalGroup = groupStorageService.findGroupByName(READERS);
        if (optionalGroup.isEmpty()) {
            log.debug("creating readers group for tenant {}", multiTenantService.getTenantId());
            groupStorageService.createGroup(GroupImpl.builder()
                    .name(READERS)
                    .autoJoin(true)
                    .description("A group for read-only users")
                    .realm(Realm.INTERNAL)
                    .build());
        }
    }

    /**
     * Precedence is the given customer name, then the organization name from the configuration
     * client, then the SaaS customer name from system configuration. Returning null when all are
     * blank makes the Guava loader in getCachedOrganizationName fail with
     * InvalidCacheLoadException, so nothing is cached and the next call retries.
     */
    protected String getOrganizationName(String customerName) {
        // Use customer name if available
        if (StringUtils.isNotBlank(customerName)) {
            return customerName;
        }
        String orgName;
        //First fetch from artifactory.
        Optional<String> optOrgName = artifactoryConfigClient.getOrganizationName();
        if (optOrgName.isEmpty() || StringUtils.isBlank(optOrgName.get())) {
            log.debug("Could not read organization name from Artifactory, it is used for invitation mail. Trying to get it from system YAML.");
            orgName = internalConfigurationServicePool.getSystemConfiguration().getSaasCustomerName();
        } else {
            orgName = optOrgName.get();
            log.debug("Got organization name from system YAML: {}", orgName);
        }
        if (StringUtils.isBlank(orgName)) {
            log.warn("Could not read the Organization name, it is used in the invitation mail");
            return null;
        }
        log.debug("Cache refreshed organization name with the value: {}", orgName);
        return orgName;
    }

    /**
     * Resolves the tenant's base URL once and keeps it in tenantRTBaseUrls. When the client
     * returns nothing, the mapping function returns null, which computeIfAbsent does not store, so
     * the lookup is retried on the next call. The suffix is cut only when the URL ends with it,
     * and lastIndexOf then points at that trailing occurrence.
     */
    private String getArtiBaseUrl() {
        String rtUrl = tenantRTBaseUrls.computeIfAbsent(multiTenantService.getTenantId(), tenantId -> {
            Optional<String> optArtiBaseUrl = artifactoryConfigClient.getCustomBaseUrl();
            if (optArtiBaseUrl.isEmpty()) {
                log.error("Could not read Artifactory base URL that is used for invitation mail");
                return null;
            }
            String cleanBaseUrl = optArtiBaseUrl.get();
            boolean doesEndsWithRT = cleanBaseUrl.endsWith(CUSTOM_URL_RT_SUFFIX);
            if (doesEndsWithRT) {
                cleanBaseUrl = cleanBaseUrl.substring(0, cleanBaseUrl.lastIndexOf(CUSTOM_URL_RT_SUFFIX));
            }
            log.debug("Got Arti base URL: {}", cleanBaseUrl);
            return cleanBaseUrl;
        });
        // ConcurrentHashMap does not allow null values
        if (Strings.isBlank(rtUrl)) {
            // Callers treat the empty result as "no base URL": buildInvitationLink rejects it and
            // the verification mail omits the host text.
            return "";
        }
        return rtUrl;
    }

    /**
     * Convenience entry without auto-join and with an empty customer name, so the organization
     * name comes from configuration.
     */
    public User create(UserSpec userSpec) {
        return create(userSpec, false, "");
    }

    /**
     * The service-admin check covers both branches; shouldInvite chooses the invite flow, where
     * the customer name feeds the organization name in the mail, otherwise the user is created
     * directly and autoJoinGroups decides whether auto-join groups are added.
     */
    public User create(UserSpec userSpec, boolean autoJoinGroups, String customerName) {
        authorizationService.assertServiceAdmin();
        log.trace("Create user: '{}', logged in={}, shouldInvite={}", userSpec.getUsername(), getLoggedInName(), userSpec.isShouldInvite());
        if (userSpec.isShouldInvite()) {
            return createAndInviteUser(userSpec, customerName);
        }
        return createAnonymous(userSpec, autoJoinGroups);
    }

    /**
     * The spec is normalized first so the stored username and the invited username agree. Because
     * skipIfExist is false here an existing user makes creation throw AlreadyExistsException, and
     * a failed invitation deletes the user just created before rethrowing.
     */
    public User createAndInviteUser(UserSpec userSpec, String customerName) {
        userSpec = reviseUserSpec(userSpec);
        User newUser = createInviteUser(userSpec, false);
        inviteUserWithExceptionHandling(userSpec, customerName, newUser.getUsername(), true);
        return newUser;
    }

    /**
     * Sends the invitation for the spec's username and, on any exception, deletes the given
     * username only when tryDeleteUser is set, then rethrows the same exception. The two catch
     * blocks differ only in log level, so expected IllegalArgumentExceptions are logged at info
     * and anything else at error.
     */
    private void inviteUserWithExceptionHandling(UserSpec userSpec, String customerName, String username, boolean tryDeleteUser) {
        try {
            invite(userSpec.getEmail(), userSpec.getSource(), userSpec.getUsername(), customerName);
        } catch (IllegalArgumentException ex) {
            log.info(String.format("New user invitation failed for user %s, deleting the user we created", userSpec.getEmail()));
            if (tryDeleteUser) {
                tryDeleteUser(username);
            }
            throw ex;
        } catch (Exception ex) {
            log.error(String.format("New user invitation failed for user %s due for unexpected exception, deleting the user we created", userSpec.getEmail()), ex);
            if (tryDeleteUser) {
                tryDeleteUser(username);
            }
            throw ex;
        }
    }


    /**
     * Processes each spec independently and returns one record per input. Existing users are
     * loaded in one query before the loop: missing users are created as INVITED, existing ones are
     * only re-invited, and a failed invitation deletes the user only when it was created here. For
     * an existing user the spec's custom data is merged only after the invitation succeeds. An
     * IllegalArgumentException's message is reported; any other exception, including authorization
     * failures raised inside invite, becomes a generic failure for that entry.
     */
    public Collection<UserInviteRecord> createAndInviteUsers(List<UserSpec> usersSpec, String customerName) {
        List<Pair<UserSpec, String>> revisedUsersSpecToOrigName = new ArrayList<>(usersSpec.stream().map(u -> Pair.of(reviseUserSpec(u), u.getUsername() == null ? u.getEmail() : u.getUsername())).toList());
        Map<String, User> existingUsers = userStorageService.findUsersByUsernames(revisedUsersSpecToOrigName.stream().map(Pair::getKey).map(UserSpec::getUsername).toList()).stream().collect(Collectors.toMap(User::getUsername, u -> u));
        List<UserInviteRecord> usersInviteResponse = new ArrayList<>();
        for (Pair<UserSpec, String> userSpecToOrigName : revisedUsersSpecToOrigName) {
            UserSpec userSpec = userSpecToOrigName.getKey();
            // existingUsers reflects the state before the loop, so a second spec with the same
            // normalized username is still treated as new, and its creation fails with
            // AlreadyExistsException, which is recorded as a failed entry.
            Optional<User> user = Optional.ofNullable(existingUsers.get(userSpec.getUsername()));
            try {
                if (user.isEmpty()) {
                    createInviteUser(userSpec, false);
                }
                inviteUserWithExceptionHandling(userSpec, customerName, userSpec.getUsername(), user.isEmpty());
                // Update user's custom data only after he was invited
                user.ifPresent(value -> updateUserCustomDataIfNeeded(value, userSpec.getCustomData()));
                usersInviteResponse.add(getUserInviteRecordResponse(userSpec.getUsername(), true, ""));
            } catch (IllegalArgumentException e) {
                usersInviteResponse.add(getUserInviteRecordResponse(userSpec.getUsername(), false, e.getMessage()));
            } catch (Exception e) {
                usersInviteResponse.add(getUserInviteRecordResponse(userSpec.getUsername(), false, "Error creating/inviting user"));
            }
        }
        return usersInviteResponse;
    }

    private UserInviteRecord getUserInviteRecordResponse(String username, boolean success, String errorMsg) {
        return UserInviteRecord.builder().username(username).success(success).errorMsg(errorMsg).build();
    }

    /**
     * A blank username falls back to the email; either value goes through
     * UsersUtil.lowerTrimUsername, and the email itself is lower-cased (null stays null) so later
     * lookups and comparisons are consistent.
     */
    private static UserSpec reviseUserSpec(UserSpec userSpec) {
        return userSpec.toBuilder()
                .username(StringUtils.isBlank(userSpec.getUsername()) ?
                        UsersUtil.lowerTrimUsername(userSpec.getEmail()) :
                        UsersUtil.lowerTrimUsername(userSpec.getUsername()))
                .email(StringUtils.lowerCase(userSpec.getEmail())).build();
    }

    /**
     * Unlike the mail flow, the username is not normalized here and an existing user is reused
     * because skipIfExist is true. When that user is not INVITED, UserNotInvitedException is
     * rethrown without deleting anything; any other failure deletes the user returned by
     * createInviteUser before rethrowing.
     */
    public String createAndGetInvitationLink(UserSpec userSpec) {
        // If no username was specified use email as username for the new internal user
        userSpec = userSpec.toBuilder()
                .username(StringUtils.isBlank(userSpec.getUsername())
                        ? userSpec.getEmail() : userSpec.getUsername())
                .build();
        User newUser = createInviteUser(userSpec, true);
        try {
            // Uses the registration path suffix and sends no mail, so neither the invitation limit
            // nor the organization name is involved.
            return generateInvitationLink(userSpec.getEmail(), userSpec.getSource(), userSpec.getUsername(), INVITATION_LINK_LOGIN_FLOW_SUFFIX);
        } catch (UserNotInvitedException ex) {
            log.warn(String.format("New user invitation failed for user %s with status %s", userSpec.getEmail(), newUser.getStatus()));
            throw ex;
        } catch (IllegalArgumentException ex) {
            log.warn(String.format("New user invitation failed for user %s, deleting the user we created", userSpec.getEmail()));
            tryDeleteUser(newUser.getUsername());
            throw ex;
        } catch (Exception ex) {
            log.error(String.format("New user invitation failed for user %s due for unexpected exception, deleting the user we created", userSpec.getEmail()), ex);
            tryDeleteUser(newUser.getUsername());
            throw ex;
        }
    }

    /**
     * Requires an email, then forces status INVITED and realm INTERNAL regardless of the spec.
     * autoJoinGroups is always true, so invited users receive every auto-join group, including
     * readers. With skipIfExist the existing user is returned unchanged, otherwise an existing
     * user makes creation throw.
     */
    private User createInviteUser(UserSpec userSpec, boolean skipIfExist) {
        ArgUtils.requireNonBlank(userSpec.getEmail(), "invited user email cannot be empty");
        UserSpec invitationUserSpec = userSpec.toBuilder()
                .username(userSpec.getUsername())
                .status(UserStatus.INVITED)
                .realm(Realm.INTERNAL)
                .build();
        return createAnonymous(invitationUserSpec, true, skipIfExist);
    }

    /**
     * Best effort: deleteAnonymous throws for the super user, the anonymous user, the last admin
     * or a missing user, and any such failure is only logged so the original invitation error
     * stays the one reported.
     */
    private void tryDeleteUser(String username) {
        try {
            deleteAnonymous(username);
        } catch (Exception ex) {
            log.error("failed deleting username {}", username, ex);
        }
    }

    /**
     * The email doubles as the username, matching users created through reviseUserSpec with a
     * blank username.
     */
    public void invite(String email, String source, String customerName) {
        invite(email, source, email, customerName);
    }

    /**
     * Trimming to null turns blank input into null so the non-blank email check below rejects it.
     * The sender name is the first and last name joined by a space when either is set, else the
     * sender's username; it stays "Admin" with an empty email when the logged-in principal has no
     * user record. Link generation, which issues a fresh token and revokes earlier ones, runs
     * before the rate limit check, and the invitation is logged against the limit only after the
     * mail was sent.
     */
    public void invite(String email, String source, String username, String customerName) {
        email = StringUtils.trimToNull(email);
        username = StringUtils.trimToNull(username);

        authorizationService.assertAdmin();

        log.trace("Inviting user: '{}', logged in={}", email, getLoggedInName());
        ArgUtils.requireNonBlank(email, "Cannot invite a user that does not have an email address");
        // An absent organization name becomes an empty string, so replaceTagInMailTemplate removes
        // the {ORG_NAME} tag from the mail body.
        String orgName = getCachedOrganizationName(customerName).orElse("");
        String senderName = "Admin";
        String senderEmail = "";
        String senderUsername = getLoggedInName();
        Optional<User> senderUser = tryFindUser(senderUsername);
        if (senderUser.isPresent()) {
            String foundSenderName = "";
            if (StringUtils.isNotBlank(senderUser.get().getFirstName()) || StringUtils.isNotBlank(senderUser.get().getLastName())) {
                foundSenderName = (senderUser.get().getFirstName() + " " +  senderUser.get().getLastName()).trim();
            }
            if (StringUtils.isNotBlank(foundSenderName)) {
                senderName = foundSenderName;
            } else {
                senderName = senderUser.get().getUsername();
            }
            if (StringUtils.isNotBlank(senderUser.get().getEmail())) {
                senderEmail =  senderUser.get().getEmail();
            }
        }

        log.debug("Inviting user: '{}' with email: '{}' senderUsername '{}' senderName '{}' senderEmail '{}' org '{}', logged in={}",
                username, email, senderUsername, senderName, senderEmail, orgName, getLoggedInName());
        String invitationLink = generateInvitationLink(email, source, username);

        log.debug("Validating email invite limitation on user: '{}' with email: '{}'", username, email);
        inviteLimitationStorage.assertNewInvitationAllowed(email);

        log.debug("Inviting user [{}]", email);
        sendInvitationMail(email, senderName, senderEmail, invitationLink, orgName, source);
        // Reached only after sendInvitationMail returned, so failed sends are not counted against
        // the invitation limit.
        inviteLimitationStorage.logNewInvitation(email);
    }

    /**
     * The loader runs only on a miss for the current tenant, so a different customer name passed
     * within five minutes gets the previously cached name. A null from the loader raises
     * InvalidCacheLoadException and a checked loader failure raises ExecutionException; both yield
     * an empty result. Guava reports unchecked loader failures as UncheckedExecutionException,
     * which is not among the caught types and propagates.
     */
    protected Optional<String> getCachedOrganizationName(String customerName) {
        String tenantId = multiTenantService.getTenantId();
        try {
            String organizationName = organizationNameCache.get(tenantId, () -> getOrganizationName(customerName));
            if (StringUtils.isBlank(organizationName)) {
                return Optional.empty();
            }
            return Optional.of(organizationName);
        } catch (ExecutionException | CacheLoader.InvalidCacheLoadException e) {
            log.warn("could not fetch organization name from cache with tenantId: {}, using blank as placeholder. error: ",
                    tenantId, e);
            return Optional.empty();
        }
    }

    /**
     * Converts UserNotInvitedException into IllegalArgumentException so the mail flow reports the
     * message per entry and deletes a user it just created.
     */
    private String generateInvitationLink(String email, String source, String username) {
        try {
            return generateInvitationLink(email, source, username, INVITATION_LINK_SUFFIX);
        } catch (UserNotInvitedException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Order matters: the user must exist, the email, source and username must pass validation, and
     * the status must be INVITED before a token is issued. The new token is created before
     * revocation so its id can be skipped, leaving it as the only one kept among the tokens the
     * storage returns for that username.
     */
    private String generateInvitationLink(String email, String source, String username, String pathSuffix) {
        Optional<User> invitedUser = tryFindUser(username);
        if (invitedUser.isEmpty()) {
            throw new IllegalArgumentException("Could not find the invited user: " + username + ", user's email: " + email);
        }
        assertValidInvitationFields(email, source, username);
        User user = invitedUser.get();
        boolean isInvitedUser = user.getStatus() == UserStatus.INVITED;
        if (!isInvitedUser) {
            throw new UserNotInvitedException(String.format("Could not invite a user with a status that is different than 'invited', Username %s, current user status: '%s'", email, user.getStatus()));
        }
        JwtAccessToken invitationToken = createInvitationToken(username, source);
        revokeRegistrationTokens(username, invitationToken.getTokenId());
        return buildInvitationLink(invitationToken.getTokenValue(), source, pathSuffix);

    }

    /**
     * The token is URL-encoded as UTF-8 and the source is appended lower-cased with Locale.ROOT;
     * for example base B, suffix invitation, token T and source "Xyz" give
     * B/ui/login/invitation?token=T&source=xyz.
     */
    private String buildInvitationLink(String invitationToken, String source, String pathSuffix) {
        String baseUrl = getArtiBaseUrl();
        if (Strings.isBlank(baseUrl)) {
            throw new IllegalArgumentException("Got an empty Artifactory base URL");
        }
        String invitationLink = String.format("%s/ui/login/%s?token=%s",
                baseUrl, pathSuffix, URLEncoder.encode(invitationToken, StandardCharsets.UTF_8));
        if (shouldAddSourceParameter(source)) {
            return String.format("%s&source=%s", invitationLink, source.toLowerCase(Locale.ROOT));
        }
        return invitationLink;
    }

    /**
     * A blank source adds no parameter; a non-blank source must be one of InvitationSource's
     * values, otherwise the assertion throws before any link is returned.
     */
    private boolean shouldAddSourceParameter(String source) {
        if (Strings.isBlank(source)) {
            return false;
        }
        InvitationSource.assertInvitationSourceExists(source);
        return true;
    }

    /**
     * Expiry is fixed at three days, 259,200 seconds, for the JPMS source and otherwise taken from
     * the configured invitation expiry. The subject embeds the normalized username, which
     * registration extracts and uses to build the required scope. The REVOCABLE flag and
     * non-refreshable setting make the token single-purpose and removable by
     * revokeRegistrationTokens.
     */
    private JwtAccessToken createInvitationToken(String username, String source) {
        long invitationTokenExpiration;
        if (StringUtils.equalsIgnoreCase(source, InvitationSource.JPMS.value())) {
            invitationTokenExpiration = TimeUnit.DAYS.toSeconds(3);
        } else {
            invitationTokenExpiration = internalConfigurationServicePool.getInternalConfigurationService()
                    .getConfiguration().getToken().getUserInvitationTokenExpirySecs();
        }
        String subject = String.format("%s/users/%s", accessNodeIdProvider.getAccessServerId().getFormattedName(), UsersUtil.lowerTrimUsername(username));

        var tokenSpec = TokenSpec.create()
                .subject(subject)
                .audience("*@*")
                .owner(accessNodeIdProvider.getAccessServerId().getFormattedName())
                .description(String.format(INVITATION_TOKEN_DESCRIPTION, username))
                .expiresIn(invitationTokenExpiration)
                .scope(String.format(INVITATION_TOKEN_SCOPE, username))
                .refreshable(false)
                .extension(TokenFlagUtils.toExtension(TokenFlag.REVOCABLE));
        return internalTokenService.createTokenInternal(tokenSpec).getAccessToken();
    }

    /**
     * Only the default template is checked for null, whichever source is used. A false result from
     * the mail client becomes an IllegalArgumentException, which the invitation flows treat as an
     * expected failure and answer by deleting a user they just created.
     */
    private void sendInvitationMail(String email, String senderName, String senderEmail,
                                    String invitationLink, String orgName, String source) {
        if (invitationEmailBodyTemplate == null) {
            throw new IllegalStateException("Could not read invitation email template from internal resources");
        }
        log.debug("Sending invitation mail to [{}] with senderName [{}] and senderEmail [{}] orgName [{}]", email, senderName, senderEmail, orgName);
        String mailBody = fillUpEmailTemplate(senderName, senderEmail, orgName, invitationLink, source);
        MailMessageRequest mailMsgReq = new MailMessageRequest(email, INVITATION_MAIL_SUBJECT, mailBody);
        if (!artifactoryMailClient.sendEmail(mailMsgReq)) {
            throw new IllegalArgumentException("Failed to send an invitation mail, please validate your Artifactory Email settings");
        }
    }

    /**
     * Picks the JPMS template when the source matches it ignoring case, otherwise the default one.
     * Each value, including the generated link, passes through replaceTagInMailTemplate, so a
     * value rejected by the XSS validator aborts the mail before sending.
     */
    private String fillUpEmailTemplate(String sederName, String senderEmail, String orgName, String invitationLink, String source) {
        String body = replaceTagInMailTemplate(INVITATION_MAIL_INVITER, sederName, StringUtils.equalsIgnoreCase(source, InvitationSource.JPMS.value()) ? jpmsInvitationEmailBodyTemplate : invitationEmailBodyTemplate);
        body = replaceTagInMailTemplate(INVITATION_MAIL_INVITER_MAIL, senderEmail, body);
        body = replaceTagInMailTemplate(INVITATION_MAIL_ORG, orgName, body);
        return replaceTagInMailTemplate(INVITATION_MAIL_INVITATION_LINK, invitationLink, body);
    }

    /**
     * Mirrors the default-template loading in the constructor; a missing resource leaves the JPMS
     * template null without a log entry.
     */
    private void initJPMSTemplate() {
        try (var resourceHtml = getClass().getClassLoader().getResourceAsStream("invitation/jpms_invitation.html")) {
            if (resourceHtml != null) {
                jpmsInvitationEmailBodyTemplate = new String(resourceHtml.readAllBytes());
            }
        } catch (Exception ex) {
            log.error("Could not read invitation email template from resources", ex);
        }
    }

    /**
     * Blank values remove the tag entirely and skip validation. String.replace substitutes every
     * literal occurrence of the tag, with no regular-expression handling of braces.
     */
    private String replaceTagInMailTemplate(String tag, String newVal, String template) {
        String cleanNewVal = "";
        if (!Strings.isBlank(newVal)) {
            // make sure we do not send malicious email templates
            UserValidator.validateXSS(newVal, tag);
            cleanNewVal = newVal;
        }

        return template.replace(tag, cleanNewVal);
    }

    /**
     * Turns only UserNotFoundException into an empty result; the blank-name check inside
     * findByUsername still throws, for example when the logged-in principal's name is blank.
     */
    private Optional<User> tryFindUser(String username) {
        try {
            return Optional.ofNullable(findByUsername(username));
        } catch (UserNotFoundException ex) {
            return Optional.empty();
        }
    }

    /**
     * A null tokenIdToSkip, as passed by registration, makes every returned token eligible for
     * deletion. Each deletion is attempted separately so one failure does not stop the rest.
     */
    private void revokeRegistrationTokens(String invitedUsername, String tokenIdToSkip) {
        List<Token> tokens = tokenStorageService.findTokensWithFilters(invitedUsername, null, null, null, ColumnOrder.ISSUED_AT, true, null);
        for (Token curToken : tokens) {
            if (!Objects.equals(curToken.getId(), tokenIdToSkip)) {
                tryRevokeToken(curToken.getId(), invitedUsername);
            }
        }
    }

    /**
     * Revocation here means deleting the stored token; failures are logged with the token id and
     * username only.
     */
    private void tryRevokeToken(String tokenId, String invitedUsername) {
        try {
            tokenStorageService.deleteTokenById(tokenId);
        } catch (Exception ex) {
            log.warn("invitation token id [{}] for user [{}] was not revoked due to an error", tokenId, invitedUsername, ex);
        }
    }

    /**
     * The email must be non-blank even when format validation is turned off in configuration; the
     * source and username are XSS-checked as well.
     */
    private void assertValidInvitationFields(String invitedEmail, String source, String username) {
        ArgUtils.requireNonBlank(invitedEmail, "Could not invite a user without an email address");
        assertValidEmail(invitedEmail);
        UserValidator.validateXSS(source, "source");
        UserValidator.validateXSS(username, "username");
    }

    /**
     * Performs no authorization check of its own; create() adds the service-admin check in front
     * of the same path.
     */
    @Override
    public User createAnonymous(UserSpec userSpec) {
        return createAnonymous(userSpec, false);
    }

    public User createAnonymous(UserSpec userSpec, boolean autoJoinGroups) {
        return createAnonymous(userSpec, autoJoinGroups, false);
    }

    /**
     * Validates the name and email, then checks existence by normalized username. The password
     * policy sees the raw spec password, while convertSpecToUser has already hashed it for
     * storage. With autoJoinGroups, the spec's groups and all auto-join groups are merged into one
     * set before creation, and the notification treats the result as an addition from EMPTY_USER.
     */
    private User createAnonymous(UserSpec userSpec, boolean autoJoinGroups, boolean skipIfExist) {
        assertValidUsername(userSpec.getUsername());
        assertValidEmail(userSpec.getEmail());
        Optional<User> userByUsername = userStorageService.findUserByUsername(UsersUtil.lowerTrimUsername(userSpec.getUsername()));
        if (userByUsername.isPresent()) {
            // skipIfExist returns the stored user unchanged, without notification and without
            // applying any spec field.
            if (skipIfExist) {
                return userByUsername.get();
            } else {
                throw new AlreadyExistsException("User already exists");
            }
        }
        UserImpl user = convertSpecToUser(userSpec);
        assertPasswordQualified(userSpec.getPassword(), user, true);

        User newUser;
        if (autoJoinGroups) {
            Set<UserGroup> userGroups = Sets.newHashSet();
            userGroups.addAll(user.getGroups());
            userGroups.addAll(groupStorageService.findAllAutoJoinGroups());
            newUser = userStorageService.createUser(UserImpl.buildFrom(user).groups(userGroups).build());
        } else {
            newUser = userStorageService.createUser(user);
        }
        notifyOnChange(EMPTY_USER, newUser, SecurityChangeType.add);
        return newUser;
    }

    /**
     * Uses the spec's own realm for groups that do not exist in storage.
     */
    private UserImpl convertSpecToUser(UserSpec userSpec) {
        return convertSpecToUser(userSpec, userSpec.getRealm());
    }

    /**
     * Groups found in storage keep their stored realm; unknown names are kept with the given
     * realm. A missing status becomes ENABLED, and the password is hashed here so callers never
     * store the raw value.
     */
    private UserImpl convertSpecToUser(UserSpec userSpec, Realm groupRealm) {

        return UserImpl.builder()
                .username(UsersUtil.lowerTrimUsername(userSpec.getUsername()))
                .firstName(userSpec.getFirstName())
                .lastName(userSpec.getLastName())
                .password(hashEncoderService.encode(userSpec.getPassword()))
                .email(userSpec.getEmail())
                .realm(userSpec.getRealm())
                .status(userSpec.getStatus() != null ? userSpec.getStatus() : UserStatus.ENABLED)
                .allowedIps(userSpec.getAllowedIps())
                .customData(CustomDataImpl.buildFrom(userSpec.getCustomData()).build())
                .groups(groupsFromUserSpec(userSpec.getGroups(), groupRealm))
                .build();
    }

    /**
     * Needs no logged-in user: the registration token is the credential. Order is token checks,
     * password presence by SSO mode, then the invited-user lookup. The user is rewritten through
     * replace with registration flow enabled, the only path allowed to move INVITED to ENABLED,
     * and password encoding enabled. All of the user's remaining tokens are revoked afterwards,
     * the registration token included.
     */
    public void registration(UserRegistrationSpec registrationSpec) {
        String username = validateRegistrationTokenAndGetUsername(registrationSpec.getRegistrationToken());
        assertPasswordValidity(registrationSpec);

        User existingUser = mustFindInvitedUser(username, registrationSpec.isSSO());

        // Stored custom data is merged over the request's data, so registration can add keys but
        // cannot overwrite ones already set on the invited user.
        Map<String, CustomDatumSpec> combinedCustomData = combineCustomDataTypes(registrationSpec.getCustomData(), existingUser.getCustomData().toMap());

        UserSpec invitedUserSpec = UserSpec.builder()
                .username(username)
                .email(existingUser.getEmail())
                .password(registrationSpec.getPassword())
                .allowedIps(existingUser.getAllowedIps())
                .firstName(existingUser.getFirstName())
                .lastName(existingUser.getLastName())
                .status(UserStatus.ENABLED)
                .realm(existingUser.getRealm())
                .groups(existingUser.getGroups().stream().map(UserGroup::getName).collect(Collectors.toUnmodifiableSet()))
                .customData(combinedCustomData)
                .build();
        // Update the user
        replace(invitedUserSpec, true, true);

        // Try revoke registration tokens for that user if exist
        revokeRegistrationTokens(username, null);
    }

    @Nonnull
    private Map<String, CustomDatumSpec> combineCustomDataTypes(Map<String, CustomDatumSpec> additionalCustData, Map<String, CustomDatum> originalCustomData) {
        if (originalCustomData == null) {
            return additionalCustData;
        }
        Map<String, CustomDatumSpec> combinedData = new HashMap<>();

        if (additionalCustData != null) {
            combinedData.putAll(additionalCustData);
        }
        originalCustomData.forEach((key, custData) ->
                combinedData.put(key, CustomDatumSpec.builder()
                        .value(custData.getValue())
                        .sensitive(custData.isSensitive())
                        .clusterLocal(custData.isClusterLocal())
                        .build()));
        return combinedData;
    }

    /**
     * Registration is allowed only for users still INVITED. A non-SSO registration is also refused
     * when the user's password is disabled, since it would set one; SSO registration skips that
     * check.
     */
    private User mustFindInvitedUser(String username, boolean sso) {
        Optional<User> invitedUserOpt = tryFindUser(username);
        if (invitedUserOpt.isEmpty()) {
            throw new IllegalArgumentException(String.format("Cannot find the invited user, user %s", username));
        }
        User invitedUser = invitedUserOpt.get();
        if (invitedUser.getStatus() != UserStatus.INVITED) {
            throw new IllegalArgumentException(String.format("Could not register a user with a status that is different than 'invited', Username %s, current user status: '%s'", username, invitedUser.getStatus()));
        }
        if (!sso && disabledPassword(invitedUser)) {
            throw new IllegalArgumentException("Could not register user with disabled password; username: `%s`".formatted(username));
        }
        return invitedUser;
    }

    /**
     * Case-insensitive: "TRUE" or "true" count, while a missing datum or any other value means the
     * password is enabled.
     */
    private boolean disabledPassword(User invitedUser) {
        return Optional.ofNullable(invitedUser.getCustomData().get(BuiltInUserProperty.disabled_password.name()))
                .map(CustomDatum::getValue)
                .filter("true"::equalsIgnoreCase)
                .isPresent();
    }

    /**
     * Verification of the token itself comes first; then the username is taken from the subject,
     * and expiry and the registration scope are checked against that username.
     */
    private String validateRegistrationTokenAndGetUsername(String registrationToken) {
        ArgUtils.requireNonBlank(registrationToken, REGISTRATION_TOKEN_FAILURE_MSG + " empty registration token");

        JwtAccessToken token = verifyRegistrationToken(registrationToken);
        String extractedUsername = mustExtractValidUsernameFromToken(token);

        assertTokenNotExpired(token.getExpirationTime(), extractedUsername);
        assertHasRegistrationScope(token.getScope(), extractedUsername);
        return extractedUsername;
    }

    /**
     * Each scope string is lower-cased and trimmed before parsing, and strings that do not parse
     * are skipped. The first one whose matcher accepts the registration scope for this username
     * ends the check; with no match the token is rejected.
     */
    private void assertHasRegistrationScope(List<String> tokenScopes, String username) {
        PermissionScope regPermissionsScope = PermissionScope.create(PermissionScopeResourceType.INTERNAL, "oauth", "registration/user/" + username, Action.EXECUTE);
        for (String scopeToken : tokenScopes) {
            if (PermissionScopeMatcher.tryParse(scopeToken.toLowerCase().trim())
                    .map(m -> m.matches(regPermissionsScope)).orElse(false)) {
                return;
            }
        }
        throw new IllegalArgumentException(String.format(REGISTRATION_TOKEN_FAILURE_MSG + " wanted scope was not found, username: %s", username));
    }

    /**
     * Compared against the current epoch time in milliseconds; a token whose expiration equals now
     * is still accepted, one a millisecond earlier is rejected, and a null expiration is never
     * treated as expired here.
     */
    private void assertTokenNotExpired(Long expirationTimeMillis, String extractedUsername) {
        long utcNow = System.currentTimeMillis();
        if (expirationTimeMillis != null && expirationTimeMillis < utcNow) {
            throw new IllegalArgumentException(String.format(REGISTRATION_TOKEN_FAILURE_MSG + " token expired, username: %s", extractedUsername));
        }
    }

    /**
     * The subject must yield a non-blank username, which is then normalized so it matches how
     * users are stored.
     */
    private String mustExtractValidUsernameFromToken(JwtAccessToken token) {
        Optional<String> optUsername = SubjectFQN.tryExtractUsername(token.getSubject());
        var extractedUsername = optUsername.orElseThrow(
                () -> new IllegalArgumentException(REGISTRATION_TOKEN_FAILURE_MSG + "cannot extract username from registration token")
        );
        ArgUtils.requireNonBlank(extractedUsername, REGISTRATION_TOKEN_FAILURE_MSG + " registration token contains an empty user");
        return UsersUtil.lowerTrimUsername(extractedUsername);
    }

    /**
     * Any unsuccessful verification result is reported with its full reason inside an
     * IllegalArgumentException.
     */
    private JwtAccessToken verifyRegistrationToken(String registrationToken) {
        TokenVerifyResult verifyResults = authenticationService.verifyToken(registrationToken);
        if (!verifyResults.isSuccessful()) {
            throw new IllegalArgumentException(String.format(REGISTRATION_TOKEN_FAILURE_MSG + " reason: %s", verifyResults.getReasonFullMessage()));
        }
        return verifyResults.getAccessToken();
    }

    /**
     * SSO registrations must carry no password, where null or "" are both accepted; other
     * registrations need a non-blank one.
     */
    private void assertPasswordValidity(UserRegistrationSpec registrationSpec) {
        if (registrationSpec.isSSO()) {
            if (StringUtils.isNotEmpty(registrationSpec.getPassword())) {
                throw new IllegalArgumentException("An SSO user should not have a password");
            }
        } else {
            ArgUtils.requireNonBlank(registrationSpec.getPassword(), "Cannot create a user without a password");
        }
    }

    @Override
    public User findByUsername(String username) {
        return findByUsername(username, false);
    }

    /**
     * Lookup uses the normalized name, while the not-found message echoes the name as given.
     */
    public User findByUsername(String username, boolean forceEncrypted) {
        log.trace("Find user: '{}', logged in={}", username, getLoggedInName());
        ArgUtils.requireNonBlank(username, USERNAME_IS_EMPTY);
        Optional<User> userByUsername = userStorageService.findUserByUsername(UsersUtil.lowerTrimUsername(username), forceEncrypted);
        if (userByUsername.isEmpty()) {
            throw new UserNotFoundException(USER_NOT_FOUND_PREFIX + username);
        }
        return userByUsername.get();
    }

    /**
     * The artifactory_admin datum must equal "true" exactly, case-sensitive unlike
     * disabledPassword. Otherwise a user with groups is an admin only when storage reports that
     * one of those groups is granted the artifactory_admin permission action, queried in a single
     * call.
     */
    @Override
    public boolean isEffectiveAdminUser(User user) {
        String adminKey = BuiltInUserProperty.artifactory_admin.toString();
        CustomDatum artifactoryAdmin = user.getCustomData().get(adminKey);
        if (artifactoryAdmin != null && "true".equals(artifactoryAdmin.getValue())) {
            // user is explicitly marked as an explicit or implicit admin
            return true;
        } else if (user.getGroups().isEmpty()) {
            // user has no groups and is not marked as an explicit or implicit admin
            return false;
        } else {
            // user has groups: it's admin only if he has at least one group granting the admin permission
            List<String> groupNames = user.getGroups().stream().map(UserGroup::getName).toList();
            Set<String> permissions = groupStorageService.findGrantedPermissionActionsByGroupNames(groupNames, List.of(adminKey), true);
            return permissions.contains(adminKey);
        }
    }

    /**
     * Guarded by the service-admin check; findAllAnonymous below returns the same data without it.
     */
    public List<User> findAll(boolean forceEncrypted) {
        authorizationService.assertServiceAdmin();
        log.trace("Find all users, logged in={}", getLoggedInName());
        return userStorageService.findAllUsers(forceEncrypted);
    }

    public List<User> findAllAnonymous(boolean forceEncrypted) {
        return userStorageService.findAllUsers(forceEncrypted);
    }

    /**
     * Adds the service-admin check in front of deleteAnonymous.
     */
    public void delete(String username) {
        authorizationService.assertServiceAdmin();
        log.trace("Delete user: '{}', logged in={}", username, getLoggedInName());
        deleteAnonymous(username);
    }

    @Transactional
    public void deleteUsers(List<String> usernames) {
        log.debug("Delete {} users, names={}", usernames.size(), usernames);
        if (usernames.isEmpty()) {
            return;
        }
        if (usernames.stream().anyMatch(StringUtils::isBlank)) {
            throw new IllegalArgumentException(USERNAME_IS_EMPTY);
        }
        List<User> users = usernames.stream()
                .map(String::strip)
                .distinct()
                .map(this::doDelete)
                .toList();
        ChangeNotificationUtils.notifyOnUsersChanges(eventPublisher, diffFunctions, users, users, SecurityChangeType.delete);
    }

    /**
     * Deletes through doDelete and publishes the removal as a change to EMPTY_USER.
     */
    @Override
    public void deleteAnonymous(String username) {
        User userByUsername = doDelete(username);
        notifyOnChange(userByUsername, EMPTY_USER, SecurityChangeType.delete);
    }

    /**
     * Checks run before any storage write: the super user is reported as missing, the anonymous
     * user is a bad request and the last admin, on either admin check, is forbidden. The user is
     * read before deletion so it can be returned for notification. PostDeleteProcessEvent is
     * published only when storage reports a deletion, and a missing user or failed delete ends in
     * UserNotFoundException.
     */
    private User doDelete(String username) {
        ArgUtils.requireNonBlank(username, USERNAME_IS_EMPTY);
        String lcUsername = UsersUtil.lowerTrimUsername(username);
        if (SUPER_USERNAME.equals(lcUsername)) {
            log.warn("Tried to delete super user");
            throw new UserNotFoundException(USER_NOT_FOUND_PREFIX + username);
        }
        if (ANONYMOUS_USERNAME.equals(lcUsername)) {
            log.warn("Tried to delete anonymous user");
            throw new BadRequestException("Cannot delete anonymous user");
        }
        if (userStorageService.isTheOnlyAdminUser(lcUsername) || userStorageService.isTheOnlyAdminUserOnSaas(lcUsername)) {
            throw new ForbiddenException("Deleting the last Access Admin user is not allowed");
        }
        Optional<User> userByUsername = userStorageService.findUserByUsername(lcUsername);
        boolean deleted = userStorageService.deleteUserByUsername(lcUsername);
        if (deleted) {
            eventPublisher.publishEvent(new PostDeleteProcessEvent("users", lcUsername));
        }
        if (!deleted || userByUsername.isEmpty()) {
            throw new UserNotFoundException(USER_NOT_FOUND_PREFIX + username);
        }
        return userByUsername.get();
    }

    /**
     * Shortcut for a replace outside the registration flow.
     */
    @Override
    public User replace(UserSpec userSpec, boolean shouldEncodePassword) {
        return replace(userSpec, shouldEncodePassword, false);
    }

    /**
     * Every editable field is taken from the spec, so a null field in the spec clears the stored
     * value rather than keeping it. With shouldEncodePassword false the spec password is stored as
     * given. Custom data is replaced wholesale from the spec, not merged.
     */
    public User replace(UserSpec userSpec, boolean shouldEncodePassword, boolean userRegistrationFlow) {
        log.trace("Replace user: '{}', logged in={}", userSpec.getUsername(), getLoggedInName());
        User userByUsername = assertUserExist(userSpec.getUsername());
        assertValidEmail(userSpec.getEmail());

        String rawNewPassword = userSpec.getPassword();
        String newPassword = rawNewPassword;
        if (shouldEncodePassword) {
            assertPasswordQualified(userSpec.getPassword(), userByUsername, false);
            newPassword = hashEncoderService.encode(userSpec.getPassword());
        }
        // Both admin checks run, so status DISABLED or the admin flag computed by isAdminDisabled
        // blocks the change for the only admin.
        assertLastAdminNotDisabled(userSpec.getStatus(), authorizationService.isAdminDisabled(userSpec), userSpec.getUsername());
        // Outside registration an INVITED user must stay INVITED; a change away from INVITED
        // throws ForbiddenException, while a change to INVITED is not checked here.
        assertInvitedStatusNotChanged(userSpec.getStatus(), userByUsername.getStatus(), userRegistrationFlow);
        UserImpl.Builder user = UserImpl.buildFrom(userByUsername)
                .firstName(userSpec.getFirstName())
                .lastName(userSpec.getLastName())
                .password(newPassword)
                .email(userSpec.getEmail())
                .realm(userSpec.getRealm())
                .allowedIps(userSpec.getAllowedIps())
                .groups(groupsFromUserSpec(userSpec.getGroups()))
                .status(userSpec.getStatus());
        // The raw spec password is compared with the stored hash; when it differs remember-me
        // tokens are dropped, and updatePasswordLastModified also drops session tokens when the
        // stored value changes.
        if (isPasswordChanged(rawNewPassword, userByUsername)) {
            // Password change => revoke remember_me tokens
            tokenStorageService.deleteTokensByUsernameAndScope(userByUsername.getUsername(), "authentication:remember-me");
            updatePasswordLastModified(userSpec.getUsername(), userByUsername, newPassword, user);
        }
        // statusLastModified moves only on a real status change.
        if (userSpec.getStatus() != userByUsername.getStatus()) {
            user.statusLastModified(ClockUtils.epochMillis());
        }
        // Applied after updatePasswordLastModified, so an explicit flag wins: true stores 0, which
        // isUserPasswordExpired treats as expired, and false stores the current time.
        if (userSpec.getPasswordExpired() != null) {
            user.passwordLastModified(Boolean.TRUE.equals(userSpec.getPasswordExpired()) ? 0L : ClockUtils.epochMillis());
        }
        CustomDataImpl.Builder customDataBuilder = CustomDataImpl.buildFrom(userSpec.getCustomData());
        // if a user's email has been changed we need to re-validate it
        if (StringUtils.isNotBlank(userSpec.getEmail()) && !userSpec.getEmail().equalsIgnoreCase(userByUsername.getEmail())) {
            customDataBuilder.put("email_verified", CustomDatumImpl.builder().value(Boolean.FALSE.toString()).build());
            customDataBuilder.remove(VERIFY_EMAIL_OTP_CUSTOM_DATA_KEY);
        }
        user.customData(customDataBuilder.build());
        User newUser = userStorageService.updateUser(user.build());
        // newGroups holds names added by this update and removedGroups holds old names not among
        // those additions.
        Set<String> oldGroupNames = userByUsername.getGroups().stream().map(UserGroup::getName).collect(Collectors.toSet());
        Set<String> newGroups = newUser.getGroups().stream().map(UserGroup::getName).filter(groupName -> !oldGroupNames.contains(groupName)).collect(Collectors.toSet());
        Set<String> removedGroups = oldGroupNames.stream().filter(groupName -> !newGroups.contains(groupName)).collect(Collectors.toSet());

        // if we are removing the last group we need to notify to clean up the data associated with the group prior to the removal
        if (!removedGroups.isEmpty() && newUser.getGroups().isEmpty()) {
            notifyOnUserHasNoGroups(newUser);
        }

        // notify on all other changes
        notifyOnChange(userByUsername, newUser, SecurityChangeType.update);
        return newUser;
    }

    /**
     * Authorization is checked before the lookup, so a non-admin naming another user gets the
     * permission error whether or not that user exists. A password identical to the current one
     * returns without writing or notifying. The notification's after-state is built locally from
     * the new hash and timestamp, with failed attempts at zero, rather than reread from storage.
     */
    public void changePassword(String username, String newPassword) {
        assertAllowedToChangePassword(username);
        User userByUsername = assertUserExists(username);
        boolean internalPasswordDisabled = getBooleanCustomData(userByUsername.getCustomData(), BuiltInUserProperty.disabled_password.name());
        assertValidPasswordChangeRequest(newPassword, internalPasswordDisabled);
        assertPasswordQualified(newPassword, userByUsername, false);
        if (!isPasswordChanged(newPassword, userByUsername)) {
            return;
        }
        String encoded = hashEncoderService.encode(newPassword);
        long lastModifiedMillis = ClockUtils.epochMillis();
        userStorageService.changePassword(username, encoded, lastModifiedMillis);
        User afterChange = UserImpl.buildFrom(userByUsername)
                .password(encoded)
                .modified(lastModifiedMillis)
                .passwordLastModified(lastModifiedMillis)
                .failedLoginAttempts(0L)
                .build();

        notifyOnChange(userByUsername, afterChange, SecurityChangeType.update);

        // Password change => revoke remember_me tokens
        tokenStorageService.deleteTokensByUsernameAndScope(userByUsername.getUsername(), "authentication:remember-me");
    }

    /**
     * Uses the encoder's matches check on the raw value against the stored hash, so hashes
     * produced with different salts still compare correctly.
     */
    private boolean isPasswordChanged(String newPassword, User user) {
        return !hashEncoderService.matches(newPassword, user.getPassword());
    }

    /**
     * Normalizes the name before lookup; the error message uses the name as given.
     */
    private User assertUserExists(String username) {
        Optional<User> optionalUser = userStorageService.findUserByUsername(UsersUtil.lowerTrimUsername(username));
        if (optionalUser.isEmpty()) {
            throw new UserNotFoundException(USER_NOT_FOUND_PREFIX + username);
        }
        return optionalUser.get();
    }

    /**
     * Boolean.parseBoolean yields true only for "true" ignoring case; a missing key or any other
     * value gives false.
     */
    private boolean getBooleanCustomData(CustomData customData, String customDataKey) {
        return Boolean.parseBoolean(customData.toMapOfStrings().get(customDataKey));
    }

    /**
     * Outside SaaS the super user may be edited; the setting is read on every call.
     */
    private void assertNotSuperUser(String username) {
        boolean isSaas = internalConfigurationServicePool.getSystemConfiguration().getIsSaas();
        // only on saas environment we do not allow editing super user
        if (isSaas && SUPER_USERNAME.equals(UsersUtil.lowerTrimUsername(username))) {
            log.warn("Could not edit user: super");
            throw new IllegalArgumentException("Could not edit user: super");
        }
    }

    /**
     * Check if updating the password is valid.
     * Assumes that the password itself is of a valid format {@link UsersServiceImpl#assertPasswordQualified(String, User, boolean)}.
     *
     * @param password                 new password to set, can be null if passwords are disabled
     * @param internalPasswordDisabled true if internal password is disabled for the user
     */
    @SuppressWarnings("SpellCheckingInspection")
    public static void assertValidPasswordChangeRequest(String password, boolean internalPasswordDisabled) {
        // Four cases: disabled with a non-empty password and enabled with an empty or null one are
        // rejected; disabled with an empty password and enabled with a non-empty one pass. The
        // length limit is then checked in every case.
        if (internalPasswordDisabled && Strings.isNotEmpty(password)) {
            throw new IllegalArgumentException("Cannot set a password to a user for user with disabled internal password ('internal_password_disabled'=true)");
        } else if (!internalPasswordDisabled && Strings.isEmpty(password)) {
            throw new IllegalArgumentException("Cannot create a user without a password");
        }
        ArgUtils.requireMaxLength(password, MAX_PASSWORD_LENGTH, "Password must be less than 1024 characters");
    }

    /**
     * Admins may change anyone's password; other callers only their own, compared ignoring case.
     */
    private void assertAllowedToChangePassword(String username) {
        if (authorizationService.isAdmin()) {
            return;
        }
        String curLoggedUser = authenticationService.getLoggedInPrincipal().getName();
        if (!curLoggedUser.equalsIgnoreCase(username)) {
            throw new IllegalArgumentException(String.format("Username '%s' is not allowed to change the password for '%s'", curLoggedUser, username));
        }
    }

    /**
     * Example: an INVITED user replaced with status ENABLED outside registration throws
     * ForbiddenException; the same change inside registration passes.
     */
    private void assertInvitedStatusNotChanged(UserStatus userSpecStatus, UserStatus originalStatus, boolean userRegistrationFlow) {
        if (!userRegistrationFlow && UserStatus.INVITED.equals(originalStatus) && !originalStatus.equals(userSpecStatus)) {
            throw new ForbiddenException("Cannot change INVITED status without user registration");
        }
    }

    /**
     * Applies only the non-null fields of the request, unlike replace. Anonymous and, on SaaS,
     * super users are refused before the lookup, and an empty request returns the stored user
     * without writing or notifying. Role exclusivity and the password rules are checked before any
     * field is changed.
     */
    public User edit(String username, EditUserRequest editUserRequest) {
        log.trace("edit user: '{}', logged in={}", username, getLoggedInName());
        assertNotAnonymousUser(username);
        assertNotSuperUser(username);
        User userByUsername = assertUserExist(username);
        if (editUserRequest.isEmpty()) {
            return userByUsername;
        }
        assertValidEmailUpdate(editUserRequest.getEmail());
        assertUserPermissions(userByUsername, editUserRequest);
        // If `internal_password_disabled` is being changed to `true` and no password is provided, set it to empty string.
        if (editUserRequest.getInternalPasswordDisabled() != null && editUserRequest.getInternalPasswordDisabled() && editUserRequest.getPassword() == null) {
            editUserRequest.setPassword("");
        }
        // A policy manager is also a policy viewer
        if (Boolean.TRUE.equals(editUserRequest.getPolicyManager())
                || (editUserRequest.getPolicyManager() == null &&
                getBooleanCustomData(userByUsername.getCustomData(), BuiltInUserProperty.policy_manager.name()))) {
            editUserRequest.setPolicyViewer(true);
        }
        // The request's flag wins; otherwise the stored disabled_password datum decides.
        boolean effectiveInternalPasswordDisabled = editUserRequest.getInternalPasswordDisabled() != null
                ? editUserRequest.getInternalPasswordDisabled() : getBooleanCustomData(userByUsername.getCustomData(), BuiltInUserProperty.disabled_password.name());
        // Validated only when the password or the flag changes. The stored hash is the fallback
        // password, so re-enabling internal passwords without a new one passes when a hash exists
        // and fails with "Cannot create a user without a password" when the stored password is
        // null.
        if (editUserRequest.getPassword() != null || editUserRequest.getInternalPasswordDisabled() != null) {
            String effectivePassword = editUserRequest.getPassword() != null ? editUserRequest.getPassword() : userByUsername.getPassword();
            assertValidPasswordChangeRequest(effectivePassword, effectiveInternalPasswordDisabled);
        }
        UserImpl.Builder userBuilder = updateUserFields(userByUsername, editUserRequest, effectiveInternalPasswordDisabled);
        User newUser = userStorageService.updateUser(userBuilder.build());
        notifyOnChange(userByUsername, newUser, SecurityChangeType.update);
        return newUser;
    }

    /**
     * The check applies when the request grants the auditor role, or leaves it unset while the
     * user already has the auditor permission; an explicit false skips it. The role is then
     * refused if any tracked built-in role would be "true", if webhook management is granted or
     * kept, or if resources manager is granted.
     */
    private void assertUserPermissions(User user, EditUserRequest editUserRequest) {
        if ((editUserRequest.getPlatformAuditor() == null &&
                hasPlatformAuditorPermission(user.getUsername(), List.of())) ||
                Boolean.TRUE.equals(editUserRequest.getPlatformAuditor())) {

            Map<String, String> userPermissions = updateUserPermissions(user.getCustomData().toMapOfStrings(), editUserRequest);
            if ((userPermissions != null && userPermissions.containsValue("true")) ||
                    Boolean.TRUE.equals(editUserRequest.getManageWebhook()) ||
                    editUserRequest.getManageWebhook() == null && hasManageWebhookPermission(user.getUsername(), List.of()) ||
                    Boolean.TRUE.equals(editUserRequest.getResourcesManager())) {

                throw new BadRequestException("The Platform Auditor role cannot be combined with other roles");
            }
        }
    }

    /**
     * Works on a copy restricted to the keys in UsersUtil.userPermissionsList and overlays the
     * requested values as strings. For example a stored artifactory_admin "true" with a request
     * admin=false yields "false" for that key, so an explicit revoke no longer counts against the
     * auditor role.
     */
    private Map<String, String> updateUserPermissions(Map<String, String> userPermissions, EditUserRequest editUserRequest) {
        Map<String, String> permissions = new HashMap<>(userPermissions);
        Set<String> permissionCheckList = UsersUtil.userPermissionsList();
        permissions.keySet().retainAll(permissionCheckList);
        if (editUserRequest.getAdmin() != null) {
            permissions.put(BuiltInUserProperty.artifactory_admin.name(), editUserRequest.getAdmin().toString());
        }
        if (editUserRequest.getPolicyManager() != null) {
            permissions.put(BuiltInUserProperty.policy_manager.name(), editUserRequest.getPolicyManager().toString());
        }
        if (editUserRequest.getPolicyViewer() != null) {
            permissions.put(BuiltInUserProperty.policy_viewer.name(), editUserRequest.getPolicyViewer().toString());
        }
        if (editUserRequest.getWatchManager() != null) {
            permissions.put(BuiltInUserProperty.watch_manager.name(), editUserRequest.getWatchManager().toString());
        }
        if (editUserRequest.getReportsManager() != null) {
            permissions.put(BuiltInUserProperty.reports_manager.name(), editUserRequest.getReportsManager().toString());
        }
        return permissions;
    }

    /**
     * Blank names are dropped and the rest trimmed before validation. All named groups are fetched
     * in one query, validated against the user's current groups and split into additions and
     * removals. The user is reread after the storage update so the notification carries the stored
     * state.
     */
    public Set<String> manageGroupsAnonymous(String username, UpdateUserGroupsRequest updateGroupsRequest) {
        User user = userStorageService.findUserByUsername(UsersUtil.lowerTrimUsername(username))
                .orElseThrow(() -> new UserNotFoundException(USER_NOT_FOUND_PREFIX + username));
        // Extract non-blank strings and trim them
        UpdateUserGroupsRequest filteredGroupRequest = UpdateUserGroupsRequest.builder()
                .add(updateGroupsRequest.getAdd().stream().filter(StringUtils::isNotBlank).map(String::trim).collect(Collectors.toSet()))
                .remove(updateGroupsRequest.getRemove().stream().filter(StringUtils::isNotBlank).map(String::trim).collect(Collectors.toSet()))
                .build();
        Set<Group> allGroupsFromDb = getValidGroupsFromDb(filteredGroupRequest, user.getGroups());
        Set<Group> groupsToAdd = geMatchingGroups(allGroupsFromDb, filteredGroupRequest.getAdd());
        Set<Group> groupsToRemove = geMatchingGroups(allGroupsFromDb, filteredGroupRequest.getRemove());
        userStorageService.manageUserGroups(user.getUsername(), groupsToAdd, groupsToRemove);
        // the returned groups are computed from the pre-update user groups and the request
        Set<String> groupsToReturn = user.getGroups().stream().map(UserGroup::getName).collect(Collectors.toSet());
        groupsToReturn.addAll(filteredGroupRequest.getAdd());
        groupsToReturn.removeAll(filteredGroupRequest.getRemove());
        User modifiedUser = userStorageService.findUserByUsername(UsersUtil.lowerTrimUsername(username))
                .orElseThrow(() -> new UserNotFoundException(USER_NOT_FOUND_PREFIX + username));
        notifyOnChange(user, modifiedUser, SecurityChangeType.update);
        return groupsToReturn;
    }

    /**
     * Only groups that exist in storage can match, so the sets passed to storage contain no
     * unknown names.
     */
    private Set<Group> geMatchingGroups(Set<Group> allGroupsFromDb, Set<String> groupNamesFromRequest) {
        return allGroupsFromDb.stream()
                .filter(g -> groupNamesFromRequest.contains(g.getName()))
                .collect(Collectors.toSet());
    }

    /**
     * Queries storage only when at least one non-blank name exists, then validates the whole
     * request before returning.
     */
    private Set<Group> getValidGroupsFromDb(UpdateUserGroupsRequest updateGroupsRequest, Set<? extends UserGroup> userCurrentGroups) {
        Set<String> groupNames = Stream.of(updateGroupsRequest.getAdd(), updateGroupsRequest.getRemove())
                .flatMap(Collection::stream).collect(Collectors.toSet());
        HashSet<Group> groups = new HashSet<>();
        if (isValidGroupsSet(groupNames)) {
            // don't search for empty/blank names
            groups.addAll(groupStorageService.findGroupsByNames(groupNames));
        }
        validateGroupsInput(updateGroupsRequest, userCurrentGroups, groups);
        return groups;
    }

    /**
     * Null or all-blank add and remove sets count as empty. Existence is checked over both sets
     * together before the membership rules.
     */
    private void validateGroupsInput(UpdateUserGroupsRequest updateGroupsRequest, Set<? extends UserGroup> userCurrentGroups, Set<Group> existingGroupsFromDb) {
        Set<String> toAdd = new HashSet<>();
        if (isValidGroupsSet(updateGroupsRequest.getAdd())) {
            toAdd.addAll(updateGroupsRequest.getAdd());
        }
        Set<String> toRemove = new HashSet<>();
        if (isValidGroupsSet(updateGroupsRequest.getRemove())) {
            toRemove.addAll(updateGroupsRequest.getRemove());
        }
        Set<String> requestedGroups = Stream.of(toAdd, toRemove).flatMap(Collection::stream).collect(Collectors.toSet());
        validateAllRequestedGroupsExist(existingGroupsFromDb, requestedGroups);
        validateAddRemoveGroupsWithCurrentUserGroups(userCurrentGroups, toAdd, toRemove);

    }

    /**
     * Example: with current groups {a}, adding {a} fails, and removing {b} fails because b is not
     * a current group.
     */
    private void validateAddRemoveGroupsWithCurrentUserGroups(Set<? extends UserGroup> userCurrentGroups, Set<String> toAdd, Set<String> toRemove) {
        if (userCurrentGroups.stream().map(UserGroup::getName).anyMatch(toAdd::contains)) {
            throw new IllegalArgumentException("Cant add group that is already associated with the user");
        }
        if (!userCurrentGroups.stream().map(UserGroup::getName).collect(Collectors.toSet())
                .containsAll(toRemove)) {
            throw new IllegalArgumentException("Cant remove group that are not associated with the user");
        }
    }

    /**
     * False for null, empty or all-blank sets; a set mixing blank and real names counts as valid.
     */
    private boolean isValidGroupsSet(Set<String> groupsNames) {
        return Objects.nonNull(groupsNames) && !groupsNames.isEmpty() && !groupsNames.stream().allMatch(Strings::isBlank);
    }

    /**
     * Works by count because the database was queried with exactly these names; requesting {a, b}
     * when only a exists gives 2 > 1 and throws GroupNotFoundException.
     */
    private void validateAllRequestedGroupsExist(Set<Group> existingGroups, Set<String> groupsNames) {
        if (groupsNames.size() > existingGroups.size()) {
            throw new GroupNotFoundException("Could not fetch all requested groups");
        }
    }

    /**
     * A new password is checked against the policy, hashed and recorded, which also revokes
     * session and remember-me tokens when the hash differs. A disabled internal password then
     * overrides it with null. An email change, ignoring case, marks the address unverified and
     * removes any pending verification code.
     */
    private UserImpl.Builder updateUserFields(User origUser, EditUserRequest editUserRequest, boolean effectiveInternalPasswordDisabled) {
        UserImpl.Builder userBuilder = UserImpl.buildFrom(origUser);
        String newPassword = editUserRequest.getPassword();
        if (newPassword != null) {
            assertPasswordQualified(newPassword, origUser, false);
            String newHashedPassword = hashEncoderService.encode(newPassword);
            userBuilder.password(newHashedPassword);
            updatePasswordLastModified(origUser.getUsername(), origUser, newHashedPassword, userBuilder);
        }
        if (effectiveInternalPasswordDisabled) {
            userBuilder.password(null);
        }
        CustomDataImpl.Builder builder = mergeCustomData(origUser.getCustomData(), editUserRequest);
        if (editUserRequest.getEmail() != null) {
            userBuilder.email(editUserRequest.getEmail());
            if (!editUserRequest.getEmail().equalsIgnoreCase(origUser.getEmail())) {
                builder.put("email_verified", CustomDatumImpl.builder().value(Boolean.FALSE.toString()).build());
                builder.remove(VERIFY_EMAIL_OTP_CUSTOM_DATA_KEY);
            }
        }
        userBuilder.customData(builder.build());
        return userBuilder;
    }

    /**
     * Only new keys or keys whose value differs are written, and only the value is copied, not the
     * sensitive or cluster-local flags of the incoming spec. Storage is updated and a notification
     * sent only when at least one key changed. AtomicBoolean carries the flag out of the lambda,
     * which cannot assign a local variable.
     */
    private void updateUserCustomDataIfNeeded(User originalUser, Map<String, CustomDatumSpec> customData) {
        AtomicBoolean shouldUpdateUserCustomData = new AtomicBoolean(false);
        Map<String, CustomDatum> originalCustomData = originalUser.getCustomData().toMap();
        CustomDataImpl.Builder mergedCustomData = CustomDataImpl.buildFromCustomDatum(originalCustomData);
        customData.forEach((k, v) -> {
            if ((!originalCustomData.containsKey(k)) ||
                    (originalCustomData.containsKey(k) && !Objects.equals(originalCustomData.get(k).getValue(), v.getValue()))) {
                mergedCustomData.put(k, CustomDatumImpl.builder().value(v.getValue()).build());
                shouldUpdateUserCustomData.set(true);
            }
        });
        if (shouldUpdateUserCustomData.get()) {
            User newUser = userStorageService.updateUser(
                    UserImpl.buildFrom(originalUser).customData(mergedCustomData.build()).build());
            notifyOnChange(originalUser, newUser, SecurityChangeType.update);
        }
    }

    /**
     * Starts from the stored values and overlays only non-null request fields. The mapping is
     * admin to artifactory_admin, profileUpdatable to updatable_profile, disableUiAccess to
     * blockUiView, internalPasswordDisabled to disabled_password and ssh to sshPublicKeys, with
     * the policy and report roles named by GrantedAuthorityRole.
     */
    private CustomDataImpl.Builder mergeCustomData(CustomData origCustomData, EditUserRequest editUserRequest) {
        CustomDataImpl.Builder mergedCustomData = CustomDataImpl.buildFromMapOfStrings(origCustomData.toMapOfStrings());
        if (editUserRequest.getAdmin() != null) {
            mergedCustomData.put(BuiltInUserProperty.artifactory_admin.name(), CustomDatumImpl.builder()
                    .value(String.valueOf(editUserRequest.getAdmin())).build());
        }
        if (editUserRequest.getProfileUpdatable() != null) {
            mergedCustomData.put(BuiltInUserProperty.updatable_profile.name(), CustomDatumImpl.builder()
                    .value(String.valueOf(editUserRequest.getProfileUpdatable())).build());
        }
        if (editUserRequest.getDisableUiAccess() != null) {
            mergedCustomData.put("blockUiView", CustomDatumImpl.builder()
                    .value(String.valueOf(editUserRequest.getDisableUiAccess())).build());
        }
        if (editUserRequest.getInternalPasswordDisabled() != null) {
            mergedCustomData.put(BuiltInUserProperty.disabled_password.name(), CustomDatumImpl.builder()
                    .value(String.valueOf(editUserRequest.getInternalPasswordDisabled())).build());
        }
        if (editUserRequest.getSsh() != null) {
            mergedCustomData.put(SSH_PUBLIC_KEY_CUSTOM_DATA, CustomDatumImpl.builder()
                    .value(editUserRequest.getSsh()).build());
        }
        if (editUserRequest.getPolicyManager() != null) {
            mergedCustomData.put(GrantedAuthorityRole.POLICY_MANAGER.getPropertyName(), CustomDatumImpl.builder()
                    .value(editUserRequest.getPolicyManager().toString()).build());
        }
        if (editUserRequest.getPolicyViewer() != null) {
            mergedCustomData.put(GrantedAuthorityRole.POLICY_VIEWER.getPropertyName(), CustomDatumImpl.builder()
                    .value(editUserRequest.getPolicyViewer().toString()).build());
        }
        if (editUserRequest.getWatchManager() != null) {
            mergedCustomData.put(GrantedAuthorityRole.WATCH_MANAGER.getPropertyName(), CustomDatumImpl.builder()
                    .value(editUserRequest.getWatchManager().toString()).build());
        }
        if (editUserRequest.getReportsManager() != null) {
            mergedCustomData.put(GrantedAuthorityRole.REPORTS_MANAGER.getPropertyName(), CustomDatumImpl.builder()
                    .value(editUserRequest.getReportsManager().toString()).build());
        }
        return mergedCustomData;
    }

    /**
     * Unlike assertUserExists, the name must first pass the full username validation, so malformed
     * names fail with their validation message instead of not found.
     */
    private User assertUserExist(String username) {
        assertValidUsername(username);
        return assertUserExists(username);
    }

    /**
     * Fires when the change disables the user or the admin flag is true, and the user is the only
     * admin under either the general or the SaaS check.
     */
    private void assertLastAdminNotDisabled(UserStatus status, Boolean isAdmin, String username) {
        if ((isUserStatusDisabled(status) || isAdmin) && (userStorageService.isTheOnlyAdminUser(username) || userStorageService.isTheOnlyAdminUserOnSaas(username))) {
            throw new ForbiddenException("Disabling the last Access Admin user is not allowed");
        }
    }

    /**
     * Compares the new hash with the stored one; a change stamps passwordLastModified and deletes
     * the user's session tokens and remember-me tokens.
     */
    private void updatePasswordLastModified(String username, User userByUsername, String newPassword, UserImpl.Builder user) {
        if (newPassword != null && !newPassword.equals(userByUsername.getPassword())) {
            user.passwordLastModified(ClockUtils.epochMillis());
            int revokedTokens = tokenStorageService.deleteTokensByUsernameAndType(username, TokenType.SESSION.getValue());
            log.debug("{} tokens session were revoked for user: '{}', since password was changed", revokedTokens, username);
            tokenStorageService.deleteTokensByUsernameAndScope(userByUsername.getUsername(), "authentication:remember-me");
        }
    }

    private boolean isUserStatusDisabled(UserStatus userStatus) {
        return UserStatus.DISABLED.equals(userStatus);
    }

    /**
     * A delete-type notification with EMPTY_USER as the new state, sent while the user itself
     * still exists.
     */
    private void notifyOnUserHasNoGroups(User userToRemove) {
        log.trace("notifyOnUserHasNoGroups user: {}", userToRemove);
        ChangeNotificationUtils.notifyOnUserChange(eventPublisher, diffFunctions, userToRemove, EMPTY_USER, SecurityChangeType.delete);
    }

    /**
     * Null or empty passwords skip the policy; a policy failure surfaces as
     * IllegalArgumentException with the policy's message appended.
     */
    private void assertPasswordQualified(String password, User user, boolean createFlow) {
        try {
            if (StringUtils.isNotEmpty(password)) {
                passwordPolicy.validatePassword(password, user, createFlow);
            }
        } catch (PasswordPolicyException e) {
            throw new IllegalArgumentException("New password doesn't qualify password policy: " + e.getMessage());
        }
    }

    /**
     * Writes the normalized username's last login time and address with no change notification.
     */
    public void updateLastLogin(String username, long lastLoginTime, String lastLoginIp) {
        log.trace("Update user: '{}', logged in={}", username, getLoggedInName());
        ArgUtils.requireNonBlank(username, USERNAME_IS_EMPTY);
        userStorageService.updateUserLastLogin(UsersUtil.lowerTrimUsername(username), lastLoginTime, lastLoginIp);
    }

    public long getLastLoginTime() {
        log.trace("Get last login time");
        return userStorageService.getLastLoginTime();
    }

    /**
     * Single point through which per-user change notifications are published with the shared diff
     * functions.
     */
    private void notifyOnChange(User oldEntity, User entity, SecurityChangeType changeType) {
        ChangeNotificationUtils.notifyOnUserChange(eventPublisher, diffFunctions, oldEntity, entity, changeType);
    }

    /**
     * Adds the service-admin check in front of the unchecked group lookup.
     */
    public List<User> findUsersByGroupName(String groupName) {
        authorizationService.assertServiceAdmin();
        log.trace("Find group members by group name, name={}, logged in={}", groupName, getLoggedInName());
        return findUsersByGroupNameAnonymous(groupName);
    }

    /**
     * Returns usernames only, as a set, so duplicate rows from storage collapse.
     */
    public Set<String> findUsersByGroupAnonymous(Group group) {
        Objects.requireNonNull(group, "invalid input, group cannot be null");
        log.trace("Find Users for group: '{}', logged in={}", group.getName(), getLoggedInName());
        return userStorageService.findUsersByGroup(group.getName()).stream().map(User::getUsername).collect(Collectors.toSet());
    }

    /**
     * A missing group raises GroupNotFoundException rather than returning an empty list; the
     * existence check uses the trimmed name.
     */
    @Override
    public List<User> findUsersByGroupNameAnonymous(String groupName) {
        ArgUtils.requireNonBlank(groupName, "invalid input, groupName cannot be empty");
        Optional<Group> group = groupStorageService.findGroupByName(groupName.trim());
        if (group.isEmpty()) {
            throw new GroupNotFoundException("Group not found");
        }
        return userStorageService.findUsersByGroup(groupName);
    }

    /**
     * Adds the service-admin check in front of findUsersInternal.
     */
    public List<User> findUsers(@Nonnull FindUsersFilter filter, boolean forceEncrypted) {
        authorizationService.assertServiceAdmin();
        return findUsersInternal(filter, forceEncrypted);
    }

    /**
     * The filter is extended with the notification window and expiry period from
     * handleUsersBeforeExpire, or with null when no expiry filtering applies.
     */
    @Override
    public List<User> findUsersInternal(FindUsersFilter filter, boolean forceEncrypted) {
        log.trace("Find user by filter, filter={}, user: '{}'", filter, getLoggedInName());
        Pair<Long, Long> notifyAndConfigExpiredMillis = handleUsersBeforeExpire(filter);
        return userStorageService.findUsers(new UserFilter(filter, notifyAndConfigExpiredMillis), forceEncrypted);
    }

    /**
     * Allows impersonation admins as well as service admins.
     */
    public List<User> findUsers(UserSort sortByColumn, boolean descendingOrder, FindAllUsersFilter filter, String cursor, Long limit) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        return findUsersAnonymous(sortByColumn, descendingOrder, filter, cursor, limit);
    }

    public List<User> findUsersAnonymous(UserSort sortByColumn, boolean descendingOrder, FindAllUsersFilter filter, String cursor, Long limit) {
        log.trace("Find user by filter, filter={}, sort by={}, descendingOrder={}. User: '{}'", filter, sortByColumn, descendingOrder, getLoggedInName());
        return userStorageService.findUsers(sortByColumn, descendingOrder, filter, cursor, limit);
    }

    /**
     * Same window handling as findUsersInternal with a row limit and no authorization check.
     */
    public List<User> findUsersWithLimitAnonymous(@Nonnull FindUsersFilter filter, boolean forceEncrypted, long limit) {
        log.trace("Find user by filter, filter={}, user: '{}, limit: {}'", filter, getLoggedInName(), limit);
        Pair<Long, Long> notifyAndConfigExpiredMillis = handleUsersBeforeExpire(filter);
        return userStorageService.findUsersWithLimit(new UserFilter(filter, notifyAndConfigExpiredMillis), forceEncrypted, limit);
    }

    /**
     * Requires a project admin able to manage members.
     */
    public Set<String> findAdminNames() {
        projectAdminAuthenticator.assertAnyProjectAdminWithManageMembers();
        return userStorageService.findAdminsNames();
    }

    public Set<String> findUsersByCustomData(String key) {
        return userStorageService.findUsersByCustomData(key);
    }

    /**
     * Adds the service-admin check in front of the unchecked upsert.
     */
    public void createOrUpdateCustomData(String username, String key, String value, boolean sensitive, boolean clusterLocal) {
        authorizationService.assertServiceAdmin();
        createOrUpdateCustomDataAnonymous(username, key, value, sensitive, clusterLocal);
    }

    /**
     * Reads before and after the upsert so the notification reflects what storage actually holds.
     * The username is used as given, without lowerTrimUsername.
     */
    @Override
    public void createOrUpdateCustomDataAnonymous(String username, String key, String value, boolean sensitive, boolean clusterLocal) {
        User user = userStorageService.findUserByUsername(username).orElseThrow(() -> new UserNotFoundException(USER_NOT_FOUND_PREFIX + username));
        userStorageService.upsertCustomData(username, key, value, sensitive, clusterLocal);
        User updatedUser = userStorageService.findUserByUsername(username).orElseThrow(() -> new UserNotFoundException(USER_NOT_FOUND_PREFIX + username));
        notifyOnChange(user, updatedUser, SecurityChangeType.update);
    }

    /**
     * Same read, write and reread pattern as the plain custom-data upsert, for the searchable
     * variant.
     */
    @Override
    public void createOrUpdateSearchableCustomDataAnonymous(String username, String key, String value, boolean clusterLocal) {
        User user = userStorageService.findUserByUsername(username).orElseThrow(() -> new UserNotFoundException(USER_NOT_FOUND_PREFIX + username));
        userStorageService.createOrUpdateSearchableCustomData(username, key, value, clusterLocal);
        User updatedUser = userStorageService.findUserByUsername(username).orElseThrow(() -> new UserNotFoundException(USER_NOT_FOUND_PREFIX + username));
        notifyOnChange(user, updatedUser, SecurityChangeType.update);
    }

    /**
     * Same pattern for removing a searchable key; a missing user throws before anything is
     * removed.
     */
    @Override
    public void removeSearchableCustomDataAnonymous(String username, String key) {
        User user = userStorageService.findUserByUsername(username).orElseThrow(() -> new UserNotFoundException(USER_NOT_FOUND_PREFIX + username));
        userStorageService.removeSearchableCustomData(username, key);
        User updatedUser = userStorageService.findUserByUsername(username).orElseThrow(() -> new UserNotFoundException(USER_NOT_FOUND_PREFIX + username));
        notifyOnChange(user, updatedUser, SecurityChangeType.update);
    }

    /**
     * Returns the number of users moved from one realm to the other; no per-user notification is
     * sent.
     */
    public int updateRealms(Realm oldRealm, Realm newRealm) {
        return userStorageService.updateRealms(oldRealm, newRealm);
    }

    public String getUserCustomData(String username, String key) {
        authorizationService.assertServiceAdmin();
        return getUserCustomDataAnonymous(username, key);
    }

    /**
     * A missing key raises NotFoundException instead of returning null.
     */
    @Override
    public String getUserCustomDataAnonymous(String username, String key) {
        Optional<CustomDatum> userCustomData = userStorageService.findUserCustomData(username, key);
        if (userCustomData.isEmpty()) {
            throw new NotFoundException(String.format("Couldn't find custom data with key %s", key));
        }
        return userCustomData.get().getValue();
    }

    @Override
    public boolean isUserCustomDataExists(String username, String key) {
        Optional<CustomDatum> userCustomData = userStorageService.findUserCustomData(username, key);
        return userCustomData.isPresent();
    }


    /**
     * Adds the service-admin check; neither removal variant publishes a change notification.
     */
    public void removeUserCustomData(String username, String key) {
        authorizationService.assertServiceAdmin();
        userStorageService.removeCustomData(username, key);
        log.debug("User `{}` custom data `{}` was removed", username, key);
    }

    @Override
    public void removeUserCustomDataAnonymous(String username, String key) {
        userStorageService.removeCustomData(username, key);
        log.debug("User `{}` custom data `{}` was removed", username, key);
    }

    /**
     * Storage unlocks by normalized name; the notification's after-state is built locally as
     * ENABLED with zero failed attempts and the same timestamp.
     */
    public void unlockUser(String username) {
        long timeNowMillis = ClockUtils.epochMillis();
        User user = userStorageService.findUserByUsername(UsersUtil.lowerTrimUsername(username))
                .orElseThrow(() -> new UserNotFoundException(USER_NOT_FOUND_PREFIX + username));
        userStorageService.unlockUser(UsersUtil.lowerTrimUsername(username), timeNowMillis);
        notifyOnChange(user, UserImpl.buildFrom(user).status(UserStatus.ENABLED).modified(timeNowMillis).failedLoginAttempts(0L).build(), SecurityChangeType.update);
    }

    /**
     * Admins only, and the set must be non-empty. Pre-change users are read by normalized names
     * while the unlock uses the names as given. A storage count below the request size only logs a
     * warning; for example three names with two unlocked log "3 ... 2". Notifications are sent for
     * every user found beforehand.
     */
    public void unlockUsers(Set<String> users) {
        authorizationService.assertAdmin();
        if (users == null || users.isEmpty()) {
            throw new IllegalArgumentException("users cannot be empty");
        }

        List<User> usersFromDB = userStorageService.findUsersByUsernames(users.stream().map(UsersUtil::lowerTrimUsername).toList());

        long timeNowMillis = ClockUtils.epochMillis();
        int res = userStorageService.unlockUsers(users, timeNowMillis);

        if (res < users.size()) {
            log.warn("Requested to unlock {} users but only {} users were unlock", users.size(), res);
        }

        // creating list of the affected users that were unlocked by this request
        List<User> unlockedUsers = Lists.newArrayList();
        for (User user : usersFromDB) {
            unlockedUsers.add(
                    UserImpl.buildFrom(user)
                            .status(UserStatus.ENABLED)
                            .modified(timeNowMillis)
                            .failedLoginAttempts(0L)
                            .build()
            );
        }

        ChangeNotificationUtils.notifyOnUsersChanges(eventPublisher, diffFunctions, usersFromDB, unlockedUsers);
    }

    /**
     * Unknown users are ignored. A notification is sent only when storage reports a modified row,
     * using a fresh read for the after-state; if the user vanished in between the login is ignored
     * with a warning.
     */
    @Override
    public void handleSuccessfulLogin(String username, long loginTimestamp, String remoteAddress) {
        Optional<User> optionalUser = tryFindUser(username);
        if (optionalUser.isEmpty()) {
            log.debug("Could not find user `{}`; ignoring", username);
            return;
        }
        User user = optionalUser.get();
        if (userStorageService.setSuccessfulLogin(user.getUsername(), loginTimestamp, remoteAddress) > 0) {
            // Notify on changes only if a user was modified
            Optional<User> updatedUser = tryFindUser(username);
            if (updatedUser.isEmpty()) {
                log.warn("Could not find user `{}`; ignoring login", username);
                return;
            }
            notifyOnChange(optionalUser.get(), updatedUser.get(), SecurityChangeType.update);
        }
    }

    /**
     * Example: a limit of 0 or -5 becomes 15, while 40 is passed through; results are sorted by
     * username.
     */
    @Override
    public Pair<Integer, List<User>> searchUsersWithPagination(long cursor, long limit, boolean descendingOrder) {
        projectAdminAuthenticator.assertAnyProjectAdminWithManageMembers();
        limit = limit <= 0 ? SEARCH_DEFAULT_LIMIT : limit;
        return userStorageService.searchUsersWithPagination(cursor, limit, descendingOrder, UsersSortType.USERNAME);
    }

    /**
     * Same limit default as searchUsersWithPagination, with caller-chosen pattern and sort type.
     */
    public List<User> searchUsersByPattern(String pattern, String cursor, long limit, boolean descendingOrder, UsersSortType sortType) {
        projectAdminAuthenticator.assertAnyProjectAdminWithManageMembers();
        limit = limit <= 0 ? SEARCH_DEFAULT_LIMIT : limit;
        return userStorageService.searchUsersWithPagination(pattern, cursor, limit, descendingOrder, sortType);
    }

    @Override
    public int allNonDefaultUsersCount() {
        return userStorageService.allNonDefaultUsersCount();
    }

    public int allUsersCount() {
        return userStorageService.allUsersCount();
    }

    /**
     * Mirrors handleSuccessfulLogin: storage applies the attempt count and unlock delay, and a
     * notification is sent only when a row changed.
     */
    @Override
    public void handleFailedLogin(String username, int numberOfLockAttempts, int secondsToUnlock) {
        Optional<User> optionalUser = tryFindUser(username);
        if (optionalUser.isEmpty()) {
            log.debug("Could not find user `{}`; ignoring", username);
            return;
        }
        if (userStorageService.updateFailedLogin(username, numberOfLockAttempts, secondsToUnlock) > 0) {
            // Notify on changes only if a user was modified
            Optional<User> updatedUser = tryFindUser(username);
            if (updatedUser.isEmpty()) {
                log.warn("Could not find user `{}`; ignoring failed login", username);
                return;
            }
            notifyOnChange(optionalUser.get(), updatedUser.get(), SecurityChangeType.update);
        }
    }

    /**
     * Storage returns the previous user, if any, and the stored result. A new user is announced as
     * add, a changed one as update, and an unchanged one, by Objects.equals, produces no
     * notification.
     */
    @Override
    public User upsertExternalUser(UserSpec userSpec, boolean overrideGroups, Realm groupRealm) {
        Pair<Optional<User>, User> userPair = userStorageService.upsertExternalUser(convertSpecToUser(userSpec, groupRealm), overrideGroups, groupRealm);
        Optional<User> oldUser = userPair.getLeft();
        User updatedUser = userPair.getRight();
        if ((oldUser.isEmpty() || !Objects.equals(oldUser.get(), updatedUser))) {
            notifyOnChange(oldUser.orElse(EMPTY_USER), updatedUser, oldUser.isEmpty() ? SecurityChangeType.add : SecurityChangeType.update);
        }
        return updatedUser;
    }

    /**
     * The name is normalized before tryFindUser, which normalizes again inside findByUsername.
     */
    @Override
    public Optional<User> findOptionalUser(String username) {
        return tryFindUser(UsersUtil.lowerTrimUsername(username));
    }

    /**
     * Requires an active expiry policy and an internal password. Storing 0 as passwordLastModified
     * makes isUserPasswordExpired report true at once; a false result from storage means the user
     * disappeared and becomes not found.
     */
    public void expireUserPassword(String username) {
        assertPasswordExpirationPolicyEnabled();
        User user = assertUserExist(username);
        assertInternalPasswordNotDisabled(user);
        long timeNowMillis = ClockUtils.epochMillis();
        if (!userStorageService.expireUserPassword(username, timeNowMillis)) {
            throw new UserNotFoundException("user " + username + " was not found");
        }
        User modifiedUser = UserImpl.buildFrom(user).modified(timeNowMillis).passwordLastModified(0L).failedLoginAttempts(0L).build();
        notifyOnChange(user, modifiedUser, SecurityChangeType.update);
    }

    /**
     * Inverse of expireUserPassword: the password counts as just set, starting a new expiry period
     * from now.
     */
    public void revalidateUserPassword(String username) {
        assertPasswordExpirationPolicyEnabled();
        User user = assertUserExist(username);
        assertInternalPasswordNotDisabled(user);
        long timeNowMillis = ClockUtils.epochMillis();
        if (!userStorageService.revalidateUserPassword(username, timeNowMillis)) {
            throw new UserNotFoundException("user " + username + " was not found");
        }
        User modifiedUser = UserImpl.buildFrom(user).modified(timeNowMillis).passwordLastModified(timeNowMillis).failedLoginAttempts(0L).build();
        notifyOnChange(user, modifiedUser, SecurityChangeType.update);
    }

    private void assertInternalPasswordNotDisabled(User user) {
        if (getBooleanCustomData(user.getCustomData(), BuiltInUserProperty.disabled_password.name())) {
            throw new IllegalArgumentException("cannot expire user password when user password is disabled");
        }
    }

    /**
     * All users are read before the bulk update so each notification pairs the old state with a
     * locally built state whose passwordLastModified is 0.
     */
    public void expireAllUsersPasswords() {
        assertPasswordExpirationPolicyEnabled();
        List<User> allUsers = userStorageService.findAllUsers();
        long timeNowMillis = ClockUtils.epochMillis();
        userStorageService.expireAllUsersPasswords(timeNowMillis);
        List<User> modifiedUsers = Lists.newArrayList();
        for (User user : allUsers) {
            modifiedUsers.add(
                    UserImpl.buildFrom(user)
                            .passwordLastModified(0L)
                            .modified(timeNowMillis)
                            .failedLoginAttempts(0L)
                            .build()
            );
        }
        ChangeNotificationUtils.notifyOnUsersChanges(eventPublisher, diffFunctions, allUsers, modifiedUsers);
    }

    /**
     * Same pattern as expireAllUsersPasswords with passwordLastModified set to the current time
     * for every user.
     */
    public void revalidateUsersPasswords() {
        assertPasswordExpirationPolicyEnabled();
        List<User> allUsers = userStorageService.findAllUsers();
        long timeNowMillis = ClockUtils.epochMillis();
        userStorageService.revalidateAllUsersPasswords(timeNowMillis);
        List<User> modifiedUsers = Lists.newArrayList();
        for (User user : allUsers) {
            modifiedUsers.add(
                    UserImpl.buildFrom(user)
                            .passwordLastModified(timeNowMillis)
                            .modified(timeNowMillis)
                            .failedLoginAttempts(0L)
                            .build()
            );
        }
        ChangeNotificationUtils.notifyOnUsersChanges(eventPublisher, diffFunctions, allUsers, modifiedUsers);
    }

    /**
     * Cached per tenant for five minutes; a loader failure reported as ExecutionException falls
     * back to a direct query whose result is not cached.
     */
    public Set<String> findDistinctUserRealms() {
        String tenantId = multiTenantService.getTenantId();
        try {
            return realmsCache.get(tenantId, userStorageService::findUserRealms);
        } catch (ExecutionException e) {
            log.warn("could not fetch distinct user realms from cache with tenantId: {}", tenantId);
            return userStorageService.findUserRealms();
        }
    }

    /**
     * Compares the normalized name, so differently cased or padded forms of the anonymous name are
     * refused too.
     */
    public void assertNotAnonymousUser(String username) {
        if (ANONYMOUS_USERNAME.equals(UsersUtil.lowerTrimUsername(username))) {
            throw new BadRequestException("Editing the anonymous user is not allowed.");
        }
    }

    /**
     * Static so other classes can reuse it. Checks run in order: non-blank, maximum length, the
     * name validator's rules, then XSS, and the first failure throws.
     */
    public static void assertValidUsername(String username) {
        ArgUtils.requireNonBlank(username, USERNAME_IS_EMPTY);
        ArgUtils.requireMaxLength(username, MAX_USERNAME_LENGTH, "username must be less than 255 characters");
        NameValidator.validate(username).ifPresent(errorMsg -> {
            throw new IllegalArgumentException(errorMsg);
        });
        UserValidator.validateXSS(username, "Username");
    }

    /**
     * When the validateUserEmail setting is off this returns without any check, so even a null
     * email passes.
     */
    private void assertValidEmail(String email) {
        if (!internalConfigurationServicePool.getInternalConfigurationService().getConfiguration().getSecurity().getValidateUserEmail()) {
            return;
        }
        UserValidator.validateEmail(email);
        UserValidator.validateXSS(email, "Email");
    }

    /**
     * Null means the email is not being changed; a present but blank value is rejected even when
     * format validation is off.
     */
    private void assertValidEmailUpdate(String email) {
        if (email == null) {
            return;
        }
        ArgUtils.requireNonBlank(email, "invalid email, cannot be blank");
        assertValidEmail(email);
    }

    /**
     * Locked users are read before the bulk unlock so each can be reported with its previous state
     * and a locally built ENABLED state.
     */
    public void unlockAllUsers() {
        authorizationService.assertAdmin();

        List<User> allLockedUsers = userStorageService.findUsers(
                new UserFilter(new FindUsersFilter(UserStatus.LOCKED, null, false, null), null), false
        );

        long timeNowMillis = ClockUtils.epochMillis();
        userStorageService.unlockAllUsers(timeNowMillis);

        List<User> modifiedUsers = Lists.newArrayList();
        for (User user : allLockedUsers) {
            modifiedUsers.add(
                    UserImpl.buildFrom(user)
                            .status(UserStatus.ENABLED)
                            .modified(timeNowMillis)
                            .failedLoginAttempts(0L)
                            .build()
            );
        }
        ChangeNotificationUtils.notifyOnUsersChanges(eventPublisher, diffFunctions, allLockedUsers, modifiedUsers);
    }

    /**
     * A disabled internal password never expires. A passwordLastModified of 0 always counts as
     * expired, even with no policy; otherwise expiry needs a positive period. Example: 90 days is
     * 7,776,000,000 ms, so a password set at T expires once now exceeds T plus that amount.
     */
    public boolean isUserPasswordExpired(User user) {
        boolean isDisabledPassword = getBooleanCustomData(user.getCustomData(), BuiltInUserProperty.disabled_password.name());
        if (isDisabledPassword) {
            return false;
        }
        int passwordExpiryDays = internalConfigurationServicePool.getInternalConfigurationService().getConfiguration().getSecurity().getUserLockPolicy().getPasswordExpiryDays();
        long passwordLastModifiedTimestamp = user.getPasswordLastModified();
        long passwordExpirationTimestamp = passwordLastModifiedTimestamp + TimeUnit.MILLISECONDS.convert(passwordExpiryDays, TimeUnit.DAYS);
        return passwordLastModifiedTimestamp == 0 || (passwordExpiryDays > 0 && passwordExpirationTimestamp < ClockUtils.epochMillis());
    }

    /**
     * Selects internal-realm users whose password was last set in the window starting at now minus
     * the expiry period, so their passwords expire within the chosen duration from now. The
     * duration is the requested lead time when it is positive and no longer than the period,
     * otherwise one day. Example: a 90-day period with 7 days' notice spans now-90d to now-83d, so
     * a password set 85 days ago falls inside.
     */
    @Override
    public Set<PasswordExpiryUser> getUsersWhichPasswordIsAboutToExpire(long millisToNotifyPriorToExpiration) {
        long now = ClockUtils.epochMillis();
        long millisToExpirePassword = TimeUnit.DAYS.toMillis(
                internalConfigurationServicePool.getInternalConfigurationService()
                        .getConfiguration().getSecurity().getUserLockPolicy().getPasswordExpiryDays());
        long from = now - millisToExpirePassword;
        long duration = (millisToNotifyPriorToExpiration > 0 && millisToExpirePassword >= millisToNotifyPriorToExpiration)
                ? millisToNotifyPriorToExpiration : TimeUnit.DAYS.toMillis(1);
        return userStorageService.findUsersByLastModifiedPassword(from, from + duration)
                .stream()
                .filter(user -> Realm.INTERNAL.equals(user.getRealm()))
                .map(user -> PasswordExpiryUser
                        .builder()
                        .username(user.getUsername())
                        .email(user.getEmail())
                        .passwordCreated(user.getPasswordLastModified())
                        .build())
                .collect(Collectors.toSet());
    }

    /**
     * Delegates to group storage without a notification.
     */
    @Override
    public void removeUserExternalGroups(String username, Realm realm, Realm groupsRealm) {
        groupStorageService.removeUserFromRealmGroups(username, realm, groupsRealm);
    }

    /**
     * Returns null when the filter asks for no expiry window or the policy period is zero. The
     * requested lead time falls back to one day when it is non-positive or longer than the period.
     * Example: period 30 with request 7 yields 604,800,000 and 2,592,000,000 ms; request 45 yields
     * 86,400,000 and 2,592,000,000.
     */
    private Pair<Long, Long> handleUsersBeforeExpire(FindUsersFilter filter) {
        if (filter.getDaysToExpire() != null) {
            int passwordExpiryDays = internalConfigurationServicePool.getInternalConfigurationService()
                    .getConfiguration()
                    .getSecurity()
                    .getUserLockPolicy()
                    .getPasswordExpiryDays();

            if (passwordExpiryDays == 0) {
                return null;
            }

            int daysToNotifyBefore = filter.getDaysToExpire();
            if (passwordExpiryDays < daysToNotifyBefore || daysToNotifyBefore <= 0) {
                daysToNotifyBefore = 1;
            }

            return Pair.of(toMillis(daysToNotifyBefore), toMillis(passwordExpiryDays));
        }
        return null;
    }

    /**
     * Unboxes the Integer, so a null argument would throw; both callers pass unboxed int values.
     */
    private Long toMillis(Integer days) {
        return TimeUnit.DAYS.toMillis(days);
    }

    /**
     * Hands the list straight to user storage.
     */
    public void setWhiteListUsers(List<String> whiteListUsers) {
        userStorageService.setWhiteListUsers(whiteListUsers);
    }

    /**
     * Refuses already verified addresses. The code record is stored as sensitive,
     * non-cluster-local custom data before the mail is built, so verifyEmail can check it; a
     * template failure after that point throws IllegalArgumentException while the record stays
     * stored.
     */
    public void sendVerifyEmail(User user) {
        assertEmailNotVerified(user);
        EmailVerification emailVerification = EmailVerification.create(user.getEmail());
        userStorageService.upsertCustomData(user.getUsername(), VERIFY_EMAIL_OTP_CUSTOM_DATA_KEY, JsonUtils.getInstance().writeValueAsString(emailVerification), true, false);
        String mailBody;
        try {
            mailBody = generateEmailVerificationTemplate(user.getUsername(), emailVerification.otp());
        } catch (IOException e) {
            log.warn("Failed to generate email verification template", e);
            throw new IllegalArgumentException("There is an issue parsing the template for verification.", e);
        }
        MailMessageRequest mailMsgReq = new MailMessageRequest(user.getEmail(), VERIFICATION_SUBJECT, mailBody);
        artifactoryMailClient.sendEmail(mailMsgReq);
    }

    /**
     * The template is read from the classpath on every call as UTF-8. The host text is "at " plus
     * the base URL, or empty when none is known, and each value passes the XSS check inside
     * replaceTagInMailTemplate.
     */
    private String generateEmailVerificationTemplate(String userName, Integer otp) throws IOException {
        String currentYear = String.valueOf(Year.now().getValue());
        String otpString = String.valueOf(otp);
        String baseUrl = getArtiBaseUrl();
        String hostUrl = baseUrl.isEmpty() ? "" : "at " + baseUrl;
        String verifyEmailTemplate;
        try (InputStream resourceHtml = getClass().getClassLoader().getResourceAsStream("mail.templates/email-verification.html")) {
            if (resourceHtml == null) {
                throw new IOException("Could not read verification email template from resources");
            }
            verifyEmailTemplate = new String(resourceHtml.readAllBytes(), StandardCharsets.UTF_8);
        }

        String body = replaceTagInMailTemplate(OTP_PLACEHOLDER, otpString, verifyEmailTemplate);
        body = replaceTagInMailTemplate(YEAR_PLACEHOLDER, currentYear, body);
        body = replaceTagInMailTemplate(HOST_PLACEHOLDER, hostUrl, body);
        return replaceTagInMailTemplate(USER_NAME_PLACEHOLDER, userName, body);
    }

    /**
     * Checks run in order: a stored code exists, it was issued for the user's current email
     * ignoring case, the submitted code matches, and it is no older than 30 minutes. A wrong code
     * is reported as invalid even when it has also expired. On success the code is removed and
     * email_verified set to "true", with only the second write notified.
     */
    public void verifyEmail(User user, Integer otp) {
        CustomDatum customDatum = user.getCustomData().get(VERIFY_EMAIL_OTP_CUSTOM_DATA_KEY);
        if (customDatum == null || StringUtils.isBlank(customDatum.getValue())) {
            log.debug("No email verification password found for user: {}", user.getUsername());
            throw new IllegalArgumentException("No email verification password found");
        }
        String value = customDatum.getValue();
        EmailVerification emailVerification = JsonUtils.getInstance().readValue(value, EmailVerification.class);
        if (emailVerification.emailAddress() != null && !emailVerification.emailAddress().equalsIgnoreCase(user.getEmail())) {
            log.info("OTP was issued for a different email address for user: {}", user.getUsername());
            throw new IllegalArgumentException("OTP was issued for a different email address");
        }
        // if OTP is null (invalid payload) or is different than the one in the custom data
        Optional.ofNullable(otp)
                .filter(otpValue -> otpValue == emailVerification.otp())
                .orElseThrow(() -> new IllegalArgumentException("Invalid OTP"));
        // Example: a code generated at T and checked at T plus 31 minutes exceeds 1,800,000 ms and
        // is rejected.
        if (ClockUtils.epochMillis() - emailVerification.generationTime() > TimeUnit.MINUTES.toMillis(OTP_DURATION_MINUTES)) {
            log.debug("OTP expired for user: {}", user.getUsername());
            throw new IllegalArgumentException("OTP expired");
        }
        removeUserCustomDataAnonymous(user.getUsername(), VERIFY_EMAIL_OTP_CUSTOM_DATA_KEY);
        // set the email verified to true
        createOrUpdateCustomDataAnonymous(user.getUsername(), "email_verified", Boolean.TRUE.toString(), false, false);
    }

    /**
     * Only a stored "true", ignoring case, blocks sending; a missing datum or "false" allows a new
     * code.
     */
    private void assertEmailNotVerified(User user) {
        CustomDatum customDatum = user.getCustomData().get("email_verified");
        if (customDatum != null && Boolean.TRUE.toString().equalsIgnoreCase(customDatum.getValue())) {
            throw new IllegalArgumentException("Email is already verified");
        }
    }

    /**
     * Serialized to JSON with JsonUtils and kept in the VERIFY_EMAIL_OTP_CUSTOM_DATA_KEY datum;
     * the address is recorded so a code cannot verify a later address.
     */
    private record EmailVerification(int otp, long generationTime, String emailAddress) {
        private static final SecureRandom secureRandom = new SecureRandom();

        private static EmailVerification create(String emailAddress) {
            // nextInt with bounds 100000 and 1000000 returns 100000 to 999999, so every code has
            // six digits.
            return new EmailVerification(secureRandom.nextInt(100000, 1000000), ClockUtils.epochMillis(), emailAddress);
        }
    }

    /**
     * Used by replace, where unknown group names fall back to the INTERNAL realm.
     */
    private Collection<UserGroup> groupsFromUserSpec(Set<String> groups) {
        return groupsFromUserSpec(groups, Realm.INTERNAL);
    }

    /**
     * Null yields no groups. Each name is looked up separately; stored groups keep their realm and
     * unknown names get the given realm, and duplicates collapse in the resulting set.
     */
    private Collection<UserGroup> groupsFromUserSpec(Set<String> groups, Realm realm) {
        return groups == null ? Collections.emptySet() :
            groups
                .stream()
                .map(groupName ->
                    groupStorageService
                        .findGroupByName(groupName)
                        .map(group -> UserGroupImpl.builder()
                            .name(group.getName())
                            .realm(group.getRealm())
                            .build())
                        .orElseGet(() -> UserGroupImpl.builder()
                            .name(groupName)
                            .realm(realm)
                            .build()))
                .collect(Collectors.toSet());
    }

    /**
     * Used by the trace logs and by invite to identify the sender.
     */
    private String getLoggedInName() {
        return authenticationService.getLoggedInPrincipal().getName();
    }

    /**
     * A period of zero days means expiry is not enforced, so every password-expiry operation
     * refuses to run.
     */
    private void assertPasswordExpirationPolicyEnabled() {
        if (internalConfigurationServicePool.getInternalConfigurationService().getConfiguration().getSecurity().getUserLockPolicy().getPasswordExpiryDays() == 0) {
            throw new IllegalArgumentException(PASSWORD_EXPIRATION_IS_NOT_ENFORCED_PLEASE_ENABLE_IT_FIRST_MSG);
        }
    }

    /**
     * Queries the webhook permission on resource type "system" with READ, WRITE, DELETE and
     * EXECUTE; callers in this class pass an empty group list, so only the user's own grant is
     * considered there.
     */
    public boolean hasManageWebhookPermission(String userName, List<String> groupNames) {
        return permissionsService.hasInternalPermission(userName, groupNames, "internal:webhook", "system", Set.of(Action.READ, Action.WRITE, Action.DELETE, Action.EXECUTE));
    }

    /**
     * Queries the auditor permission on the wildcard resource type with READ only.
     */
    public boolean hasPlatformAuditorPermission(String username, List<String> groupNames) {
        return permissionsService.hasInternalPermission(username, groupNames, "internal:platform-auditor", "*", Set.of(Action.READ));
    }

    /**
     * Does nothing when the current state already matches. Otherwise it adds the four webhook
     * actions for the user principal or deletes that user's actions from the internal permission,
     * without a change notification.
     */
    public void updateManageWebhook(String username, boolean isManageWebhook) {
        boolean alreadyHasManageWebhook = hasManageWebhookPermission(username, List.of());
        if (alreadyHasManageWebhook == isManageWebhook) {
            return;
        }
        if (isManageWebhook) {
            permissionsService.addPermissionActionForInternalPermission(
                    username,
                    PermissionPrincipalType.USER,
                    "internal:webhook",
                    "system", Set.of(Action.READ, Action.WRITE, Action.DELETE, Action.EXECUTE));
        } else {
            permissionsService.deletePermissionActionForInternalPermission(
                    username,
                    PermissionPrincipalType.USER,
                    "internal:webhook",
                    "system");
        }
    }
}
