/*
 * Reads the cluster sync settings from system.yaml once, in the constructor, and exposes them
 * through plain getters.
 */
package org.jalrenor.access.server.service.configuration;

import com.jalrenor.sysconf.SysConfig;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Cluster sync settings from system.yaml: discovery of the other nodes through a Kubernetes headless service.
 */
public class SyncConfig {
    private final boolean k8sSyncEnabled;
    private final String headlessIp;
    private final Set<String> endpoints;
    private final Optional<String> tenantId;

    public SyncConfig(SysConfig sysConfig) {
        k8sSyncEnabled = sysConfig.getBoolean("access.sync.k8s.enabled", false);
        // This is null when the key is absent, so callers must check before use.
        headlessIp = sysConfig.get("access.sync.k8s.headlessIp", null);
        // The list is split on commas, trimmed, and blank pieces are dropped. For example, " a,
        // ,b," gives {a, b}. An absent key gives an empty set. The set is unmodifiable, and
        // repeated endpoints collapse into one.
        endpoints = Arrays.stream(sysConfig.get("access.sync.k8s.endpoints", "").split(","))
                .map(String::trim).filter(endpoint -> !endpoint.isEmpty()).collect(Collectors.toUnmodifiableSet());
        // The one-argument lookup yields an Optional, which is empty when the key is absent.
        tenantId = sysConfig.get("access.sync.tenantId");
    }

    /**
     * Written by hand, with the "get" prefix, for a boolean field.
     */
    public boolean getK8sSyncEnabled() {
        return k8sSyncEnabled;
    }

    public String getHeadlessIp() {
        return headlessIp;
    }

    public Set<String> getEndpoints() {
        return endpoints;
    }

    public Optional<String> getTenantId() {
        return tenantId;
    }
}
