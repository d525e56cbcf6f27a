/*
 * Issues admin tokens to services joining the access cluster and keeps a stored record linking
 * each node id and service id to the token it was given. join registers the service for
 * federation, mints a token, replaces any earlier record for the same node and service id, saves
 * the new one, then schedules a cleanup of other service ids of the same type on that node. The
 * removal paths share revokeTokenIfExists, so a record is deleted even when its token is already
 * gone.
 */
package org.jalrenor.access.server.service.registry;

import com.jalrenor.commons.multitenantinfra.utils.TenantTaskWrapper;

import jakarta.annotation.Nullable;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.server.db.entity.DbNode;
import org.jalrenor.access.server.exception.TokenNotFoundException;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.service.communication.federation.FederationService;
import org.jalrenor.access.server.service.db.AccessNodesStorage;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.common.ClockUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

@Component
public class ServiceTokenProviderImpl implements ServiceTokenProvider {

    private static final Logger log = LoggerFactory.getLogger(ServiceTokenProviderImpl.class);

    private static final String SERVICE_ID_IS_REQUIRED = "Service id is required";

    /**
     * Service types starting with any of these prefixes keep all their node records in
     * removeTokens, even when several service ids of that type share a node.
     */
    private static final Set<String> IGNORED_SERVICE_TYPES = Set.of("jfpip");

    private final FederationService federationService;
    private final InternalTokenService tokenService;
    private final AccessNodesStorage accessNodesStorage;
    private final TaskScheduler taskScheduler;
    private final AccessNodeIdProvider accessNodeIdProvider;
    private final TenantTaskWrapper taskWrapper;

    @Autowired
    public ServiceTokenProviderImpl(FederationService federationService, InternalTokenService tokenService, AccessNodesStorage accessNodesStorage,
                                    AccessNodeIdProvider accessNodeIdProvider, TaskScheduler taskScheduler, TenantTaskWrapper tenantTaskWrapper) {
        this.federationService = federationService;
        this.tokenService = tokenService;
        this.accessNodesStorage = accessNodesStorage;
        this.accessNodeIdProvider = accessNodeIdProvider;
        this.taskScheduler = taskScheduler;
        this.taskWrapper = tenantTaskWrapper;
    }

    /**
     * An empty service id fails in register before any stored record is touched. The old record
     * for this node and service id is revoked and deleted before the new one is saved, so a later
     * find(nodeId, serviceId) returns only the fresh token. Any exception is logged and rethrown
     * unchanged.
     */
    @Override
    public JwtAccessToken join(String serviceId, String nodeId, String version, String revision) {
        try {
            log.debug("Cluster join: Received join request from {} with node id {}", serviceId, nodeId);

            // Register service
            register(serviceId);

            // Generate Admin Token
            JwtAccessToken token = getToken(serviceId);
            final String tokenId = token.getTokenId();

            // Remove Service Token for node
            removeTokenAndNode(serviceId, nodeId);

            // Save new Service Token -> Node ID bean (for the same Node ID, different Service IDs could be saved but
            // MUST have different Service Types)
            final DbNode dbNode = DbNode.builder().id(nodeId).serviceId(serviceId).tokenId(tokenId)
                    .version(version).revision(revision).created(ClockUtils.epochMillis()).build();
            log.trace("Cluster join: Saving token with service id {} node id {} with tokenId {}", dbNode.getServiceId(), dbNode.getId(), dbNode.getTokenId());
            accessNodesStorage.save(dbNode);

            log.debug("Cluster join: Admin token for {} with node id: {} generated with id: {}", serviceId, nodeId, token.getTokenId());

            log.info("Cluster join: Successfully joined {} with node id {}", serviceId, nodeId);

            // Runs after the save, so the cleanup sees the new record and keeps it because its
            // service id matches.
            doStaleCleanupAsync(nodeId, serviceId);

            return token;
        } catch (Exception e) {
            log.warn("Cluster join: Service failed to join Access cluster, service id: {} and node id: {}; Error: {}", serviceId, nodeId, e.getMessage());
            throw e;
        }
    }

    /**
     * Scheduled for the current instant, so it runs on a scheduler thread instead of delaying the
     * join response; the task is wrapped by the tenant task wrapper before it is handed over.
     */
    private void doStaleCleanupAsync(String nodeId, String serviceId) {
        taskScheduler.schedule(
                taskWrapper.addTenantContext(() -> removeTokens(serviceId, nodeId)),
                Instant.now()
        );
    }

