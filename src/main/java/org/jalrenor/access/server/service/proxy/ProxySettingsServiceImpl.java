/*
 * Keeps named proxy settings in the config store and moves a service ID away from other proxies
 * whenever a proxy newly claims it. create, update and delete are synchronized, so their
 * read-modify-write of the whole list runs one at a time within this instance. Each of them ends
 * in writeAllProxies, which rewrites the list and then the platform-default mirror. Passwords are
 * decrypted on read and encrypted again by mapProxySettingForDb on every write. A platform-default
 * proxy stores no services of its own, but parseServices counts it as claiming every ID from
 * getProxiesAllServicesIds.
 */
package org.jalrenor.access.server.service.proxy;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.model.ProxySetting;
import org.jalrenor.access.server.service.jfconfig.JFConfigService;
import org.jalrenor.access.server.service.security.CryptoService;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.validator.NameValidator;
import org.springframework.stereotype.Service;

/**
 * All proxies are stored as one JSON list under proxy.settings.all, and the platform-default proxy
 * is mirrored under crowd.proxy.setting. Every write rewrites the whole list and then re-syncs
 * that mirror.
 */
@Slf4j
@Service
public class ProxySettingsServiceImpl implements ProxySettingsService {

    private final JFConfigService jfConfigService;
    private final CryptoService cryptoService;
    private final JsonUtils jsonUtils = JsonUtils.getInstance();

    public ProxySettingsServiceImpl(JFConfigService jfConfigService, CryptoService cryptoService) {
        this.jfConfigService = jfConfigService;
        this.cryptoService = cryptoService;
    }

    @Override
    public synchronized void create(ProxySetting proxySetting) {
        if (proxySetting == null) {
            throw new BadRequestException("Proxy payload is required");
        }
        log.debug("Create proxy request: key={}, platformDefault={}, services={}",
                proxySetting.getKey(),
                proxySetting.isPlatformDefault(),
                proxySetting.getServices());
        validateProxyKey(proxySetting.getKey());
        // Reading with passwords decrypted matters because the whole list is rewritten; reading it
        // without passwords would erase every stored password.
        List<ProxySetting> list = readAllMutable(true);
        // The key checks run outside the try block, so their exceptions reach the caller
        // unwrapped; anything thrown inside becomes AccessStorageException.
        assertKeyDoesNotExist(list, proxySetting.getKey());

        try {
            boolean platformDefault = proxySetting.isPlatformDefault();
            if (platformDefault) {
                // A new platform default takes no service list, and every other proxy loses its
                // services and its default flag.
                createPlatformDefault(proxySetting, list, true);
                return;
            }
            List<String> requestedServices = parseServicesListStatic(proxySetting.getServices());
            // Example: existing p1 has 'a,b' and the new proxy asks for 'b,c', so p1 is rewritten
            // with 'a' and platformDefault false. A platform-default p1 counts as holding all IDs,
            // so it loses the default flag and keeps its remaining IDs as an explicit list.
            removeRequestedServiceClaimsFromOtherProxies(list, requestedServices);
            list.add(proxySetting);
            writeAllProxies(list);
        } catch (Exception e) {
            log.error("Internal error while creating proxy. key={}", proxySetting.getKey(), e);
            throw new AccessStorageException("internal server error", e);
        }
    }

    private void createPlatformDefault(ProxySetting proxySetting, List<ProxySetting> existingProxySettingList, boolean createProxy) {
        jfConfigService.deleteConfig("crowd.proxy.setting");
        ProxySetting proxySettingConfig = proxySetting.toBuilder()
                .platformDefault(true)
                .services(null)
                .build();
        List<ProxySetting> proxies = new ArrayList<>();
        // createProxy true appends the new default after this loop; false replaces the entry with
        // the same key in place.
        for (ProxySetting existing: existingProxySettingList) {
            if (!createProxy && existing.getKey().equals(proxySetting.getKey())) {
                proxies.add(proxySettingConfig);
            } else {
                proxies.add(existing.toBuilder().services(null).platformDefault(false).build());
            }
        }
        if (createProxy) {
            proxies.add(proxySettingConfig);
        }
        // writeAllProxies already syncs the mirror from this list, where the new entry is the only
        // default; storeAtConfigKey then writes the same default again.
        writeAllProxies(proxies);
        storeAtConfigKey("crowd.proxy.setting", proxySettingConfig);
    }

    private ProxySetting mapProxySettingForDb(ProxySetting proxySetting) {
        return proxySetting.toBuilder().password(cryptoService.encryptIfNeeded(proxySetting.getPassword())).build();
    }

