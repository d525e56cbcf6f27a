// Stand-in for the platform's configuration library (org.jalrenor.config.service.InternalConfigurationServiceBase),
// which is not published. Written from the program's callers: holds the current configuration and the listeners
// registered on its keys, and tells them about changes.
package org.jalrenor.config.service;

import com.google.common.base.CaseFormat;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class InternalConfigurationServiceBase<T, M extends T> implements InternalConfigurationService<T, M> {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    private final List<Registration<T>> registrations = new CopyOnWriteArrayList<>();

    protected volatile T configuration;

    /**
     * Applies a partial configuration file (a patch) to the current configuration.
     */
    @FunctionalInterface
    public interface PatchProcessor {
        void process(File patchFile);
    }

    @Override
    public T getConfiguration() {
        return configuration;
    }

    @Override
    public void register(ConfigurationKey key, Consumer<ConfigurationDiffResult<T>> listener) {
        registrations.add(new Registration<>(key, listener));
    }

    @Override
    public void registerAndExecute(ConfigurationKey key, Consumer<ConfigurationDiffResult<T>> listener) {
        register(key, listener);
        T current = configuration;
        listener.accept(new DiffResult<>(current, current));
    }

    /**
     * Calls the listeners whose key lies on one of the changed paths.
     *
     * @param changedPaths paths of the changed values, their segments joined with '.' or '»', in camel or kebab
     *                     case; null when the changes are unknown (every listener is called)
     * @param ignoreErrors true to log a failing listener and go on; false to stop at it and rethrow its failure
     */
    protected void notifyListeners(T oldConfiguration, T newConfiguration, Set<String> changedPaths,
            boolean ignoreErrors) {
        Set<String> paths = changedPaths == null ? null
                : changedPaths.stream().map(InternalConfigurationServiceBase::normalizePath).collect(Collectors.toSet());
        DiffResult<T> result = new DiffResult<>(oldConfiguration, newConfiguration);
        for (Registration<T> registration : registrations) {
            String key = normalizePath(registration.key.getKey());
            if (paths != null && paths.stream().noneMatch(path -> touches(path, key))) {
                continue;
            }
            try {
                registration.listener.accept(result);
            } catch (RuntimeException e) {
                if (!ignoreErrors) {
                    throw e;
                }
                log.error("Configuration listener of '{}' failed: {}", registration.key.getKey(), e.getMessage(), e);
            }
        }
    }

    private static boolean touches(String changedPath, String key) {
        return changedPath.equals(key) || changedPath.startsWith(key + ".") || key.startsWith(changedPath + ".");
    }

    /**
     * "security»userLockPolicy»attempts$$new" and "security.user-lock-policy.attempts" both give the latter.
     */
    private static String normalizePath(String path) {
        int marker = path.indexOf("$$");
        String plain = marker < 0 ? path : path.substring(0, marker);
        StringBuilder result = new StringBuilder();
        for (String segment : plain.replace('\u00bb', '.').split("\\.")) {
            if (!result.isEmpty()) {
                result.append('.');
            }
            result.append(CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_HYPHEN, segment));
        }
        return result.toString();
    }

    private record Registration<T>(ConfigurationKey key, Consumer<ConfigurationDiffResult<T>> listener) {
    }

    private record DiffResult<T>(T getOldConfiguration, T getNewConfiguration) implements ConfigurationDiffResult<T> {
    }
}
