// Stand-in for the platform's application library (org.jalrenor.app.configuration.AppInternalConfigurationServiceBase),
// which is not published. Written from the program's callers: the configuration framework of a service. It loads
// the YAML configuration document from its ConfigurationStorageService (storing the defaults on first start),
// takes in the import and patch files an operator drops in the home's etc folder, stores updates, diffs them and
// notifies the listeners of the changed keys.
package org.jalrenor.app.configuration;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.builder.Diff;
import org.apache.commons.lang3.builder.DiffResult;
import org.jalrenor.app.server.service.communication.sync.SyncChange;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.YamlUtils;
import org.jalrenor.common.config.diff.DiffFunctions;
import org.jalrenor.config.home.JFrogHome;
import org.jalrenor.config.service.ConfigurationStorageService;
import org.jalrenor.config.service.InternalConfigurationServiceBase;
import org.springframework.context.ApplicationEventPublisher;

/**
 * @param <T> the configuration type
 * @param <M> its mutable form
 * @param <C> the implementation class the YAML document is read into
 */
public abstract class AppInternalConfigurationServiceBase<T, M extends T, C extends M>
        extends InternalConfigurationServiceBase<T, M> {

    protected final ConfigurationStorageService<T> storageService;
    protected final JFrogHome home;
    protected final ApplicationEventPublisher publisher;
    protected final YamlUtils yamlUtils;
    protected final DiffFunctions diffFunctions;
    protected final Class<C> configClass;

    protected AppInternalConfigurationServiceBase(ConfigurationStorageService<T> storageService, JFrogHome home,
            ApplicationEventPublisher publisher, YamlUtils yamlUtils, DiffFunctions diffFunctions, Class<C> configClass) {
        this.storageService = storageService;
        this.home = home;
        this.publisher = publisher;
        this.yamlUtils = yamlUtils;
        this.diffFunctions = diffFunctions;
        this.configClass = configClass;
    }

    /**
     * The default configuration of a new installation.
     */
    protected abstract C newDefaultInstance();

    /**
     * The form the configuration is stored in.
     */
    protected abstract C getWithEncryptedSecretProperties(T configuration);

    /**
     * The form the stored configuration is used in.
     */
    protected abstract C getWithDecryptedSecretProperties(T configuration);

    /**
     * Replaces the whole configuration with the one in the file.
     */
    public abstract void updateConfiguration(File configFile);

    /**
     * @return how a patch file is applied, or null when patches are not supported
     */
    protected PatchProcessor getPatchProcessor() {
        return null;
    }

    /**
     * Loads the configuration, then takes in {@code <etc>/<service>.config.import.yml} (a whole configuration) and
     * {@code <etc>/<service>.config.patch.yml} (a partial one) when present; each file is renamed with the suffix
     * ".applied" once taken in.
     */
    @PostConstruct
    public void init() {
        initializeConfiguration();
        File importFile = configFile("import");
        if (importFile.isFile()) {
            log.info("Importing configuration from {}", importFile.getAbsolutePath());
            updateConfiguration(importFile);
            markApplied(importFile);
        }
        File patchFile = configFile("patch");
        PatchProcessor patchProcessor = getPatchProcessor();
        if (patchFile.isFile() && patchProcessor != null) {
            log.info("Patching configuration from {}", patchFile.getAbsolutePath());
            patchProcessor.process(patchFile);
            markApplied(patchFile);
        }
    }

    @Override
    public void initializeConfiguration() {
        Optional<T> stored = storageService.findConfig();
        if (stored.isPresent()) {
            configuration = getWithDecryptedSecretProperties(stored.get());
            return;
        }
        C defaults = newDefaultInstance();
        log.info("No stored configuration found, storing the default one");
        storageService.saveConfig(getWithEncryptedSecretProperties(defaults));
        configuration = defaults;
    }

    @Override
    public void reloadFromDb() {
        Optional<T> stored = storageService.findConfig();
        if (stored.isEmpty()) {
            return;
        }
        T oldConfiguration = configuration;
        T newConfiguration = getWithDecryptedSecretProperties(stored.get());
        configuration = newConfiguration;
        if (oldConfiguration != null) {
            notifyListeners(oldConfiguration, newConfiguration, changedPaths(oldConfiguration, newConfiguration), true);
        }
    }

    @Override
    public void updateConfiguration(T newConfiguration) {
        updateConfiguration(newConfiguration, false);
    }

    /**
     * Notifies the listeners of the changed keys, then stores the configuration and tells the other cluster nodes to
     * reload it (a configurationChange sync change).
     *
     * @param ignorePublishError true to log a failing listener and go on; false to let its failure reach the caller,
     *                           after the listeners are told the change back: the configuration stays as it was,
     *                           in memory and stored
     */
    public void updateConfiguration(T newConfiguration, boolean ignorePublishError) {
        T oldConfiguration = configuration;
        configuration = newConfiguration;
        if (oldConfiguration != null) {
            Set<String> changedPaths = changedPaths(oldConfiguration, newConfiguration);
            try {
                notifyListeners(oldConfiguration, newConfiguration, changedPaths, ignorePublishError);
            } catch (RuntimeException e) {
                configuration = oldConfiguration;
                notifyListeners(newConfiguration, oldConfiguration, changedPaths, true);
                throw e;
            }
        }
        storageService.saveConfig(getWithEncryptedSecretProperties(newConfiguration));
        publisher.publishEvent(new SyncChange(SyncChangeType.configurationChange, ClockUtils.epochMillis(), null));
    }

    /**
     * A deep copy of the current configuration that the caller may change.
     */
    public M cloneMutableConfiguration() {
        T current = configuration;
        return current == null ? null : yamlUtils.readValue(yamlUtils.valueToString(current), configClass);
    }

    /**
     * Writes the current configuration to {@code <etc>/<service>.config.latest.yml}.
     */
    public void saveCurrentConfigurationToFile() throws IOException {
        T current = configuration;
        if (current != null) {
            Files.writeString(configFile("latest").toPath(), yamlUtils.valueToString(current), StandardCharsets.UTF_8);
        }
    }

    /**
     * @return the changed field paths, or null when they cannot be told (every listener is then called)
     */
    private Set<String> changedPaths(T oldConfiguration, T newConfiguration) {
        if (diffFunctions == null || !configClass.isInstance(oldConfiguration) || !configClass.isInstance(newConfiguration)) {
            return null;
        }
        DiffResult<?> result = diffFunctions.diffFor(configClass, configClass.cast(oldConfiguration),
                configClass.cast(newConfiguration));
        Set<String> paths = new HashSet<>();
        for (Diff<?> diff : result.getDiffs()) {
            paths.add(diff.getFieldName());
        }
        return paths;
    }

    private File configFile(String kind) {
        return new File(home.getEtcDir(), home.getServiceName() + ".config." + kind + ".yml");
    }

    private void markApplied(File file) {
        File applied = new File(file.getParentFile(), file.getName() + ".applied");
        if (!file.renameTo(applied)) {
            log.warn("Could not rename {} to {}", file.getAbsolutePath(), applied.getName());
        }
    }
}