    @Override
    public synchronized void update(String proxyKey, ProxySetting proxySetting) {
        // This runs before logging because the log line dereferences proxySetting; the body's key
        // must equal the path key, so keys cannot be renamed.
        validateSettings(proxySetting, proxyKey);
        log.debug("Update proxy request: pathKey={}, platformDefault={}, services={}",
                proxyKey,
                proxySetting.isPlatformDefault(),
                proxySetting.getServices());
        List<ProxySetting> list = readAllMutable(true);
        // An unknown key raises BadRequestException, which is not wrapped because it is thrown
        // outside the try.
        ProxySetting current = findByKey(list, proxyKey).orElseThrow(() -> new BadRequestException("proxy with this key does not exists"));
        try {
            // A default that stays default is replaced as sent, without touching other proxies'
            // services.
            if (proxySetting.isPlatformDefault() && current.isPlatformDefault()) {
                replaceByKey(list, proxyKey, proxySetting);
                writeAllProxies(list);
                return;
            }
            if (!current.isPlatformDefault() && proxySetting.isPlatformDefault()) {
                createPlatformDefault(proxySetting, list, false);
                return;
            }

            // A current platform default is parsed as all service IDs, so demoting it gives an
            // empty diff unless the request names IDs outside that list, and other proxies keep
            // their claims.
            List<String> requestedServices = parseServices(proxySetting.isPlatformDefault(), proxySetting.getServices());
            List<String> existingServices = parseServices(current.isPlatformDefault(), current.getServices());
            List<String> diff = requestedServices.stream()
                    .filter(item -> !existingServices.contains(item))
                    .toList();
            // Other proxies lose the whole requested list only when at least one ID is newly
            // requested. Example: current 'a,b' with requested 'b,c' gives diff [c], so b and c
            // are both removed elsewhere; requested 'a' changes nothing else. The updated proxy's
            // own entry is also stripped, but replaceByKey overwrites it right after.
            if (!diff.isEmpty()){
                removeRequestedServiceClaimsFromOtherProxies(list, requestedServices);
            }
            replaceByKey(list, proxyKey, proxySetting);
            writeAllProxies(list);
        } catch (Exception e) {
            log.error("Internal error while updating proxy. pathKey={}", proxyKey, e);
            throw new AccessStorageException("internal server error", e);
        }
    }

    @Override
    public List<ProxySetting> getAllProxies(boolean withPassword) {
        try {
            return readAllMutable(withPassword);
        } catch (Exception e) {
            log.error("Internal error while listing proxies.", e);
            throw new AccessStorageException("internal server error", e);
        }
    }

    @Override
    public ProxySetting getProxySetting(String proxyKey, boolean withPassword) {
        // Unlike getAllProxies, read failures here are not wrapped; a missing key returns null.
        List<ProxySetting> list = readAllMutable(withPassword);
        return findByKey(list, proxyKey).orElse(null);
    }

    @Override
    public synchronized void delete(List<String> proxyKeys) {
        if (proxyKeys == null || proxyKeys.isEmpty()) {
            return;
        }

        // Blank keys are dropped and keys that match no proxy are ignored; deleting the platform
        // default also removes the mirror through syncCrowdFromAggregate.
        Set<String> requested = proxyKeys.stream()
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        if (requested.isEmpty()) {
            return;
        }

        try {
            List<ProxySetting> list = readAllMutable(true);
            List<ProxySetting> remaining = list.stream()
                    .filter(p -> !requested.contains(p.getKey()))
                    .collect(Collectors.toCollection(ArrayList::new));
            writeAllProxies(remaining);
        } catch (Exception e) {
            log.error("Internal error while deleting proxies. keys={}", proxyKeys, e);
            throw new AccessStorageException("internal server error", e);
        }
    }

    @Override
    public List<String> getProxyKeys() {
        return getAllProxies(false).stream().map(ProxySetting::getKey).toList();
    }

    private void writeAllProxies(List<ProxySetting> proxies) {
        String serialized = serializeAll(proxies);
        // The update function ignores the stored value and writes the new list, and the mirror is
        // synced only after that, from the same list.
        jfConfigService.setConfigAtomic("proxy.settings.all", ignored -> serialized);
        syncCrowdFromAggregate(proxies);
    }

    private String serializeAll(List<ProxySetting> proxies) {
        // Each password goes through encryptIfNeeded, so values read back decrypted are encrypted
        // again before storage.
        List<ProxySetting> normalized = proxies.stream().map(this::mapProxySettingForDb).toList();
        return jsonUtils.writeValueAsString(normalized);
    }

    private List<ProxySetting> readAllMutable(boolean withPassword) {
        Optional<ConfigModel> config = jfConfigService.getConfigOptional("proxy.settings.all");
        if (config.isEmpty() || StringUtils.isBlank(config.get().getConfig())) {
            // Returns a fresh ArrayList in every case so callers can add, set and remove entries.
            return new ArrayList<>();
        }
        return deserializeList(config.get().getConfig(), withPassword);
    }

