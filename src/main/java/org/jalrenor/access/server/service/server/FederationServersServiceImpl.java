/*
 * Manages federation servers across two stores: their definitions live in the outbound federation
 * section of the access configuration, and their last-seen times live in a database table reached
 * through the DAO. Create, update and delete of definitions each pass a callback to
 * atomicUpdateConfiguration, which rewrites the outbound server set and returns the same mutable
 * configuration. Lookups read the current configuration and match names ignoring case. Deletion
 * tries both stores and fails only when neither held the name. The two static converters translate
 * between the service model and the configuration model.
 */
package org.jalrenor.access.server.service.server;

import com.google.common.collect.ImmutableSet;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jalrenor.access.server.config.immutable.federation.ConfigFederationServer;
import org.jalrenor.access.server.config.mapping.federation.ConfigFederationServerImpl;
import org.jalrenor.access.server.config.mutable.MutableAccessConfiguration;
import org.jalrenor.access.server.config.mutable.federation.MutableConfigFederationOutbound;
import org.jalrenor.access.server.config.mutable.federation.MutableConfigFederationServer;
import org.jalrenor.access.server.db.dao.AccessFederationServersDao;
import org.jalrenor.access.server.db.entity.DbFederationServer;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.common.ClockUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FederationServersServiceImpl implements FederationServersService {
    private static final Logger log = LoggerFactory.getLogger(FederationServersServiceImpl.class);
    private final AccessInternalConfigurationService configurationService;
    private final AccessFederationServersDao federationServersDao;

    public FederationServersServiceImpl(AccessInternalConfigurationService configurationService,
                                        AccessFederationServersDao federationServersDao) {
        this.configurationService = configurationService;
        this.federationServersDao = federationServersDao;
    }

    @Override
    public void createServer(FederationServer serverSpec) {
        // The duplicate check reads the current configuration before the atomic update starts and
        // matches ignoring case, so an existing "Alpha" blocks a new "alpha".
        if (findServer(serverSpec.getName()).isPresent()) {
            throw new AlreadyExistsException("Server with the same name already exists. It must be unique. Name: " + serverSpec.getName());
        }
        // Only the configuration changes here; no database row is written, because a last-seen row
        // appears only through saveServerLastSeen.
        configurationService.atomicUpdateConfiguration(mutableConfiguration -> createServerConfig(serverSpec, mutableConfiguration));
    }

    @NotNull
    private MutableAccessConfiguration createServerConfig(FederationServer serverSpec, MutableAccessConfiguration config) {
        MutableConfigFederationOutbound outbound = config.getFederation().getOutbound();
        addServerToOutbound(outbound, serverSpec);
        return config;
    }

    /**
     * There is no existence check: when no server matches the name, the removal step removes
     * nothing and the spec is simply added as a new entry.
     */
    public void updateServer(FederationServer updated) {
        configurationService.atomicUpdateConfiguration(mutableConfiguration -> updateServerConfig(updated, mutableConfiguration));
    }

    private MutableAccessConfiguration updateServerConfig(FederationServer updated, MutableAccessConfiguration config) {
        MutableConfigFederationOutbound outbound = config.getFederation().getOutbound();
        // Removing before adding leaves a single entry for the name. The removal ignores case.
        removeServerFromOutbound(outbound, updated.getName());
        addServerToOutbound(outbound, updated);
        return config;
    }

    @Override
    public void deleteServer(String serverUniqueName) {
        // Both deletions always run, configuration first and then the database, so a name known
        // only to the database still loses its last-seen row. If the database step throws
        // AccessStorageException, the configuration change has already been applied.
        boolean deletedFromConfig = deleteFromConfig(serverUniqueName);
        boolean deletedFromDb = deleteFromDb(serverUniqueName);
        // For example, a name found in the configuration but not the database succeeds with one
        // debug line, while a name found in neither raises NotFoundException.
        if (!deletedFromConfig && !deletedFromDb) {
            throw new NotFoundException("Couldn't delete. server " + serverUniqueName + " is not found");
        }
        if (!deletedFromConfig) {
            log.debug("couldn't delete server {} from config. Not found.", serverUniqueName);
        }
        if (!deletedFromDb) {
            log.debug("couldn't delete server {} from DB. Not found.", serverUniqueName);
        }
    }

    private boolean deleteFromConfig(String serverUniqueName) {
        // Only the first case-insensitive match is taken, but the removal below also ignores case,
        // so every entry whose name differs only in case is removed.
        Optional<? extends ConfigFederationServer> server = findConfigServer(serverUniqueName).findFirst();
        if (server.isEmpty()) {
            return false;
        }

        // The boolean returned by the update call becomes the configuration-side outcome that
        // deleteServer checks.
        return configurationService.atomicUpdateConfiguration(mutableConfiguration -> deleteServerConfig(server, mutableConfiguration));
    }

    @NotNull
    private MutableAccessConfiguration deleteServerConfig(Optional<? extends ConfigFederationServer> server, MutableAccessConfiguration config) {
        MutableConfigFederationOutbound outbound = config.getFederation().getOutbound();
        // get() cannot fail here, because deleteFromConfig returns early when the Optional is
        // empty.
        String serverNameToRemove = server.get().getName();
        removeServerFromOutbound(outbound, serverNameToRemove);
        return config;
    }

    private static void addServerToOutbound(MutableConfigFederationOutbound outbound, FederationServer serverSpec) {
        // The new set holds the existing entries plus the converted spec. ImmutableSet.Builder
        // keeps only the first of any equal elements, so an entry equal to an existing one is not
        // stored twice.
        outbound.setServers(ImmutableSet.<MutableConfigFederationServer>builder()
                .addAll(outbound.getServers())
                .add(toConfigFederationServer(serverSpec))
                .build()
        );
    }

    /**
     * The match ignores case. Every other server is kept unchanged.
     */
    private static void removeServerFromOutbound(MutableConfigFederationOutbound outbound, String serverNameToRemove) {
        // Collecting through Collectors.toSet before copying means the remaining servers do not
        // keep their original iteration order.
        outbound.setServers(ImmutableSet.copyOf(
                outbound.getServers().stream()
                        .filter(s -> !(serverNameToRemove.equalsIgnoreCase(s.getName())))
                        .collect(Collectors.toSet())));
    }

    private boolean deleteFromDb(String serverUniqueName) {
        try {
            // Any positive affected-row count counts as deleted, and zero means the database had
            // no row for the name.
            return federationServersDao.deleteByName(serverUniqueName) > 0;
        } catch (SQLException e) {
            throw new AccessStorageException("Could not delete server \"" + serverUniqueName + "\".", e);
        }
    }

    /**
     * If several entries differ only in case, the one returned depends on the iteration order of
     * the configured set.
     */
    public Optional<FederationServer> findServer(String serverUniqueName) {
        return findConfigServer(serverUniqueName)
                .map(FederationServersServiceImpl::toFederationServer)
                .findFirst();
    }

    @Override
    public void saveServerLastSeen(String serverName) {
        try {
            // Stores the name with the value of ClockUtils.epochMillis() as its last success;
            // findServerLastSeen later reads this value back.
            federationServersDao.insertOrUpdate(new DbFederationServer(serverName, ClockUtils.epochMillis()));
        } catch (SQLException e) {
            throw new AccessStorageException("Could not update server \"" + serverName + "\".", e);
        }
    }

    @Override
    public Optional<Long> findServerLastSeen(String serverName) {
        try {
            // Returns empty when the DAO finds no row. Name matching here is left to the DAO,
            // while the configuration lookups in this class ignore case.
            return federationServersDao.findByName(serverName).map(DbFederationServer::getLastSuccess);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not update server \"" + serverName + "\".", e);
        }
    }

    /**
     * Each call re-reads the configuration, and the stream is filtered lazily when a terminal
     * operation runs.
     */
    private Stream<? extends ConfigFederationServer> findConfigServer(String serverUniqueName) {
        return configurationService.getConfiguration().getFederation().getOutbound().getServers().stream()
                .filter(server -> server.getName().equalsIgnoreCase(serverUniqueName));
    }

    /**
     * Scalar fields are copied directly. Filter patterns are copied only when the spec's filter
     * object is non-null; otherwise the filter objects of the new config entry keep whatever they
     * start with.
     */
    public static ConfigFederationServerImpl toConfigFederationServer(FederationServer serverSpec) {
        ConfigFederationServerImpl serverConfig = new ConfigFederationServerImpl();
        serverConfig.setName(serverSpec.getName());
        serverConfig.setUrl(serverSpec.getUrl());
        serverConfig.setActive(serverSpec.getActive());
        serverConfig.setEntityTypesToSync(serverSpec.getEntityTypesToSync());
        serverConfig.setForceOverride(serverSpec.getForceOverride());
        FederationPermissionFilters filters = serverSpec.getPermissionFilters();
        if (Objects.nonNull(filters)) {
            serverConfig.getPermissionFilters().setIncludePatterns(filters.getIncludePatterns());
            serverConfig.getPermissionFilters().setExcludePatterns(filters.getExcludePatterns());
        }
        FederationGroupFilters groupFilter = serverSpec.getGroupFilter();
        if (Objects.nonNull(groupFilter)) {
            serverConfig.getGroupFilters().setIncludePatterns(groupFilter.getIncludePatterns());
            serverConfig.getGroupFilters().setExcludePatterns(groupFilter.getExcludePatterns());
        }
        return serverConfig;
    }

    /**
     * Both filter objects are always built, so a spec with null filters that goes through
     * toConfigFederationServer and back returns with non-null filter objects.
     */
    public static FederationServer toFederationServer(ConfigFederationServer configFederationServer) {
        return FederationServer.builder()
                .name(configFederationServer.getName())
                .url(configFederationServer.getUrl())
                .active(configFederationServer.getActive())
                .entityTypesToSync(configFederationServer.getEntityTypesToSync())
                .permissionFilters(
                        FederationPermissionFilters.builder()
                                .includePatterns(configFederationServer.getPermissionFilters().getIncludePatterns())
                                .excludePatterns(configFederationServer.getPermissionFilters().getExcludePatterns())
                                .build()
                )
                .groupFilter(
                        FederationGroupFilters.builder()
                                .includePatterns(configFederationServer.getGroupFilters().getIncludePatterns())
                                .excludePatterns(configFederationServer.getGroupFilters().getExcludePatterns())
                                .build()
                )
                .forceOverride(configFederationServer.getForceOverride())
                .build();
    }

    @Override
    public List<FederationServer> findAllServers() {
        // Lists every outbound server in the configuration. Last-seen times are not included, and
        // names known only to the database do not appear.
        return configurationService.getConfiguration().getFederation().getOutbound().getServers().stream()
                .map(FederationServersServiceImpl::toFederationServer)
                .collect(Collectors.toList());
    }
}
