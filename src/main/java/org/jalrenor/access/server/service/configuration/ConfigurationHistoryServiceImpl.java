/*
 * Records configuration history by listening for AccessConfigurationHistoryEvent and writing one
 * DbConfigHistory row per event. For each event it gathers request metadata (origin user, origin
 * IP, logged-in principal and trace id), takes a fresh id from IdGeneratorService and serializes
 * the configuration to YAML bytes. Storage failures are logged and swallowed, so the code that
 * published the event continues.
 */
package org.jalrenor.access.server.service.configuration;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.db.dao.AccessConfigHistoryDao;
import org.jalrenor.access.server.db.entity.DbConfigHistory;
import org.jalrenor.access.server.db.service.IdGeneratorService;
import org.jalrenor.access.server.model.mapping.jackson.ModelMappingHelper;
import org.jalrenor.access.server.service.auth.PrincipalHolder;
import org.jalrenor.access.server.service.auth.Utils;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.YamlUtils;
import org.jspecify.annotations.NonNull;
import org.slf4j.MDC;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ConfigurationHistoryServiceImpl implements ApplicationListener<AccessConfigurationHistoryEvent> {
    private final PrincipalHolder principalHolder;
    private final AccessConfigHistoryDao dao;
    private final YamlUtils yamlUtils;
    private final IdGeneratorService idGeneratorService;

    /**
     * Key passed to the id generator, so that history rows draw their ids from their own sequence.
     */
    public static final String CONFIG_HISTORY_INDEX_TYPE = "config_history";

    public ConfigurationHistoryServiceImpl(
            PrincipalHolder principalHolder,
            AccessConfigHistoryDao dao,
            ModelMappingHelper modelMappingHelper,
            IdGeneratorService idGeneratorService) {
        this.principalHolder = principalHolder;
        this.dao = dao;
        // The YAML mapper is built once here and reused to serialize every stored configuration.
        this.yamlUtils = modelMappingHelper.createYamlMapper();
        this.idGeneratorService = idGeneratorService;
    }

    /**
     * Handle config history event by storing the event's configuration as yaml together with
     * metadata of the current request.
     *
     * @param event {@link AccessConfigurationHistoryEvent} holding the configuration to store.
     */
    private void handleEvent(AccessConfigurationHistoryEvent event) {
        // These three lookups run before the try, so an exception from them reaches the publisher,
        // unlike failures in id generation or storage.
        String origUsername = Utils.originUsername(this.principalHolder.get());
        String originUserIpAddress = Utils.originUserIpAddress(this.principalHolder.get());
        String loggedInUser = Utils.loggedInUser(this.principalHolder.get());
        // MDC is per thread, so this reads the trace id from the thread running the listener;
        // MDC.get returns null when that key is unset, and the row then has no trace id.
        String traceId = MDC.get("uber-trace-id");

        // Any exception from id generation, YAML serialization or the insert is caught and only
        // logged, so a history write failure never fails the configuration change itself.
        try {
            long id = idGeneratorService.nextId(CONFIG_HISTORY_INDEX_TYPE);
            dao.createConfigHistory(DbConfigHistory.builder()
                    .id(id)
                    .configName(event.getConfigName())
                    .originUser(origUsername)
                    .originUserIp(originUserIpAddress)
                    .loggedInPrincipal(loggedInUser)
                    .traceId(traceId)
                    .created(ClockUtils.epochMillis())
                    .data(yamlUtils.valueToByteArray(event.getConfig()))
                    .build());
            log.debug("Successfully saved configuration history for config: {} with Id: {}",
                    event.getConfigName(), id);
        } catch (Exception e) {
            log.warn("Could not save last configuration change history", e);
        }
    }

    /**
     * Spring calls this once for each published AccessConfigurationHistoryEvent.
     */
    @Override
    public void onApplicationEvent(@NonNull AccessConfigurationHistoryEvent event) {
        handleEvent(event);
    }
}
