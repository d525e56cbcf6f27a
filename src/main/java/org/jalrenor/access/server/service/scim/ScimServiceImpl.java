/*
 * Implements the business logic behind SCIM user, group, schema and service-provider requests on
 * top of the users and groups services, and turns each domain exception into a SCIM error type:
 * bad request, not found, conflict, forbidden or general. Most public entry points first call
 * assertScimUsageAllowed. That check picks the new or legacy entitlement check by a
 * system-configuration flag, requires an admin caller, and then records a last-use timestamp at
 * most about once per ten seconds; collectUsage reports that timestamp as a usage feature. Group
 * PATCH requests are matched against the injected GroupOperation list and applied to one
 * ReplaceGroupSpec builder, which is saved once. The SCIM schema JSON is read lazily from a
 * classpath resource on first use and kept in atomic references shared by all threads.
 */
package org.jalrenor.access.server.service.scim;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import io.vavr.control.Try;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.exception.GroupNotFoundException;
import org.jalrenor.access.server.exception.UserNotFoundException;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.callhome.UsageCollector;
import org.jalrenor.access.server.service.callhome.client.Feature;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.entitlements.EntitlementService;
import org.jalrenor.access.server.service.entitlements.Requirement;
import org.jalrenor.access.server.service.entitlements.Result;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.group.ReplaceGroupSpec;
import org.jalrenor.access.server.service.jfconfig.JFConfigService;
import org.jalrenor.access.server.service.license.JFConnectEntitlementsService;
import org.jalrenor.access.server.service.license.LegacyLicenseService;
import org.jalrenor.access.server.service.license.Product;
import org.jalrenor.access.server.service.scim.errors.ScimBadRequestException;
import org.jalrenor.access.server.service.scim.errors.ScimConflictException;
import org.jalrenor.access.server.service.scim.errors.ScimException;
import org.jalrenor.access.server.service.scim.errors.ScimForbiddenException;
import org.jalrenor.access.server.service.scim.errors.ScimGeneralException;
import org.jalrenor.access.server.service.scim.errors.ScimNotFoundException;
import org.jalrenor.access.server.service.scim.models.FilterKeyEnum;
import org.jalrenor.access.server.service.scim.models.ScimGroupModel;
import org.jalrenor.access.server.service.scim.models.ScimGroupResponseModel;
import org.jalrenor.access.server.service.scim.models.ScimGroupsModel;
import org.jalrenor.access.server.service.scim.models.ScimPatchModel;
import org.jalrenor.access.server.service.scim.models.ScimResourceTypeModel;
import org.jalrenor.access.server.service.scim.models.ScimServiceProviderConfigModel;
import org.jalrenor.access.server.service.scim.models.ScimUserCreateModel;
import org.jalrenor.access.server.service.scim.models.ScimUsersModel;
import org.jalrenor.access.server.service.scim.operations.GroupOperation;
import org.jalrenor.access.server.service.scim.operations.GroupOperationUtil;
import org.jalrenor.access.server.service.user.UserSpec;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.common.validator.NameValidator;
import org.jalrenor.access.server.utils.ServerUtils;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.platform.subscription.SubscriptionType;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ScimServiceImpl implements UsageCollector, ScimService {

    /**
     * Message shared by every catch-all branch below; callers get only this text, and the
     * exception itself goes to the log.
     */
    public static final String UNEXPECTED_ERROR = "Unexpected error ";
    /**
     * Suffix appended to a user or group name when a lookup is mapped to ScimNotFoundException.
     */
    public static final String ISNT_FOUND = " isn't found";

    /**
     * Configuration key holding the epoch-millisecond time of the last allowed SCIM call, written
     * by updateScimLastUseConfig and read by collectUsage.
     */
    private static final String SCIM_LAST_USAGE = "scim.last.usage";

    /**
     * Spring resolves this classpath location into the Resource injected as schemaResource; the
     * file must contain a top-level Resources array, or loading fails.
     */
    private static final String SCHEMA_JSON_PATH = "classpath:org/jalrenor/access/server/rest/resource/scim/scim-schemas.json";
    private static final ObjectMapper SCHEMA_OBJECT_MAPPER = new ObjectMapper();
    /**
     * Only this id and the group id below are cached and answered by getSchemaById; ids are
     * compared case-insensitively.
     */
    private static final String USER_SCHEMA_ID = "urn:ietf:params:scim:schemas:core:2.0:User";
    private static final String GROUP_SCHEMA_ID = "urn:ietf:params:scim:schemas:core:2.0:Group";
    private static final String RESOURCES_KEY = "Resources";

    private static final String SCIM_DOCUMENTATION_URI = "https://docs.example/help/scim";
    private static final String OAUTH_DOCUMENTATION_URI = "https://docs.example/help/scim";

    private static final String OAUTH_TYPE = "oauthbearertoken";
    private static final String OAUTH_NAME = "OAuth Bearer Token";
    private static final String OAUTH_DESCRIPTION = "Authentication scheme using the OAuth Bearer Token Standard";
    private static final String OAUTH_SPEC_URI = "http://www.rfc-editor.org/info/rfc6750";

    private static final String META_LOCATION = "/api/v1/scim/v2/ServiceProviderConfig";
    private static final String META_RESOURCE_TYPE = "ServiceProviderConfig";
    /**
     * Advertised in the service-provider filter config only; no code shown here applies this limit
     * to search results.
     */
    private static final int FILTER_MAX_RESULTS = 200;

    /**
     * Both bulk limits are zero because bulk is reported as unsupported in
     * getServiceProviderConfig.
     */
    private static final int BULK_MAX_OPERATIONS = 0;
    private static final int BULK_MAX_PAYLOAD_SIZE = 0;

    /**
     * Template for the User resource type; getResourceTypes builds a new model from it with a
     * request-specific meta location, so this constant never carries a location itself.
     */
    private static final ScimResourceTypeModel BASE_USER_RESOURCE_TYPE =
            ScimResourceTypeModel.builder()
                    .schemas(List.of("urn:ietf:params:scim:schemas:core:2.0:ResourceType"))
                    .id("User")
                    .name("User")
                    .endpoint("/Users")
                    .description("User Account")
                    .schemaUrn("urn:ietf:params:scim:schemas:core:2.0:User")
                    .build();

    /**
     * Template for the Group resource type, completed with a meta location the same way as the
     * User template.
     */
    private static final ScimResourceTypeModel BASE_GROUP_RESOURCE_TYPE =
            ScimResourceTypeModel.builder()
                    .schemas(List.of("urn:ietf:params:scim:schemas:core:2.0:ResourceType"))
                    .id("Group")
                    .name("Group")
                    .endpoint("/Groups")
                    .description("Group")
                    .schemaUrn("urn:ietf:params:scim:schemas:core:2.0:Group")
                    .build();

    /**
     * Order matters: replaceGroupByPatch pairs each PATCH operation with the first element whose
     * match accepts it.
     */
    private final List<GroupOperation> groupOperations;
    private final GroupOperationUtil groupOperationUtil;
    private final UsersService usersService;
    private final GroupsService groupsService;
    private final LegacyLicenseService licenseService;
    private final AuthorizationService authorizationService;
    private final JFConnectEntitlementsService jfConnectEntitlementsService;
    private final JFConfigService jfConfigService;
    private final ScimUserMapper scimUserMapper;
    private final ScimGroupMapper scimGroupMapper;
    private final InternalConfigurationServicePool pool;
    /**
     * Fixed entitlement requirement built in the constructor and used only by the new entitlement
     * flow in isEntitled.
     */
    private final Requirement requirement;
    private final EntitlementService entitlementService;

    private final Resource schemaResource;
    /**
     * Whole parsed schema document; null until the first successful load, and it also serves as
     * the "already loaded" flag in getScimSchemasJson.
     */
    private final AtomicReference<JsonNode> scimSchemasJson = new AtomicReference<>();
    /**
     * Filled by cacheSchemaById during loading; these stay null if the resource has no entry with
     * the matching id, and findSchemaById then returns empty.
     */
    private final AtomicReference<JsonNode> userSchemaNode = new AtomicReference<>();
    private final AtomicReference<JsonNode> groupSchemaNode = new AtomicReference<>();

    public ScimServiceImpl(
            List<GroupOperation> groupOperations,
            GroupOperationUtil groupOperationUtil,
            UsersService usersService,
            GroupsService groupsService,
            LegacyLicenseService licenseService,
            AuthorizationService authorizationService,
            ScimUserMapper scimUserMapper,
            ScimGroupMapper scimGroupMapper,
            JFConnectEntitlementsService jfConnectEntitlementsService,
            JFConfigService jfConfigService,
            InternalConfigurationServicePool pool,
            @Value(SCHEMA_JSON_PATH) Resource schemaResource,
            EntitlementService entitlementService) {
        this.groupOperations = groupOperations;
        this.groupOperationUtil = groupOperationUtil;
        this.usersService = usersService;
        this.groupsService = groupsService;
        this.licenseService = licenseService;
        this.authorizationService = authorizationService;
        this.scimUserMapper = scimUserMapper;
        this.scimGroupMapper = scimGroupMapper;
        this.jfConnectEntitlementsService = jfConnectEntitlementsService;
        this.jfConfigService = jfConfigService;
        this.pool = pool;
        this.schemaResource = schemaResource;
        this.entitlementService = entitlementService;
        // SCIM needs the "scim" entitlement with at least the ENTERPRISE_XRAY_TEAM subscription
        // and the ENTERPRISE license type; isEntitled puts these minimums into its forbidden
        // messages.
        this.requirement = Requirement.builder()
                .entitlementName("scim")
                .minSubscriptionType(SubscriptionType.ENTERPRISE_XRAY_TEAM)
                .minLicenseType(Product.Type.ENTERPRISE)
                .build();
    }

    /**
     * Always throws; String.valueOf keeps the message building from failing when the operation has
     * no value, printing "null" instead.
     */
    public static void throwPatchOpNotSupported(ScimOperation scimOperation) {
        throw new ScimBadRequestException("The operation '" + scimOperation.getOp() + "' is not supported on path '"
                + scimOperation.getPath() + "' with value '" + String.valueOf(scimOperation.getValue()) + "'");
    }

    /**
     * Upper-cases the key taken from a filter so that "displayName" or "externalId" map to
     * DISPLAYNAME or EXTERNALID.
     */
    private static FilterKeyEnum parseFilterKey(String filterKey) {
        try {
            return FilterKeyEnum.valueOf(filterKey.toUpperCase());
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new ScimBadRequestException("The filter key '" + filterKey + "' is not supported.");
        }
    }

    /**
     * Legacy check, used only when useNewEntitlementFlow is off.
     */
    @Deprecated(forRemoval = true)
    protected void assertSufficientLicense() {
        // A non-null answer from the entitlements service is final; only a null answer falls
        // through to the license checks.
        Boolean isEntitled = jfConnectEntitlementsService.isEntitled("scim");
        if (isEntitled != null) {
            if (!isEntitled) {
                throw new ScimForbiddenException("Not entitled - scim");
            }
            return;
        }

        // Allowed with an Enterprise license that has no subscription, or with Enterprise-X or
        // Enterprise-Plus; an Enterprise license that has a subscription is not enough on its own.
        boolean allowedByLicense = (licenseService.isEnterprise()
                && licenseService.getSubscriptionType() == SubscriptionType.NONE)
                || licenseService.isEnterpriseX()
                || licenseService.isEnterprisePlus();
        if (!allowedByLicense) {
            // Names the minimum tier in the message: "Enterprise" when there is no subscription,
            // "Enterprise-X" otherwise.
            String minimalLicense = licenseService.getSubscriptionType() == SubscriptionType.NONE ? "Enterprise" : "Enterprise-X";
            log.debug("Bad request to SCIM endpoint: {} license or above isn't present.", minimalLicense);
            throw new ScimForbiddenException(minimalLicense + " license or above is required for SCIM integration.");
        }
    }

    /**
     * Checks if the scim entitlement is allowed based on the entitlement service.
     *
     * @throws ScimForbiddenException if the entitlement is not allowed.
     */
    protected void isEntitled() {
        Result result = entitlementService.isEntitled(requirement);
        if (!result.isEntitled()) {
            log.debug("Bad request to SCIM endpoint: {} entitlement isn't present.", requirement);
            // The entitlement type of a failed result decides the message: a subscription
            // shortfall names the minimum subscription, a license shortfall names the minimum
            // license type, and any other type gets a generic message with the entitlement name.
            switch (result.entitlementType()) {
                case SUBSCRIPTION ->
                        throw new ScimForbiddenException(requirement.minSubscriptionType() + " subscription or above is required for SCIM integration.");
                case LICENSE ->
                        throw new ScimForbiddenException(requirement.minLicenseType() + " license or above is required for SCIM integration.");
                default -> throw new ScimForbiddenException("Not entitled - " + requirement.entitlementName());
            }
        }
    }

    /**
     * Order matters: the entitlement check runs first, then the admin check, and the last-use
     * timestamp is written only after both pass, so refused calls are never recorded as SCIM
     * usage.
     */
    protected void assertScimUsageAllowed() {
        if (pool.getSystemConfiguration().useNewEntitlementFlow()) {
            isEntitled();
        } else {
            assertSufficientLicense();
        }
        try {
            // The ForbiddenException from the admin check is rethrown as ScimForbiddenException so
            // that callers' ScimException branches pass it through instead of reporting an
            // unexpected error.
            authorizationService.assertAdmin();
        } catch (ForbiddenException e) {
            throw new ScimForbiddenException(e.getMessage());
        }
        updateScimLastUseConfig();
    }

    private void updateScimLastUseConfig() {
        // Any failure to store the timestamp is logged and swallowed, so it never fails the SCIM
        // request that triggered it.
        try {
            long lastUseTime = ClockUtils.epochMillis();
            // The value is written only when the predicate accepts the stored value, which keeps
            // most calls from writing to the database.
            jfConfigService.setConfigAtomicWithPredicate(SCIM_LAST_USAGE, conf -> Long.toString(lastUseTime),
                    config -> shouldOverrideLastScimUsage(config, lastUseTime));
        } catch (Exception e) {
            log.warn("Failed to update scim last usage", e);
        }
    }

    /**
     * The purpose of this method is to avoid updates to the database
     * every time a SCIM endpoint is called
     *
     * @param config Current stored value of the SCIM last usage config
     * @param lastUsedTime Last time the scim last usage was tried to be updated
     * @return true if we need to override the config or false otherwise
     */
    private boolean shouldOverrideLastScimUsage(String config, long lastUsedTime) {
        // Happens when there is no config available in the DB
        if (config == null) {
            // A missing value is always overwritten, so the first SCIM call stores a timestamp.
            return true;
        }

        // A stored value that is not a number counts as 0, so it is replaced on the next call
        // whose time is past ten seconds since the epoch.
        long lastCurrentScimUsage = Try.of(() -> Long.parseLong(config))
                .onFailure(e -> log.error("Unable to parse current last scim usage time", e))
                .getOrElse(0L);

        // Avoid db changes every call
        long tenSecondsInMilliseconds = TimeUnit.SECONDS.toMillis(10);
        // Strictly greater than stored plus ten seconds: with 1000 stored, a call at 11000 does
        // not write, but a call at 11001 does.
        return lastCurrentScimUsage + tenSecondsInMilliseconds <  lastUsedTime;
    }

    /**
     * Returns the stored epoch-millisecond string, or "0" when nothing has been stored yet.
     */
    private String getLastSCIMRequestTime() {
        Optional<ConfigModel> lastScimUsage = jfConfigService.getConfigOptional(SCIM_LAST_USAGE);
        return lastScimUsage.map(ConfigModel::getConfig).orElse("0");
    }

    @Override
    public Feature collectUsage() {
        String lastSCIMUsage = getLastSCIMRequestTime();
        // "0" marks the missing-config case, so isUsed is false until a SCIM call has been allowed
        // at least once.
        boolean isSCIMUsed = !lastSCIMUsage.equals("0");
        // The feature count is always 0; usage is reported only through the isUsed flag and the
        // raw last-request time.
        Feature.FeatureBuilder featureBuilder = Feature.builder()
                .featureId("SCIM").count(0)
                .attribute("isUsed", Boolean.toString(isSCIMUsed))
                .attribute("lastSCIMRequestTime", lastSCIMUsage);
        return featureBuilder.build();
    }

    /**
     * @param startIndex start index of the page
     * @param count items limit per page
     * @return User list
     */
    private Pair<Integer, List<User>> findAllUsers(int startIndex, int count) {
        log.debug("findAllUsers request");
        assertScimUsageAllowed();
        // The service returns the total number of matching users on the left and the requested
        // page on the right; the false flag is passed through unchanged.
        Pair<Integer, List<User>> users = usersService.searchUsersWithPagination(startIndex, count, false);
        if (log.isTraceEnabled()) {
            log.trace("findAllUsers done successfully: {}", users);
        } else {
            log.debug("findAllUsers done successfully");
        }
        return users;
    }

    /**
     * Without a filter this pages through all users; with a filter it looks up at most one user,
     * whose name is taken from the filter.
     */
    public ScimUsersModel getUsersByPagination(String filter, int startIndex, int count) {
        if (StringUtils.isBlank(filter)) {
            // SCIM indexes are 1-based, so zero or negative start indexes are clamped to 1 before
            // paging.
            if (startIndex < 1) {
                startIndex = 1;
            }
            // For example, count=0 gives an empty resource list with totalResults from
            // allNonDefaultUsersCount, start index 1 and 0 items per page.
            if (count < 1) {
                // No items requested: return only the total count
                int total = allNonDefaultUsersCount();
                return createUserResponseList(Collections.emptyList(), total, 1, 0);
            }
            Pair<Integer, List<User>> usersList = findAllUsers(startIndex, count);
            // The total comes from the service and the items per page is the size of the page
            // actually returned, which can be smaller than count on the last page.
            return createUserResponseList(usersList.getRight(), usersList.getLeft(), startIndex, usersList.getRight().size());
        } else {
            try {
                // A filter that does not match the expected pattern throws a bad-request error
                // here, and it is not caught below.
                var user = findUserByFilter(filter);
                return createUserResponseList(List.of(user), 1, 1, 1);
            } catch (ScimNotFoundException scimNotFoundException) {
                // An unknown user is not an error for a filtered search: it yields an empty result
                // with a total of 0.
                return createUserResponseList(Collections.emptyList(), 0, 1, 0);
            }
        }
    }

    /**
     * Same paging rules as getUsersByPagination, but a filter can match several groups, and all of
     * them are returned on one page.
     */
    public ScimGroupsModel getGroupsByPagination(String filter, int startIndex, int count) {
        if (StringUtils.isBlank(filter)) {
            if (startIndex < 1) {
                startIndex = 1;
            }
            if (count < 1) {
                // No items requested: return only the total count
                int total = allGroupsCount();
                // With no items requested, only the total from allGroupsCount is returned.
                return createGroupResponseList(Collections.emptyList(), total, 1, 0);
            }
            var groups = findAllGroups(startIndex, count);
            return createGroupResponseList(groups.getRight(), groups.getLeft(), startIndex, groups.getRight().size());
        } else {
            List<Group> groups;
            try {
                // Bad filter syntax or an unsupported filter key throws a bad-request error, which
                // propagates; only not-found is turned into an empty result.
                groups = findGroupByScimFilter(filter);
            } catch (ScimNotFoundException scimNotFoundException) {
                return createGroupResponseList(Collections.emptyList(), 0, 1, 0);
            }
            if (CollectionUtils.isEmpty(groups)) {
                return createGroupResponseList(List.of(), 0, 1, 0);
            }
            // Filtered results are not paged: total and items per page are both the number of
            // matching groups, starting at index 1.
            return createGroupResponseList(groups, groups.size(), 1, groups.size());
        }
    }

    @Nonnull
    private ScimGroupsModel createGroupResponseList(List<Group> groups, int totalSize, int startIndex, int count) {
        // The model constructor takes count before startIndex, the reverse of this method's
        // parameters.
        return new ScimGroupsModel(groups, totalSize, count, startIndex);
    }

    @Nonnull
    private ScimUsersModel createUserResponseList(List<User> usersList, int totalSize, int startIndex, int itemsPerPage) {
        // The model constructor takes items per page before start index, the reverse of this
        // method's parameters.
        return new ScimUsersModel(usersList, totalSize, itemsPerPage, startIndex);
    }

    private int allNonDefaultUsersCount() {
        assertScimUsageAllowed();
        return usersService.allNonDefaultUsersCount();
    }

    private User findUserByFilter(String filter) {
        log.debug("findUserByFilter request with filter {}", filter);
        assertScimUsageAllowed();
        // The name comes from the filter text as written; getUser then does the lookup and maps a
        // missing user to ScimNotFoundException.
        String username = getUsernameFromFilter(filter);
        return getUser(username);
    }

    /**
     * this function assume that the filter is only on username
     */
    private String getUsernameFromFilter(String filter) {
        // find() accepts a match anywhere in the filter text, not only a match of the whole
        // string, and only the named group "value" is used.
        var matcher = ScimConstants.SCIM_FILTER_PATTERN.matcher(filter);
        if (!matcher.find()) {
            log.debug("Invalid SCIM users filter: {}", filter);
            throw new ScimBadRequestException("The filter '" + filter + "' is not supported.");
        }
        return matcher.group("value");
    }

    /**
     * @return the created user model.
     */
    public ScimUserCreateModel createUser(ScimUserCreateModel userModel) {
        log.debug("Creating new user");
        // Only the name is read before the try block; a null request model therefore fails outside
        // the exception mapping below.
        String username = userModel.getUserName();

        UserSpec mappedUserSpec;
        User user;
        try {
            // Validation errors are raised as IllegalArgumentException so that the first catch
            // below reports them as a bad request; this runs before the entitlement and admin
            // checks.
            ScimConstants.validateUsername(username).ifPresent(errorMsg -> {
                throw new IllegalArgumentException(errorMsg);
            });
            assertScimUsageAllowed();
            // The request is enriched with auto-join groups before mapping, so the created user
            // joins those groups together with any groups named in the request.
            userModel = alterRequestModel(userModel);
            mappedUserSpec = scimUserMapper.toUserSpec(userModel);
            // A duplicate user surfaces here as AlreadyExistsException and becomes a SCIM conflict
            // below.
            user = usersService.createAnonymous(mappedUserSpec);
        } catch (IllegalArgumentException e) {
            log.debug("Couldn't create user {}. Exception: {}", username, e.getMessage());
            throw new ScimBadRequestException("Couldn't create user: " + e.getMessage());
        } catch (AlreadyExistsException e) {
            log.debug("Couldn't create user {}. Exception: {}", username, e.getMessage());
            throw new ScimConflictException("Couldn't create user: " + e.getMessage());
        } catch (ScimException e) {
            // ScimException subclasses, such as the forbidden error from assertScimUsageAllowed,
            // must pass through unchanged; without this branch the catch-all below would turn them
            // into a general error.
            throw e; // we don't want to catch it as "Unexpected error"
        } catch (Exception e) {
            log.error(UNEXPECTED_ERROR, e);
            throw new ScimGeneralException(UNEXPECTED_ERROR);
        }
        // Runs outside the try block, so failures while building the response are not mapped to
        // SCIM errors.
        userModel = alterResponseModel(userModel, mappedUserSpec, user);
        if (log.isTraceEnabled()) {
            log.trace("createUser done successfully: {}", userModel);
        } else {
            log.debug("createUser done successfully");
        }
        return userModel;
    }

    private ScimUserCreateModel alterRequestModel(ScimUserCreateModel userModel) {
        var scimUserModelBuilder = userModel.toBuilder();

        // Every group flagged auto-join is added by name, whatever groups the request listed.
        Set<ScimUserCreateModel.ScimUserGroup> userGroups = groupsService.findAllAnonymous().stream().filter(Group::isAutoJoin)
                .map(group -> ScimUserCreateModel.ScimUserGroup.builder().value(group.getName()).build())
                .collect(Collectors.toSet());
        log.debug("Added {} auto-join groups to user {}", userGroups.size(), userModel.getUserName());

        // Request groups with an empty or null value are dropped; the rest are added to the same
        // set as the auto-join groups.
        if (!CollectionUtils.isEmpty(userModel.getGroups())){
            userModel.getGroups().stream()
                    .filter(group -> StringUtils.isNotEmpty(group.getValue()))
                    .peek(group -> log.trace("Adding scim group {} to the user {} specs", group.getValue(), userModel.getUserName()))
                    .forEach(userGroups::add);
        }

        // An empty set is stored as null rather than as an empty collection.
        scimUserModelBuilder.groups(CollectionUtils.isEmpty(userGroups) ? null : userGroups);
        return scimUserModelBuilder.build();
    }

    private ScimUserCreateModel alterResponseModel(ScimUserCreateModel userModel, UserSpec mappedUserSpec, User user) {
        var scimUserModelBuilder = userModel.toBuilder();
        // This id is replaced further down by the lower-cased request userName.
        scimUserModelBuilder.id(mappedUserSpec.getUsername());
        // Groups are read back from the store for the created user; when there are none, the
        // groups from the enriched request stay in the response.
        Set<ScimUserCreateModel.ScimUserGroup> groups = groupsService.findUserGroups(user).stream()
                .map(group -> ScimUserCreateModel.ScimUserGroup.builder().value(group.getName()).build())
                .collect(Collectors.toSet());
        if (!groups.isEmpty()) {
            scimUserModelBuilder.groups(groups);
        }
        var email = mappedUserSpec.getEmail();
        // The response carries the mapped spec's email as the only, primary address, or no emails
        // when it is empty.
        scimUserModelBuilder.emails(StringUtils.isEmpty(email) ?
                null : Sets.newHashSet(ScimUserCreateModel.ScimUserEmail.builder().value(email).primary(true).build()));
        // userName and id are both returned lower-cased; for example, "Alice" in the request comes
        // back as "alice".
        scimUserModelBuilder.userName(userModel.getUserName().toLowerCase());
        scimUserModelBuilder.id(userModel.getUserName().toLowerCase());
        return scimUserModelBuilder.build();
    }

    /**
     * @return the user from the DB by the supplied params.
     */
    public User getUser(String username) {
        User user;
        // The authorization check is inside the try block, so its ScimForbiddenException leaves
        // through the ScimException branch unchanged.
        try {
            assertScimUsageAllowed();
            user = usersService.findByUsername(username);
        } catch (UserNotFoundException e) {
            throw new ScimNotFoundException(username + ISNT_FOUND);
        } catch (ScimException e) {
            throw e; // we don't want to catch it as "Unexpected error"
        } catch (Exception e) {
            log.debug(UNEXPECTED_ERROR, e);
            throw new ScimGeneralException(UNEXPECTED_ERROR);
        }
        if (log.isTraceEnabled()) {
            log.trace("getUser done successfully: {}", user);
        } else {
            log.debug("getUser done successfully");
        }
        return user;
    }

    /**
     * @return the user from the DB by the supplied params.
     */
    public User replace(String username, UserSpec userSpec) {
        // The user to replace is chosen by userSpec; username appears only in log and error
        // messages.
        User finalUser;
        try {
            assertScimUsageAllowed();
            // The false flag is passed through to the users service unchanged.
            finalUser = usersService.replace(userSpec, false);
        } catch (UserNotFoundException e) {
            log.debug("Couldn't update user {}. Exception: {}", username, e.getMessage());
            throw new ScimNotFoundException(username + ISNT_FOUND);
        } catch (ForbiddenException e) {
            log.debug("Couldn't update user {}. Exception: {}", username, e.getMessage());
            throw new ScimForbiddenException("Couldn't update user: " + e.getMessage());
        } catch (ScimException e) {
            throw e; // we don't want to catch it as "Unexpected error"
        } catch (Exception e) {
            log.debug(UNEXPECTED_ERROR, e);
            throw new ScimGeneralException(UNEXPECTED_ERROR);
        }
        if (log.isTraceEnabled()) {
            log.trace("replace user done successfully: {}", finalUser);
        } else {
            log.debug("replace user done successfully");
        }
        return finalUser;
    }

    public void deleteUser(String username) {
        log.debug("Deleting user: {}", username);
        try {
            assertScimUsageAllowed();
            // Not-found and forbidden outcomes of the delete are mapped to SCIM not-found and
            // forbidden errors; anything else that is not a ScimException becomes a general error.
            usersService.deleteAnonymous(username);
        } catch (UserNotFoundException e) {
            log.debug("Couldn't delete user {}. Exception: {}", username, e.getMessage());
            throw new ScimNotFoundException(username + ISNT_FOUND);
        } catch (ForbiddenException e) {
            log.debug("Couldn't delete user {}. Exception: {}", username, e.getMessage());
            throw new ScimForbiddenException("Couldn't delete user: " + e.getMessage());
        } catch (ScimException e) {
            throw e; // we don't want to catch it as "Unexpected error"
        } catch (Exception e) {
            log.debug(UNEXPECTED_ERROR, e);
            throw new ScimGeneralException(UNEXPECTED_ERROR);
        }
        if (log.isTraceEnabled()) {
            log.trace("delete user done successfully: {}", username);
        } else {
            log.debug("delete user done successfully");
        }
    }

    public List<Group> getGroupsByFilterKey(String key, FilterKeyEnum scimFilterKeyEnum) {
        List<Group> groups;
        try {
            assertScimUsageAllowed();
            // The switch covers both filter keys; display-name lookup ignores case, while
            // external-id lookup passes the key through as given.
            groups = switch (scimFilterKeyEnum) {
                case FilterKeyEnum.DISPLAYNAME -> groupsService.findByCaseInsensitiveNameAnonymous(key);
                case FilterKeyEnum.EXTERNALID -> groupsService.findGroupByExternalIdAnonymous(key);
            };
        } catch (GroupNotFoundException e) {
            throw new ScimNotFoundException(key + ISNT_FOUND);
        } catch (ScimException e) {
            throw e; // we don't want to catch it as "Unexpected error"
        } catch (Exception e) {
            log.debug(UNEXPECTED_ERROR, e);
            throw new ScimGeneralException(UNEXPECTED_ERROR);
        }
        // An empty result is reported as not found, so callers never receive an empty list from
        // this method.
        if (CollectionUtils.isEmpty(groups)) {
            throw new ScimNotFoundException(key + ISNT_FOUND);
        }
        // Several matches are only logged; all of them are returned to the caller.
        if (groups.size() > 1) {
            log.debug("getGroups found more than one group by filter {}: {}", scimFilterKeyEnum, groups);
        }
        log.debug("getGroups done successfully: {}", groups);
        return groups;
    }

    /**
     * Looks groups up by display name, ignoring case, and takes the first match when several names
     * differ only in case.
     */
    public Group getGroup(String groupName) {
        return getGroupsByFilterKey(groupName, FilterKeyEnum.DISPLAYNAME).stream().findFirst()
                .orElseThrow(() -> new ScimNotFoundException(groupName + ISNT_FOUND));
    }

    public List<User> getGroupUsers(String groupName) {
        assertScimUsageAllowed();
        // The check runs first; the lookup itself, including how a missing group is handled, is
        // left to groupOperationUtil.
        return groupOperationUtil.getGroupUsers(groupName);
    }

    public void createGroup(GroupSpec groupSpec, Set<ScimGroupModel.ScimGroupUser> users) {
        String groupName = groupSpec.getName();
        try {
            // The spec and name checks come before the entitlement check, and their failures
            // surface as IllegalArgumentException, which is mapped to a bad request.
            ServerUtils.assertNewGroupSpec(groupSpec);
            NameValidator.validate(groupName).ifPresent(errorMsg -> {
                throw new IllegalArgumentException(errorMsg);
            });
            assertScimUsageAllowed();
            // Existence is checked ignoring case, so creating "Admins" fails with a conflict when
            // "admins" already exists.
            if (groupsService.isExistIgnoredCase(groupName)) {
                throw new AlreadyExistsException("Group already exists");
            }
            groupsService.createAnonymous(groupSpec);

            // Members are added by each SCIM member's displayName after the group is created; a
            // null member set skips this step.
            if (users != null) {
                groupsService.addMembers(groupName,
                        users.stream().map(ScimGroupModel.ScimGroupUser::getDisplayName).collect(Collectors.toSet()));
            }
        } catch (IllegalArgumentException e) {
            log.debug("Couldn't create group {}. Exception: {}", groupName, e.getMessage());
            throw new ScimBadRequestException("Couldn't create group: " + e.getMessage());
        } catch (AlreadyExistsException e) {
            log.debug("Couldn't create group {}. Exception: {}", groupName, e.getMessage());
            throw new ScimConflictException("Couldn't create group: " + e.getMessage());
        } catch (ScimException e) {
            throw e; // we don't want to catch it as "Unexpected error"
        } catch (Exception e) {
            log.debug(UNEXPECTED_ERROR, e);
            throw new ScimGeneralException(UNEXPECTED_ERROR);
        }
        log.debug("createGroup done successfully");
    }

    /**
     * @param startIndex start index of the page
     * @param count items limit per page
     * @return Group list
     */
    private Pair<Integer, List<Group>> findAllGroups(long startIndex, long count) {
        log.debug("findAllGroups request");
        assertScimUsageAllowed();
        // Index and count are passed as given; getGroupsByPagination has already clamped the index
        // to at least 1 and handled counts below 1.
        Pair<Integer, List<Group>> allGroups = groupsService.findAllAnonymous(startIndex, count);
        if (log.isTraceEnabled()) {
            log.trace("findAllGroups done successfully: {}", allGroups);
        } else {
            log.debug("findAllGroups done successfully");
        }
        return allGroups;
    }

    private int allGroupsCount() {
        assertScimUsageAllowed();
        return groupsService.allGroupsCount();
    }

    private List<Group> findGroupByScimFilter(String scimFilter) {
        log.debug("findGroupByFilter request with scimFilter {}", scimFilter);
        assertScimUsageAllowed();
        // The group filter must contain the named groups "key" and "value"; a text with no match
        // is rejected as a bad request.
        var matcher = ScimConstants.SCIM_GROUP_FILTER_PATTERN.matcher(scimFilter);
        if (!matcher.find()) {
            log.debug("Invalid SCIM groups filter: {}", scimFilter);
            throw new ScimBadRequestException("The filter '" + scimFilter + "' is not supported.");
        }
        String filterKey = matcher.group("key");
        String groupName = matcher.group("value");
        // The key is parsed before any lookup, so an unsupported attribute fails with a bad
        // request and never reaches the groups service.
        FilterKeyEnum filterKeyEnum = parseFilterKey(filterKey);
        return getGroupsByFilterKey(groupName, filterKeyEnum);
    }

    public void deleteGroup(String groupName) {
        try {
            assertScimUsageAllowed();
            // A missing group becomes a SCIM not-found error; other failures are handled as in the
            // other methods.
            groupsService.deleteAnonymous(groupName);
        } catch (GroupNotFoundException e) {
            log.debug("Couldn't delete group {}. Exception: {}", groupName, e.getMessage());
            throw new ScimNotFoundException(groupName + ISNT_FOUND);
        } catch (ScimException e) {
            throw e; // we don't want to catch it as "Unexpected error"
        } catch (Exception e) {
            log.debug(UNEXPECTED_ERROR, e);
            throw new ScimGeneralException(UNEXPECTED_ERROR);
        }
        log.debug("deleteGroup done successfully");
    }

    public String replaceGroup(String groupName, ScimGroupResponseModel groupModel) {
        try {
            assertScimUsageAllowed();
            // The spec is built from the request model together with the group's current member
            // usernames and custom data; a missing group throws GroupNotFoundException here and
            // becomes not found below.
            ReplaceGroupSpec replaceGroupSpec = scimGroupMapper.toGroupSpecWithMembers(groupModel,
                    usersService.findUsersByGroupNameAnonymous(groupName).stream().map(User::getUsername).collect(Collectors.toSet()),
                    groupsService.findByNameAnonymous(groupName).getCustomData().toMapOfStrings());

            // Renaming is refused only when both names are non-blank and differ; a blank name in
            // the request keeps the current name.
            if (!StringUtils.isBlank(replaceGroupSpec.getName()) && !StringUtils.isBlank(groupName) &&
                    !groupName.equals(replaceGroupSpec.getName())) {
                log.debug("Replace group name from {} to {} is not supported", groupName, replaceGroupSpec.getName());
                throw new ScimBadRequestException("Replace group name is not supported");
            }

            // The users to add are checked through groupOperationUtil before the replace is saved.
            groupOperationUtil.checkOnDB(new ArrayList<>(replaceGroupSpec.getUsersToAdd()));
            groupsService.replaceWithMembers(replaceGroupSpec);
        } catch (GroupNotFoundException e) {
            log.debug("Couldn't update group {}. Exception: {}", groupName, e.getMessage());
            throw new ScimNotFoundException(groupName + " group isn't found");
        } catch (IllegalArgumentException e) {
            throw new ScimBadRequestException(e.getMessage());
        } catch (ScimException e) {
            throw e; // we don't want to catch it as "Unexpected error"
        } catch (Exception e) {
            log.debug(UNEXPECTED_ERROR, e);
            throw new ScimGeneralException(UNEXPECTED_ERROR);
        }
        if (log.isTraceEnabled()) {
            log.trace("replaceGroup done successfully: {}", groupName);
        } else {
            log.debug("replaceGroup done successfully");
        }
        // Returns the name from the request path, which the rename check above keeps equal to the
        // stored name.
        return groupName;
    }

    public Group replaceGroupByPatch(String groupName, ScimPatchModel patchModel) {
        // Authorization runs before the operation list is inspected, so an unauthorized caller
        // gets forbidden even for an empty patch.
        assertScimUsageAllowed();

        if (CollectionUtils.isEmpty(patchModel.getOperations())) {
            log.debug("Invalid SCIM patch operation, operations is empty: {}", patchModel);
            throw new ScimBadRequestException("The patch operation doesn't contain operations.");
        }
        // Throws ScimNotFoundException when no group matches the name, ignoring case.
        Group group = getGroup(groupName);
        // The builder starts from the current group, so fields that no operation touches keep
        // their stored values; the realm is always set to SCIM.
        ReplaceGroupSpec.Builder groupSpecBuilder = ReplaceGroupSpec.builder()
                .name(group.getName())
                .realm(Realm.SCIM)
                .realmAttributes(group.getRealmAttributes())
                .description(group.getDescription())
                .customData(group.getCustomData().toMapOfStrings())
                .autoJoin(group.isAutoJoin())
                .externalId(group.getExternalId());
        // Pair each operation with the first group operation that matches it, so validity is checked before applying
        List<Pair<ScimOperation, Optional<GroupOperation>>> operationsWithActions = patchModel.getOperations().stream()
                .map(p -> Pair.of(p, groupOperations.stream().filter(a -> a.match(p)).findFirst()))
                .toList();

        // Read on every call, so a change to this setting takes effect on the next PATCH request.
        boolean shouldFailOnInvalidOperation = pool.getInternalConfigurationService().getConfiguration().getSecurity()
                .getAuthentication().getScim().getFailOnUnsupportedPatchOperation();

        // All failed actions
        List<Pair<ScimOperation, Optional<GroupOperation>>> invalidOperations = operationsWithActions.stream().filter(p -> p.getRight().isEmpty()).toList();
        // If there is at least one invalid operation and the flag is set to fail on invalid operation, all operations are invalid
        if ((shouldFailOnInvalidOperation && !invalidOperations.isEmpty()) ||
                // If all operations are invalid, it's invalid
                operationsWithActions.size() == invalidOperations.size()) {
            log.warn("Invalid SCIM patch operation: {}", invalidOperations);
            // The list of unmatched operations is never empty here: either the flag branch saw at
            // least one, or all operations failed to match and the operation list was checked to
            // be non-empty.
            throwPatchOpNotSupported(invalidOperations.getFirst().getLeft());
        }

        // Apply all operations
        operationsWithActions.forEach(p -> p.getRight()
                .ifPresentOrElse(
                        action -> action.apply(p.getLeft(), groupSpecBuilder, groupName),
                        () -> log.debug("The operation '{}' is not supported on path '{}' with value '{}'",
                                p.getLeft().getOp(), p.getLeft().getPath(), p.getLeft().getValue())));

        // Save changes
        group = groupsService.replaceWithMembers(groupSpecBuilder.build());
        if (log.isTraceEnabled()) {
            log.trace("replaceGroupByPatch done successfully: {}", group);
        } else {
            log.debug("replaceGroupByPatch done successfully");
        }
        return group;
    }

    /**
     * Returns all available SCIM schemas from service layer
     * @return JsonNode containing all schemas
     */
    public JsonNode getAllSchemas() {
        log.info("Retrieving all SCIM schemas from service layer");
        // Schemas are returned only to callers who pass the same entitlement and admin checks as
        // the other SCIM endpoints.
        assertScimUsageAllowed();
        return getScimSchemasJson();
    }

    /**
     * Returns a specific SCIM schema by ID from service layer
     * @param schemaId The schema ID to retrieve
     * @return Optional containing the schema JsonNode if found, empty otherwise
     * @throws ScimForbiddenException if the operation is not allowed
     * @throws ScimGeneralException if there's an error retrieving the schema
     */
    public Optional<JsonNode> getSchemaById(String schemaId) {
        log.info("Retrieving SCIM schema with id: {} from service layer", schemaId);
        // Authorization runs before the id is checked, so even a blank id needs an entitled admin
        // caller.
        assertScimUsageAllowed();
        if (schemaId == null || schemaId.trim().isEmpty()) {
            log.warn("Schema ID is null or empty");
            return Optional.empty();
        }
        // Makes sure the schemas are loaded and cached
        getScimSchemasJson();
        // Only the user and group schema ids produce a result, compared case-insensitively after
        // trimming; any other id gives an empty Optional.
        return findSchemaById(schemaId.trim());
    }

    /**
     * Double-checked locking on this instance: the first check avoids the lock once the schemas
     * are loaded, and the second makes sure only one thread loads them.
     */
    private JsonNode getScimSchemasJson() {
        if (scimSchemasJson.get() == null) {
            synchronized (this) {
                if (scimSchemasJson.get() == null) {
                    // A failure before the whole document is stored leaves the reference null, so
                    // a later call tries the load again.
                    loadScimSchemas();
                }
            }
        }
        return scimSchemasJson.get();
    }

    private void loadScimSchemas(){
        try (InputStream is = schemaResource.getInputStream()) {
            JsonNode loadedSchemas = SCHEMA_OBJECT_MAPPER.readTree(is);
            // A document without a Resources key is rejected before anything is cached.
            JsonNode resourcesNode = Optional.ofNullable(loadedSchemas.get(RESOURCES_KEY))
                    .orElseThrow(() -> new ScimGeneralException("Missing '" + RESOURCES_KEY + "' key in SCIM schemas"));
            // Cache the entire schema JSON for fallback or consolidated access
            scimSchemasJson.set(loadedSchemas);

            // Cache individual user and group schemas for quick retrieval by id
            cacheSchemaNodes(resourcesNode);

            log.info("SCIM schemas initialization complete in service layer");
        } catch (IOException e) {
            log.error("Failed to initialize SCIM schemas in service layer", e);
            // I/O failures are wrapped in a ScimGeneralException, which the schema endpoints pass
            // to their callers.
            throw new ScimGeneralException("Failed to initialize SCIM schemas", e);
        }
    }

    private void cacheSchemaNodes(JsonNode resources) {
        // A Resources value that is not an array ends the load with a general error.
        if (!resources.isArray()) {
            throw new ScimGeneralException("Resources node is not an array in SCIM schemas");
        }
        for (JsonNode schemaNode : resources) {
            // Nodes whose id is missing or blank are logged and skipped; all others go to
            // cacheSchemaById.
            var id = Optional.ofNullable(schemaNode.get("id")).map(JsonNode::asText);
            id.filter(idText -> !idText.trim().isEmpty())
                    .ifPresentOrElse(
                            idText -> cacheSchemaById(idText, schemaNode),
                            () -> log.warn("Schema node missing or empty 'id' field: {}", schemaNode)
                    );

        }
    }

    /**
     * Nodes are matched ignoring case; if the document lists the same id twice, the later node
     * replaces the earlier one.
     */
    private void cacheSchemaById(String id, JsonNode schemaNode) {
        if (USER_SCHEMA_ID.equalsIgnoreCase(id)) {
            userSchemaNode.set(schemaNode);
            log.info("User schema cached for id: {} in service layer", id);
        } else if (GROUP_SCHEMA_ID.equalsIgnoreCase(id)) {
            groupSchemaNode.set(schemaNode);
            log.info("Group schema cached for id: {} in service layer", id);
        } else {
            // Other schema ids are kept only inside the whole-document cache, so getAllSchemas
            // returns them but getSchemaById does not.
            log.debug("Unknown schema id encountered: {}", id);
        }
    }

    private Optional<JsonNode> findSchemaById(String schemaId) {
        if (USER_SCHEMA_ID.equalsIgnoreCase(schemaId)) {
            return Optional.ofNullable(userSchemaNode.get());
        } else if (GROUP_SCHEMA_ID.equalsIgnoreCase(schemaId)) {
            return Optional.ofNullable(groupSchemaNode.get());
        } else {
            return Optional.empty();
        }
    }

    public ScimServiceProviderConfigModel getServiceProviderConfig() {
        assertScimUsageAllowed();

        // Apart from the check above, the returned model is the same on every call: it is built
        // from constants only.
        return ScimServiceProviderConfigModel.builder()
                .schemas(List.of("urn:ietf:params:scim:schemas:core:2.0:ServiceProviderConfig"))
                .scimDocumentationUri(SCIM_DOCUMENTATION_URI)
                .patch(ScimServiceProviderConfigModel.PatchConfig.builder().supported(true).build())
                // Bulk operations are not supported
                .bulk(ScimServiceProviderConfigModel.BulkConfig.builder().supported(false).maxOperations(BULK_MAX_OPERATIONS).maxPayloadSize(BULK_MAX_PAYLOAD_SIZE).build())
                // Filtering is supported
                .filter(ScimServiceProviderConfigModel.FilterConfig.builder().supported(true).maxResults(FILTER_MAX_RESULTS).build())
                // Change password is not supported
                .changePassword(ScimServiceProviderConfigModel.ChangePasswordConfig.builder().supported(false).build())
                // Sorting is supported
                .sort(ScimServiceProviderConfigModel.SortConfig.builder().supported(true).build())
                // ETags are not supported
                .etag(ScimServiceProviderConfigModel.EtagConfig.builder().supported(false).build())
                .authenticationSchemes(List.of(ScimServiceProviderConfigModel.AuthScheme.builder()
                        .type(OAUTH_TYPE)
                        .name(OAUTH_NAME)
                        .description(OAUTH_DESCRIPTION)
                        .specUri(OAUTH_SPEC_URI)
                        .documentationUri(OAUTH_DOCUMENTATION_URI)
                        .primary(true)
                        .build()))
                .meta(ScimServiceProviderConfigModel.Meta.builder()
                        .location(META_LOCATION)
                        .resourceType(META_RESOURCE_TYPE)
                        .build())
                .build();
    }

    public Set<ScimResourceTypeModel> getResourceTypes(String resourceTypeLocation) {
        assertScimUsageAllowed();
        // The resource type ids are appended to the given base; for example, "/ResourceTypes"
        // gives "/ResourceTypes/User" and "/ResourceTypes/Group".
        String userLocation = resourceTypeLocation + "/User";
        ScimResourceTypeModel.ScimMeta userMeta = new ScimResourceTypeModel.ScimMeta("ResourceType", userLocation);
        ScimResourceTypeModel userResourceType = BASE_USER_RESOURCE_TYPE.toBuilder()
                .meta(userMeta)
                .build();

        String groupLocation = resourceTypeLocation + "/Group";
        ScimResourceTypeModel.ScimMeta groupMeta = new ScimResourceTypeModel.ScimMeta("ResourceType", groupLocation);
        ScimResourceTypeModel groupResourceType = BASE_GROUP_RESOURCE_TYPE.toBuilder()
                .meta(groupMeta)
                .build();

        // Set.of needs distinct elements; the two models differ in id and location, so building
        // the set does not throw.
        return Set.of(userResourceType, groupResourceType);
    }
}
