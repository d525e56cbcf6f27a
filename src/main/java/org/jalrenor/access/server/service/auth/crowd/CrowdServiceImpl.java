/*
 * Manages Crowd integration settings and group lookups. Settings and proxy settings are stored as
 * JSON in the config service under fixed keys, with secrets encrypted, and are read back
 * decrypted. Group searches build a Crowd client from the given settings and the stored proxy,
 * then page through either one user's nested groups or all active groups. Each name is checked
 * against the local group cache, first exactly and then lowercased, to flag groups that already
 * exist, and importing creates specs only for unflagged groups. The public search, sync, import
 * and test-connection methods first call assertSufficientLicense, which throws ForbiddenException
 * when the check fails.
 */
package org.jalrenor.access.server.service.auth.crowd;

import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.DirectoryEntity;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.server.bootstrap.model.CrowdSettingsBootstarpModel;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.model.ProxySetting;
import org.jalrenor.access.server.model.authentication.CrowdGroup;
import org.jalrenor.access.server.model.authentication.CrowdSetting;
import org.jalrenor.access.server.model.mapping.cache.GroupCachingRepo;
import org.jalrenor.access.server.model.mapping.jackson.ModelMappingHelper;
import org.jalrenor.access.server.security.authentication.TestConnectionException;
import org.jalrenor.access.server.service.auth.AuthSettingCollector;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.entitlements.EntitlementService;
import org.jalrenor.access.server.service.entitlements.Requirement;
import org.jalrenor.access.server.service.entitlements.Result;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.jfconfig.JFConfigService;
import org.jalrenor.access.server.service.license.LegacyLicenseService;
import org.jalrenor.access.server.service.license.Product;
import org.jalrenor.access.server.service.security.CryptoService;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.YamlUtils;
import org.jalrenor.common.platform.subscription.SubscriptionType;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class CrowdServiceImpl implements CrowdService, AuthSettingCollector {

    /**
     * Written in place of a non-blank password when collect exports the settings, so the real
     * password is not placed in that output.
     */
    public static final String PASSWORD_PLACEHOLDER = "****************";
    private final JFConfigService jfConfigService;
    private final CryptoService cryptoService;
    private final GroupCachingRepo groupCachingRepo;
    private final GroupsService groupsService;
    private final InternalConfigurationServicePool configService;
    private final CrowdMapper mapper;
    private final LegacyLicenseService licenseService;
    /**
     * YAML mapper built once per instance from the shared helper; collect is its only user,
     * turning the export model into a tree.
     */
    private final YamlUtils yamlUtils = ModelMappingHelper.createAccessYamlUtils();
    private final EntitlementService entitlementService;
    /**
     * Requirement checked only in the new entitlement flow, fixed in the constructor to a PRO
     * minimum subscription and a COMMERCIAL minimum license.
     */
    private final Requirement requirement;

    public CrowdServiceImpl(JFConfigService jfConfigService, CryptoService cryptoService, GroupCachingRepo groupCachingRepo,
                            GroupsService groupsService, InternalConfigurationServicePool configService, CrowdMapper mapper,
                            LegacyLicenseService licenseService, EntitlementService entitlementService) {
        this.jfConfigService = jfConfigService;
        this.cryptoService = cryptoService;
        this.groupCachingRepo = groupCachingRepo;
        this.groupsService = groupsService;
        this.configService = configService;
        this.mapper = mapper;
        this.licenseService = licenseService;
        this.entitlementService = entitlementService;
        this.requirement = Requirement.builder().entitlementName("").minSubscriptionType(SubscriptionType.PRO).minLicenseType(Product.Type.COMMERCIAL).build();
    }

    /**
     * Encrypts only the password field, then stores the whole setting as JSON under crowd.setting,
     * replacing any earlier value whatever it was. The caller's object is left as is because the
     * change goes into a toBuilder copy.
     */
    public void upsertCrowdSetting(CrowdSetting crowdSetting) {
        String serialized = JsonUtils.getInstance().writeValueAsString(crowdSetting.toBuilder()
                .password(this.cryptoService.encryptIfNeeded(crowdSetting.getPassword()))
                .build());
        jfConfigService.setConfigAtomic("crowd.setting", prevValueIgnored -> serialized);
    }

    /**
     * Reverses upsertCrowdSetting. The whole value is decrypted if needed, parsed, and then its
     * password is decrypted. A value that fails to decrypt becomes blank and is filtered out, so
     * callers see an empty Optional rather than an exception.
     */
    @Override
    public Optional<CrowdSetting> getCrowdSetting() {
        return jfConfigService.getConfigOptional("crowd.setting")
                .map(ConfigModel::getConfig)
                .map(this::decryptCrowdConfiguration).filter(StringUtils::isNotBlank)
                .map(config -> JsonUtils.getInstance().readValue(config, CrowdSetting.class))
                .map(this::decryptPasswordIfNeeded);
    }

    private String decryptCrowdConfiguration(String configuration) {
        try {
            return cryptoService.decryptIfNeeded(configuration);
        } catch (Exception e) {
            log.warn("Could not decrypt crowd configuration, different master.key might be in use. consider configuring crowd again", e);
            return "";
        }
    }

    private CrowdSetting decryptPasswordIfNeeded(CrowdSetting setting) {
        try {
            return setting.toBuilder().password(cryptoService.decryptIfNeeded(setting.getPassword())).build();
        } catch (Exception e) {
            log.warn("Could not decrypt crowd server password, different master.key might be in use. consider configuring password again", e);
            // Falling back to the setting with its password as stored keeps every other field
            // usable when only the password cannot be decrypted.
            return setting;
        }
    }

    /**
     * Returns one CrowdGroup per group Crowd returns. Each is flagged existsInArtifactory when a
     * local group matches its name exactly or in lowercase. A disabled setting yields an empty
     * list without contacting Crowd, though the license check still runs first.
     */
    public List<CrowdGroup> searchGroups(String username, CrowdSetting crowdSetting) {
        assertSufficientLicense();

        if (!crowdSetting.isEnable()) {
            return Collections.emptyList();
        }
        List<Group> crowdGroups = findCrowdGroups(crowdSetting, username);

        // First lookup uses the names exactly as Crowd spells them. Only names the result maps to
        // an empty Optional are retried in lowercase below.
        final Map<String, Optional<Long>> groupIdsByNames = groupCachingRepo.getGroupIdsByNames(crowdGroups.stream()
                .map(DirectoryEntity::getName)
                .collect(Collectors.toSet()));
        // Some Crowd groups have names with lowercase characters and some have uppercase.
        // We look for the lowercase version of the names of the groups that doesn't exist in AF
        Set<String> lowercasedKeys = groupIdsByNames.entrySet().stream()
                .filter(stringOptionalEntry -> stringOptionalEntry.getValue().isEmpty())
                .map(Map.Entry::getKey)
                .map(String::toLowerCase)
                .collect(Collectors.toSet());

        // Example: Crowd returns Dev and ops, and only a local dev exists. The first lookup maps
        // both to empty, this lookup of dev and ops finds dev, and putAll adds that entry. The
        // first map must therefore accept new entries.
        Map<String, Optional<Long>> groupIdsByNamesToLowercase = groupCachingRepo.getGroupIdsByNames(lowercasedKeys);
        groupIdsByNames.putAll(groupIdsByNamesToLowercase);
        // An exact match wins and keeps Crowd's spelling; otherwise a lowercase match is mapped
        // with the lowercased name. In the example, Dev becomes dev flagged true, and ops keeps
        // its name flagged false.
        return crowdGroups.stream()
                .map(group -> {
                    if (groupIdsByNames.getOrDefault(group.getName(), Optional.empty()).isPresent()) {
                        return mapper.map(group, true);
                    }
                    if (groupIdsByNames.getOrDefault(group.getName().toLowerCase(), Optional.empty()).isPresent()) {
                        return mapper.mapWithLowercasing(group, true);
                    }
                    return mapper.map(group, false);
                }).toList();
    }

    /**
     * Returns only names flagged as existing locally, lowercased where they matched that way. The
     * license check here runs again inside searchGroups.
     */
    @Override
    public Set<String> syncPopulatedUserGroups(String username, CrowdSetting crowdSetting) {
        assertSufficientLicense();

        return searchGroups(username, crowdSetting).stream()
                .filter(CrowdGroup::existsInArtifactory)
                .map(CrowdGroup::groupName).collect(Collectors.toSet());
    }


    /**
     * A blank username lists all active groups instead of one user's groups. The batch size from
     * the internal configuration is the page size for both paths, and try-with-resources closes
     * the client whether the search returns or throws.
     */
    private List<Group> findCrowdGroups(CrowdSetting crowdSetting, String username) {
        try (AccessCrowdClient client = (AccessCrowdClient) CrowdClientSupplier.getClient(crowdSetting, getProxy().orElse(null))) {
            int groupBatchSize = configService.getInternalConfigurationService().getConfiguration().getSecurity()
                    .getAuthentication().getCrowd().getGroupBatchSize();
            return StringUtils.isBlank(username) ?
                    searchActiveGroups(client, groupBatchSize) :
                    getUserGroups(username, client, groupBatchSize);
        } catch (UserNotFoundException e) {
            // Crowd's user-not-found is rethrown as the server's own UserNotFoundException. Any
            // other failure, including building the client, becomes BadRequestException with the
            // cause kept.
            log.debug("Could not find user `{}`", username, e);
            throw new org.jalrenor.access.server.exception.UserNotFoundException("Unable to retrieve Crowd groups");
        } catch (Exception e) {
            log.error("Could not retrieve crowd groups", e);
            throw new BadRequestException("Unable to retrieve Crowd groups", e);
        }
    }

    /**
     * Pages through the user's groups, including nested membership. Inactive groups are dropped
     * here, while searchActiveGroups asks Crowd for active ones only.
     */
    private List<Group> getUserGroups(String username, AccessCrowdClient client, int maxResults) throws UserNotFoundException, ApplicationPermissionException, InvalidAuthenticationException, OperationFailedException {
        List<Group> results = new ArrayList<>();
        List<Group> current;
        int startIndex = 0;
        // Paging stops on an empty page or one shorter than the batch. With a batch of 100 and 237
        // groups, pages of 100, 100 and 37 are fetched. With exactly 200 groups, a third, empty
        // page is fetched before stopping.
        do {
            current = client.getGroupsForNestedUser(username, startIndex, maxResults);
            // Filtering does not shrink current, so the stop test still sees the raw page size,
            // and inactive groups cannot end paging early.
            current.stream().filter(Group::isActive).forEach(results::add);
            startIndex += maxResults;
        } while (!CollectionUtils.isEmpty(current) && current.size() >= maxResults);
        return results;
    }

    private List<Group> searchActiveGroups(AccessCrowdClient client, int maxResults) throws ApplicationPermissionException, InvalidAuthenticationException, OperationFailedException {
        List<Group> results = new ArrayList<>();
        List<Group> current;
        int startIndex = 0;
        do {
            // The restriction makes Crowd return active groups only, so each page is added
            // unfiltered. Paging stops by the same rule as getUserGroups.
            current = client.searchGroups(Restriction.on(GroupTermKeys.ACTIVE).exactlyMatching(true),
                    startIndex,
                    maxResults);
            results.addAll(current);
            startIndex += maxResults;
        } while (!CollectionUtils.isEmpty(current) && current.size() >= maxResults);
        return results;
    }

    /**
     * Groups already flagged as existing are skipped. The rest become CROWD-realm specs, collected
     * into a set and passed to groupsService.upsert under the false key.
     */
    public void importCrowdGroup(Collection<CrowdGroup> crowdGroups) {
        assertSufficientLicense();

        Set<GroupSpec> groupSpecs = crowdGroups.stream()
                .filter(Predicate.not(CrowdGroup::existsInArtifactory))
                .map(mapper::toGroupSpec)
                .collect(Collectors.toSet());
        groupsService.upsert(Map.of(false, groupSpecs));
    }

    /**
     * Uses the given, possibly unsaved, settings with the stored proxy. Any failure, including
     * building the client, is logged and rethrown as TestConnectionException, and the client is
     * closed either way.
     */
    public void testConnection(CrowdSetting crowdSetting) {
        assertSufficientLicense();

        try (AccessCrowdClient client = (AccessCrowdClient) CrowdClientSupplier.getClient(crowdSetting, getProxy().orElse(null))) {
            client.testConnection();
        } catch (Exception e) {
            log.error("Test connection failed", e);
            throw new TestConnectionException("An error occurred while testing the new Crowd / Jira settings. View logs for more details", e);
        }
    }

    public void upsertProxy(ProxySetting proxySetting) {
        // Unlike the Crowd setting, the whole serialized proxy JSON is encrypted here. getProxy
        // decrypts the whole value and then the password field, each only if needed.
        jfConfigService.setConfigAtomic("crowd.proxy.setting", ignore -> cryptoService.encryptIfNeeded(JsonUtils.getInstance().writeValueAsString(proxySetting)));
    }

    /**
     * A stored proxy without a key counts as absent. Callers in this class then pass null as the
     * proxy to CrowdClientSupplier.
     */
    @Override
    public Optional<ProxySetting> getProxy() {
        return jfConfigService.getConfigOptional("crowd.proxy.setting")
                .map(ConfigModel::getConfig)
                .map(cryptoService::decryptIfNeeded)
                .map(conf -> JsonUtils.getInstance().readValue(conf, ProxySetting.class))
                .map(proxySetting -> proxySetting.toBuilder().password(cryptoService.decryptIfNeeded(proxySetting.getPassword())).build())
                .filter(proxySetting -> proxySetting.getKey() != null && !proxySetting.getKey().isEmpty());
    }

    /**
     * When the system configuration enables the new flow, the entitlement service decides.
     * Otherwise a Pro legacy license is required. Each failure throws ForbiddenException, whose
     * message names the missing subscription or license type, or is generic.
     */
    public void assertSufficientLicense() {
        if (configService.getSystemConfiguration().useNewEntitlementFlow()) {
            Result result = entitlementService.isEntitled(requirement);
            if (!result.isEntitled()) {
                log.debug("Bad request to Crowd endpoint: {} entitlement isn't present.", requirement);
                switch (result.entitlementType()) {
                    case SUBSCRIPTION -> throw new ForbiddenException(requirement.minSubscriptionType() + " subscription or above is required for CROWD.");
                    case LICENSE -> throw new ForbiddenException(requirement.minLicenseType() + " license or above is required for CROWD.");
                    default -> throw new ForbiddenException("Not entitled - Crowd ");
                }
            }
        } else if (!licenseService.isPro()) {
            throw new ForbiddenException("Pro license required for operation");
        }
    }

    /**
     * Exports the stored setting as a tree built from the masked model. Returns null when no
     * readable setting is stored.
     */
    @Override
    public JsonNode collect() {
        Optional<CrowdSetting> crowdSettingOptional = getCrowdSetting();
        if (crowdSettingOptional.isEmpty()) {
            return null;
        }

        CrowdSetting crowdSetting = crowdSettingOptional.get();
        return yamlUtils.valueToTree(mapCrowdSettings(crowdSetting));
    }

    @Override
    public String getSettingName() {
        return "crowdSettings";
    }

    /**
     * Argument order must match the model's constructor. The sixth value is the inverse of
     * isAutoUserCreation, and the password is the placeholder when set or null when blank.
     */
    private CrowdSettingsBootstarpModel mapCrowdSettings(CrowdSetting crowdSetting) {
        if (crowdSetting == null) {
            return null;
        }

        String password = StringUtils.isBlank(crowdSetting.getPassword()) ? null : PASSWORD_PLACEHOLDER;

        return new CrowdSettingsBootstarpModel(
                crowdSetting.getApplicationName(),
                password,
                crowdSetting.getServerUrl(),
                crowdSetting.getSessionValidationInterval(),
                crowdSetting.isEnable(),
                !crowdSetting.isAutoUserCreation(),
                crowdSetting.isUseDefaultProxy(),
                crowdSetting.isDirectAuthentication()
        );
    }
}
