/*
 * Stores LDAP group settings and imports groups found in LDAP as local groups. It also resolves a
 * user's LDAP groups at login. Settings CRUD goes directly to LdapGroupSettingStorage. Searches
 * use the associated enabled LdapSetting, tag each result with its state relative to existing
 * local groups, and pass the chosen ones to GroupsService.upsert. The login path reads every
 * setting from a single-entry cache and runs the populator registered for each setting's strategy.
 * Platform config, import-end and stale-recovery events clear that cache. The class also exports
 * all settings as a tree keyed by setting name.
 */
package org.jalrenor.access.server.service.auth.ldap;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.cache.LoadingCache;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.PlatformConfigUpdateType;
import org.jalrenor.access.server.bootstrap.model.LdapGroupConfigurationModel;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.authentication.LdapGroup;
import org.jalrenor.access.server.model.authentication.LdapGroupMappingStrategy;
import org.jalrenor.access.server.model.authentication.LdapGroupPopulatorStrategies;
import org.jalrenor.access.server.model.authentication.LdapGroupStatus;
import org.jalrenor.access.server.model.authentication.LdapGroupsSetting;
import org.jalrenor.access.server.model.authentication.LdapSetting;
import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.model.mapping.jackson.ModelMappingHelper;
import org.jalrenor.access.server.security.authentication.ldap.LdapUtils;
import org.jalrenor.access.server.service.auth.AuthSettingCollector;
import org.jalrenor.access.server.service.cache.MTCacheFactory;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigUpdate;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.YamlUtils;
import org.jalrenor.common.cache.models.CacheConverters;
import org.jalrenor.common.cache.models.FetchFunctions;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class LdapGroupServiceImpl implements LdapGroupService, AuthSettingCollector {

    /**
     * The whole settings list is cached under this one key rather than one entry per setting.
     */
    private static final String GROUP_SETTINGS_CACHE_KEY = "ldapGroupSettingsCacheKey";
    private final LdapSettingService settingService;
    private final LdapSearchService searchService;
    private final GroupsService groupsService;
    private final LdapGroupMapper mapper;
    private final LdapGroupSettingStorage ldapGroupSettingStorage;
    /**
     * Keyed by each populator's strategy type; Collectors.toMap throws if two populators report
     * the same type, so construction fails on duplicates.
     */
    private final Map<LdapGroupPopulatorStrategies, PopulateLdapGroupStrategy> populators;
    private final LoadingCache<String, List<LdapGroupsSetting>> groupSettingsCache;
    private final YamlUtils yamlUtils = ModelMappingHelper.createAccessYamlUtils();

    public LdapGroupServiceImpl(
            LdapSettingService settingService,
            LdapSearchService searchService,
            GroupsService groupsService,
            LdapGroupMapper mapper,
            LdapGroupSettingStorage ldapGroupSettingStorage,
            List<PopulateLdapGroupStrategy> populators,
            MTCacheFactory mtCacheFactory) {
        this.settingService = settingService;
        this.searchService = searchService;
        this.groupsService = groupsService;
        this.mapper = mapper;
        this.ldapGroupSettingStorage = ldapGroupSettingStorage;
        this.populators = populators.stream().collect(Collectors.toMap(
                PopulateLdapGroupStrategy::getStrategyType,
                Function.identity()));
        this.groupSettingsCache = initGroupSettingsCache(mtCacheFactory);
    }

    /**
     * A value that cannot be read back becomes an empty list, so a bad cached string means no
     * settings for login sync, not an exception.
     */
    private List<LdapGroupsSetting> convertJsonToList(String json) {
        try {
            return JsonUtils.getInstance().readValue(json, new TypeReference<>() {
                // List<LdapGroupsSetting> is inferred from the return type of the method
            });
        } catch (Exception e) {
            log.error("Error deserializing Ldap group setting list", e);
            return Collections.emptyList();
        }
    }


    /**
     * Values are stored as JSON strings through the converters. Only the single-key fetch loads
     * data, and it reads every setting from storage whatever the key; the bulk fetches return
     * empty maps.
     */
    LoadingCache<String, List<LdapGroupsSetting>> initGroupSettingsCache(MTCacheFactory mtCacheFactory) {
        return mtCacheFactory.createLoadingCache(
                CacheConverters.<String, List<LdapGroupsSetting>>builder()
                        .keyToStringConverter(Function.identity())
                        .stringToValueConverter(this::convertJsonToList)
                        .valueToStringConverter(list -> JsonUtils.getInstance().writeValueAsString(list))
                        .build(),
                config -> 1L,
                "ldapGroupSettings",
                FetchFunctions.<String, List<LdapGroupsSetting>>builder()
                        .fetch(key -> this.list().stream().toList())
                        .fetchMany(key -> Collections.emptyMap())
                        .fetchAll(Collections::emptyMap)
                        .build()
        );
    }

    /**
     * These CRUD methods do not touch groupSettingsCache themselves; it is refreshed only through
     * the event listeners below.
     */
    public Collection<LdapGroupsSetting> list() {
        return ldapGroupSettingStorage.list();
    }

    public Optional<LdapGroupsSetting> get(String key) {
        return ldapGroupSettingStorage.get(key);
    }

    public void create(LdapGroupsSetting ldapGroupsSetting) {
        ldapGroupSettingStorage.create(ldapGroupsSetting);
    }

    public void replace(LdapGroupsSetting ldapGroupsSetting) {
        ldapGroupSettingStorage.replace(ldapGroupsSetting);
    }

    public void delete(String name) {
        ldapGroupSettingStorage.delete(name);
    }

    /**
     * Retrieve LDAP groups, limited to the groups of the given user if a username is given.
     *
     * @param username      - optional user name
     * @param groupsSetting - Ldap groups retrieval setting
     * @return Ldap groups with their status
     */
    public List<LdapGroup> searchGroups(@Nullable String username, LdapGroupsSetting groupsSetting) {
        LdapSetting ldapSetting = getAssociatedLdapSetting(groupsSetting);
        log.debug("Retrieving all LDAP groups for {} with fhe following base {}",
                ldapSetting.getLdapUrl(), groupsSetting.getGroupBaseDn());
        // A non-blank username restricts the search to that user's groups; otherwise every group
        // under the setting's base DN is returned.
        List<LdapGroup> resultList = StringUtils.isNotBlank(username) ?
                searchService.searchUserGroups(username, groupsSetting, ldapSetting) :
                searchService.searchGroups(groupsSetting, ldapSetting);
        // Existing local groups are looked up in one call by name, so each LDAP result can be
        // classified without further queries.
        Map<String, Group> groups = groupsService.findByNames(getLdapGroupsStringSet(resultList), false).stream()
                .collect(Collectors.toMap(Group::getName, Function.identity()));
        // Blank names are dropped and duplicates removed (by LdapGroup equality) before each group
        // is tagged with its status.
        return resultList.stream()
                .filter(group -> StringUtils.isNotBlank(group.getGroupName()))
                .distinct()
                .map(ldapGroup -> updateLdapGroupStatus(ldapGroup, groups)).toList();

    }

    /**
     * Retrieve list of LDAP user groups for given user.
     *
     * @param username         -
     * @param groupsSettingKey - Ldap groups retrieval setting key
     * @return Ldap group names
     */
    @Override
    public List<String> getLdapGroupsNames(String username, String groupsSettingKey) {
        // An unknown settings key fails with NotFoundException before any LDAP access.
        LdapGroupsSetting groupsSetting = get(groupsSettingKey)
                .orElseThrow(() -> new NotFoundException("Ldap group setting not found. key: " + groupsSettingKey));
        LdapSetting ldapSetting = getAssociatedLdapSetting(groupsSetting);
        log.debug("Retrieving all LDAP groups for {} with fhe following base {}",
                ldapSetting.getLdapUrl(), groupsSetting.getGroupBaseDn());
        List<LdapGroup> resultList = searchService.searchUserGroups(username, groupsSetting, ldapSetting);
        // Returns only LDAP groups that already exist locally: if LDAP reports devs and ops but
        // only devs exists, the result is [devs].
        return groupsService.findByNames(getLdapGroupsStringSet(resultList), false).stream()
                .map(Group::getName)
                .collect(Collectors.toList());
    }

    @Nonnull
    private static Set<String> getLdapGroupsStringSet(List<LdapGroup> resultList) {
        // Blank names are dropped and repeats collapse, since the result is a set.
        return resultList.stream()
                .map(LdapGroup::getGroupName)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
    }

    private LdapSetting getAssociatedLdapSetting(LdapGroupsSetting groupsSetting) {
        LdapSetting ldapSetting = settingService.get(groupsSetting.getLdapSettingKey())
                .orElseThrow(() -> new NotFoundException("Ldap setting not found; key: " +
                        groupsSetting.getLdapSettingKey()));
        // A disabled LDAP setting fails with IllegalArgumentException rather than returning empty
        // results.
        if (!ldapSetting.isEnabled()) {
            throw new IllegalArgumentException("Ldap setting is disabled; key: " +
                    ldapSetting.getKey());
        }
        return ldapSetting;
    }

    /**
     * No local group of that name gives DOES_NOT_EXIST. A local group whose stored realm-attribute
     * DN differs from the LDAP DN gives REQUIRES_UPDATE. Otherwise the group is marked as already
     * present. The DN comparison is case-sensitive, so "cn=devs,ou=groups" against a stored
     * "groupDn=cn=devs,ou=old" gives REQUIRES_UPDATE.
     */
    private LdapGroup updateLdapGroupStatus(LdapGroup ldapGroup, Map<String, Group> groups) {
        Group group = groups.get(ldapGroup.getGroupName());
        LdapGroup.LdapGroupBuilder builder = ldapGroup.toBuilder();
        if (group == null) {
            builder.requiredUpdate(LdapGroupStatus.DOES_NOT_EXIST);
            return builder.build();
        }
        if (!ldapGroup.getGroupDn().equals(LdapUtils.extractGroupDnFromRealmAttributes(group.getRealmAttributes()))) {
            builder.requiredUpdate(LdapGroupStatus.REQUIRES_UPDATE);
            return builder.build();
        }
        builder.requiredUpdate(LdapGroupStatus.IN_ARTIFACTORY);
        return builder.build();
    }

    public Set<String> syncPopulatedUserGroups(GroupLdapContext context) {
        try {
            // Keeps only settings tied to the context's LDAP setting and unions the group names
            // their populators return. A failed cache load is logged and yields an empty set.
            return groupSettingsCache.get(GROUP_SETTINGS_CACHE_KEY).stream()
                    .filter(g -> g != null && Objects.equals(g.getLdapSettingKey(), context.getLdapSetting().getKey()))
                    .flatMap(gs -> getLdapGroups(context, gs).stream())
                    .collect(Collectors.toSet());
        } catch (ExecutionException e) {
            log.error("Error while fetching ldap group settings for user {} userDn {}",
                    context.getUsername(), context.getUserDn(), e);
            return Collections.emptySet();
        }
    }

    /**
     * Searches with the named setting and imports according to the operation, returning the count
     * from upsert; an unknown name gives NotFoundException.
     */
    public int refresh(@Nullable String username, String groupsSettingName, LdapGroupOperation operation) {
        return get(groupsSettingName)
                .map(gs -> {
                    List<LdapGroup> ldapGroups = searchGroups(username, gs);
                    return importLdapGroups(ldapGroups, gs.getStrategy(), operation);
                })
                .orElseThrow(() -> new NotFoundException(
                        String.format("There is no such groupsSettingName: %s", groupsSettingName)));
    }

    private List<String> getLdapGroups(GroupLdapContext context, LdapGroupsSetting groupsSetting) {
        try {
            // Any failure is caught here, including a strategy with no registered populator, so
            // one bad setting gives no groups while the other settings still contribute.
            return populators.get(groupsSetting.getStrategy()).getGroups(context.toBuilder()
                    .groupsSetting(groupsSetting).build());
        } catch (Exception e) {
            log.warn("Could not sync ldap groups `{}`: {}", groupsSetting.getName(), e.getMessage());
            log.debug("", e);
            return Collections.emptyList();
        }
    }

    /**
     * Public entry point, which always uses UPDATE_AND_IMPORT, so both new and changed groups are
     * written.
     */
    public int importLdapGroups(List<LdapGroup> groups, LdapGroupPopulatorStrategies strategy) {
        return importLdapGroups(groups, strategy, LdapGroupOperation.UPDATE_AND_IMPORT);
    }

    private int importLdapGroups(List<LdapGroup> groups, LdapGroupPopulatorStrategies strategy, LdapGroupOperation ldapGroupOperation) {
        // Groups already present are never written. IMPORT keeps only missing groups, UPDATE keeps
        // only changed ones, and any other operation keeps both.
        Map<Boolean, Set<GroupSpec>> groupSpecs = groups.stream().filter(ldapGroup -> ldapGroup.getRequiredUpdate() != LdapGroupStatus.IN_ARTIFACTORY)
                .filter(ldapGroup -> {
                    switch (ldapGroupOperation) {
                        case IMPORT:
                            return ldapGroup.getRequiredUpdate() == LdapGroupStatus.DOES_NOT_EXIST;
                        case UPDATE:
                            return ldapGroup.getRequiredUpdate() == LdapGroupStatus.REQUIRES_UPDATE;
                        default:
                            return true;
                    }
                }).collect(Collectors.groupingBy(ldapGroup -> (ldapGroup.getRequiredUpdate() == LdapGroupStatus.REQUIRES_UPDATE),
                        Collectors.mapping(ldapGroup -> mapper.toGroupSpec(ldapGroup, strategy), Collectors.toSet())));
        return groupsService.upsert(groupSpecs);
    }

    public LdapGroupMappingStrategy getLdapGroupMappingStrategy(String strategy) {
        // A null or blank name falls back to the STATIC populator's mapping. Otherwise the name is
        // uppercased, so "static" picks STATIC, and an unknown name makes valueOf throw
        // IllegalArgumentException.
        return Optional.ofNullable(strategy)
                .filter(StringUtils::isNotBlank)
                .map(s -> LdapGroupPopulatorStrategies.valueOf(s.toUpperCase()))
                .map(s -> populators.get(s).getMapping())
                .orElseGet(() -> populators.get(LdapGroupPopulatorStrategies.STATIC).getMapping());
    }

    /**
     * Keep-alive events are filtered out by the listener condition before this method runs.
     */
    @EventListener(value = PlatformConfigUpdate.class, condition = "#event.type.name() != 'KEEP_ALIVE'")
    public void invalidate(PlatformConfigUpdate event) {
        log.trace("Got event `{}`", event);
        String configKey = event.getConfigKey();
        // Only UPDATE events are filtered by key prefix; any other event type clears the cache
        // whatever its key.
        if (event.getType() == PlatformConfigUpdateType.UPDATE) {
            if (!configKey.startsWith("ldap.group.")) {
                log.trace("Ignoring update for key {}", configKey);
                return;
            }
        }
        groupSettingsCache.invalidateAll();
    }

    /**
     * After an import ends or stale status is recovered, the cached list may not match storage, so
     * it is cleared in full.
     */
    @EventListener({ImportEndEvent.class, RecoverFromStaleStatusEvent.class})
    public void invalidateAll() {
        log.trace("Got invalidate all event");
        groupSettingsCache.invalidateAll();
    }

    @Override
    public JsonNode collect() {
        Collection<LdapGroupsSetting> ldapGroupsSettings = list();
        // Returns null, not an empty node, when there are no settings.
        if (ldapGroupsSettings.isEmpty()) {
            return null;
        }
        ObjectNode result = yamlUtils.createObjectNode();
        ldapGroupsSettings.forEach(setting -> {
            String name = setting.getName();
            if (name == null){
                log.warn("LDAP group setting does not have a name, skipping collection");
                return;
            }
            ObjectNode settingNode = (ObjectNode) yamlUtils.valueToTree(mapLdapGroupsSettings(setting));
            // Settings are keyed by name, so a later setting with the same name replaces an
            // earlier one in the tree.
            result.set(name, settingNode);
        });
        return result;
    }

    @Override
    public String getSettingName() {
        return "ldapGroupSettings";
    }


    /**
     * Arguments are positional and must follow the LdapGroupConfigurationModel constructor order;
     * the strategy is exported as its string form, or null when unset.
     */
    private LdapGroupConfigurationModel mapLdapGroupsSettings(LdapGroupsSetting ldapGroupsSetting) {
        if ( ldapGroupsSetting== null ) {
            return null;
        }
        String strategy = ldapGroupsSetting.getStrategy() != null ? ldapGroupsSetting.getStrategy().toString() : null;

        return new LdapGroupConfigurationModel(
            ldapGroupsSetting.getDescriptionAttribute(),
            ldapGroupsSetting.getLdapSettingKey(),
            ldapGroupsSetting.getFilter(),
            ldapGroupsSetting.getGroupBaseDn(),
            ldapGroupsSetting.getGroupMemberAttribute(),
            ldapGroupsSetting.getGroupNameAttribute(),
            strategy,
            ldapGroupsSetting.isSubTree()
        );
    }
}