    /**
     * Drops every record on this node with the same service type but a different service id.
     * Example: node n1 holds records for service ids A and B of one type; after B joins, A's token
     * is revoked and its record deleted, while B's stays.
     */
    private void removeTokens(String serviceId, String nodeId) {
        final String serviceType = ServiceId.fromFormattedName(serviceId).getServiceType();
        accessNodesStorage.findByNodeIdAndServiceType(nodeId, serviceType).forEach(node -> {
            // Remove stale tokens, and only keeping the last node/serviceId combination of tokens
            // Exception: service types listed in IGNORED_SERVICE_TYPES are never cleaned up
            if (IGNORED_SERVICE_TYPES.stream().noneMatch(serviceType::startsWith) &&
                    !Objects.equals(serviceId, node.getServiceId())) {
                log.info("Cluster join: Revoking all old existing token for service {} with node id {}", node.getServiceId(), nodeId);
                revokeTokenIfExists(node);

                accessNodesStorage.delete(node.getId(), node.getServiceId());
            }
        });
    }


    /**
     * Only checks the id and mints a token: no federation mapping, no stored record and no
     * cleanup, so getTokenId and removeTokenAndNode never see this token.
     */
    @Override
    public JwtAccessToken joinWithoutNodeRegistration(String serviceId) {
        log.debug("Cluster join: Received join request from {}, skipping node registration", serviceId);
        if (StringUtils.isEmpty(serviceId)) {
            throw new IllegalArgumentException(SERVICE_ID_IS_REQUIRED);
        }

        // Generate Admin Token
        return getToken(serviceId);
    }

    /**
     * Returns false when no record exists for the pair; otherwise revokes its token and returns
     * what the storage delete reports.
     */
    @Override
    public boolean removeTokenAndNode(String serviceId, String nodeId) {
        log.debug("Cluster join: Revoking/removing any existing token for {} with node id {}", serviceId, nodeId);
        return accessNodesStorage.find(nodeId, serviceId)
                .map(node -> {
                    revokeTokenIfExists(node);
                    return accessNodesStorage.delete(node.getId(), node.getServiceId());
                }).orElse(false);
    }

    /**
     * A stale record is kept when its full service id starts with any excluded entry; an empty
     * exclusion list removes them all. The count is of records processed, not of successful
     * deletes, since the delete result is ignored.
     */
    @Override
    public int removeTokensForStaleNodes(long cutoffTime, Set<String> nodeIds, List<String> serviceTypesToExclude) {
        List<DbNode> nodesToBeDeleted = accessNodesStorage.findStaleNodes(cutoffTime, nodeIds);
        List<DbNode> filteredNodes = nodesToBeDeleted.stream().filter( dbNode -> serviceTypesToExclude.stream().noneMatch( serviceType -> dbNode.getServiceId().startsWith(serviceType)) ).collect(Collectors.toList());

        filteredNodes.forEach(
                dbNode -> {
                    log.debug("Revoking/removing any existing token for nodeId {} not in topology", dbNode.getId());
                    revokeTokenIfExists(dbNode);
                    accessNodesStorage.delete(dbNode.getId(), dbNode.getServiceId());
                }
        );
        return filteredNodes.size();
    }

    /**
     * Null when no record exists for the node and service id pair.
     */
    @Nullable
    public String getTokenId(String serviceId, String nodeId) {
        return accessNodesStorage.find(nodeId, serviceId).map(DbNode::getTokenId).orElse(null);
    }

    /**
     * A null or empty id is rejected before parsing; every service type except the literal below
     * is added to the federation mapping.
     */
    private void register(String serviceId) {
        if (StringUtils.isEmpty(serviceId)) {
            throw new IllegalArgumentException(SERVICE_ID_IS_REQUIRED);
        }
        final ServiceId parsedServiceId = ServiceId.fromFormattedName(serviceId);
        if (parsedServiceId.getServiceType().equals("jfrou")) {
            log.debug("Cluster join: Ignoring router service mapping for federation");
        } else {
            log.debug("Cluster join: Adding service mapping for federation");
            federationService.addNewServiceIdMapping(List.of(serviceId), true);
        }
    }

    /**
     * The token names this access server as audience and the joining service as both subject and
     * owner, carries admin scope, cannot be refreshed, and gets zero for expiresIn.
     */
    private JwtAccessToken getToken(String serviceId) {
        log.trace("Cluster join: Getting token for serviceId {}", serviceId);
        String accessServiceId = accessNodeIdProvider.getAccessServerId().getFormattedName();
        TokenSpec tokenSpec = TokenSpec.create()
                .audience(accessServiceId)
                .subject(serviceId)
                .owner(serviceId)
                .scope("admin")
                .expiresIn(0L)
                .refreshable(false);
        CreatedSignedToken token = tokenService.createInternalTokenWithoutAuthAndNotify(tokenSpec);
        return token.getAccessToken();
    }

    /**
     * A missing token is only logged so callers go on to delete the record; any other exception
     * from the revoke stops the caller before its delete.
     */
    private void revokeTokenIfExists(DbNode node) {
        try {
            tokenService.revokeTokenByIdInternal(node.getTokenId());
        } catch (TokenNotFoundException e) {
            log.info("Cluster join: Token {} not found, ignoring revoke", node.getTokenId());
        }
    }
}