    private List<ProxySetting> deserializeList(String json, boolean withPassword) {
        List<ProxySetting> list = jsonUtils.readValue(json, new TypeReference<List<ProxySetting>>() {
        });
        if (list == null || list.isEmpty()) {
            return new ArrayList<>();
        } else {
            List<ProxySetting> out = new ArrayList<>();
            for (ProxySetting p : list) {
                // Without passwords the field is nulled rather than left encrypted.
                if (!withPassword) {
                    out.add(hidePassword(p));
                } else {
                    ProxySetting decrypted = p.toBuilder().password(cryptoService.decryptIfNeeded(p.getPassword())).build();
                    out.add(decrypted);
                }
            }
            return out;
        }
    }

    // Stores a single proxy setting as JSON at the given config key.
    private void storeAtConfigKey(String configKey, ProxySetting proxySetting) {
        ProxySetting toStore = mapProxySettingForDb(proxySetting);
        String serialized = jsonUtils.writeValueAsString(toStore);
        jfConfigService.setConfigAtomic(configKey, ignored -> serialized);
    }

    // Keeps the crowd.proxy.setting mirror in line with the platform-default proxy of the aggregate list.
    private void syncCrowdFromAggregate(List<ProxySetting> list) {
        // Only the first platform-default proxy in list order is mirrored; with none, the mirror
        // key is deleted.
        list.stream()
                .filter(ProxySetting::isPlatformDefault)
                .findFirst()
                .ifPresentOrElse(p -> storeAtConfigKey("crowd.proxy.setting", p),
                        () -> jfConfigService.deleteConfig("crowd.proxy.setting"));
    }

    private void removeRequestedServiceClaimsFromOtherProxies(List<ProxySetting> proxySettingList, List<String> requestedServiceIds) {
        for (int i = 0; i < proxySettingList.size(); i++) {
            ProxySetting existing = proxySettingList.get(i);
            List<String> currentServices = parseServices(existing.isPlatformDefault(), existing.getServices());
            List<String> remainingServices = currentServices.stream().filter(service -> !requestedServiceIds.contains(service)).toList();
            if (remainingServices.size() != currentServices.size()) {
                // A proxy that loses every service gets a null services field rather than an empty
                // string.
                String servicesField = remainingServices.isEmpty() ? null : String.join(",", remainingServices);
                proxySettingList.set(i, existing.toBuilder().services(servicesField).platformDefault(false).build());
            }
        }
    }

    private void validateProxyKey(String key) {
        if (StringUtils.isBlank(key)) {
            throw new BadRequestException("Proxy key is required");
        }
        // NameValidator returns a message only for an invalid key, and that message is added to
        // the error.
        NameValidator.validate(key).ifPresent(msg -> {
            throw new BadRequestException("Proxy key '" + key + "': " + msg);
        });
    }

    private static void assertKeyDoesNotExist(List<ProxySetting> list, String key) {
        if (findByKey(list, key).isPresent()) {
            throw new AlreadyExistsException("Proxy configuration already exists.");
        }
    }

    private static Optional<ProxySetting> findByKey(List<ProxySetting> proxySettinglist, String proxyKey) {
        return proxySettinglist.stream().filter(p -> proxyKey.equals(p.getKey())).findFirst();
    }

    private void validateSettings(ProxySetting proxySetting, String key) {
        if (proxySetting == null) {
            throw new BadRequestException("Proxy payload is required");
        }
        if (StringUtils.isBlank(key)) {
            throw new BadRequestException("Proxy key is required");
        }
        if (!key.equals(proxySetting.getKey())) {
            throw new BadRequestException("Proxy key cannot be updated");
        }
    }

    private static List<String> parseServicesListStatic(String services) {
        // Trims entries and drops blanks and duplicates, keeping the order in which entries first
        // appear; null becomes an empty list. Example: ' a, b,,a ' gives [a, b].
        return Arrays.stream(StringUtils.defaultString(services).split(","))
                .map(String::trim)
                .filter(StringUtils::isNotBlank)
                .distinct()
                .toList();
    }

    private List<String> parseServices(boolean isPlatformDefault, String services) {
        if (isPlatformDefault) {
            return getProxiesAllServicesIds();
        } else{
            return parseServicesListStatic(services);
        }
    }

    private static ProxySetting hidePassword(ProxySetting setting) {
        return setting.toBuilder().password(null).build();
    }

    private static void replaceByKey(List<ProxySetting> list, String proxyKey, ProxySetting replacement) {
        for (int i = 0; i < list.size(); i++) {
            // Replaces only the first entry with the key; no match leaves the list unchanged.
            if (list.get(i).getKey().equals(proxyKey)) {
                list.set(i, replacement);
                return;
            }
        }
    }

}
