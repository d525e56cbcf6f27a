/*
 * Converts platform configuration data among the protobuf ConfigModel, the in-memory
 * PlatformConfigEntity, the stored DbPlatformConfig and the PlatformConfigUpdate change event, and
 * builds the AffectedConfigsResponse for an update. The entity is the hub: the model and the
 * stored record each map to and from it, and updates are built from either the entity or the
 * model. Every method returns null for null input and copies fields one at a time, so a field the
 * target does not get keeps its builder default. Conversion between text and bytes is handed to
 * the injected AccessBaseMapper in both directions.
 */
package org.jalrenor.access.server.service.platformconfig;

import org.jalrenor.access.common.PlatformConfigUpdateType;
import org.jalrenor.access.proto.generated.AffectedConfigsResponse;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.proto.generated.ConfigUpdateType;
import org.jalrenor.access.server.service.mapper.AccessBaseMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PlatformConfigMapperImpl implements PlatformConfigMapper {

    /**
     * Supplies the byteArrayMap overloads that turn the entity's text payload into stored bytes
     * and back; entityToDbObject and dbObjectToEntity depend on it being injected.
     */
    @Autowired
    private AccessBaseMapper accessBaseMapper;

    @Override
    public PlatformConfigEntity modelToEntity(ConfigModel configModel) {
        if (configModel == null) {
            return null;
        }
        // Modified is not copied here, so the built entity holds 0 for it.
        PlatformConfigEntity.PlatformConfigEntityBuilder platformConfigEntity = PlatformConfigEntity.builder();
        platformConfigEntity.secret(configModel.getIsSecret());
        if (configModel.getConfigKey() != null) {
            platformConfigEntity.configKey(configModel.getConfigKey());
        }
        if (configModel.getConfig() != null) {
            platformConfigEntity.config(configModel.getConfig());
        }
        platformConfigEntity.revision(configModel.getRevision());
        platformConfigEntity.created(configModel.getCreated());
        return platformConfigEntity.build();
    }

    @Override
    public ConfigModel entityToModel(PlatformConfigEntity configEntity) {
        if (configEntity == null) {
            return null;
        }
        // Protobuf builder setters reject null, so each object field is checked before it is set
        // and keeps the proto default when it is absent.
        org.jalrenor.access.proto.generated.ConfigModel.Builder configModel = ConfigModel.newBuilder();
        configModel.setIsSecret(configEntity.isSecret());
        if (configEntity.getConfigKey() != null) {
            configModel.setConfigKey(configEntity.getConfigKey());
        }
        if (configEntity.getConfig() != null) {
            configModel.setConfig(configEntity.getConfig());
        }
        // Modified is dropped; only the revision and created values reach the model.
        configModel.setRevision(configEntity.getRevision());
        configModel.setCreated(configEntity.getCreated());
        return configModel.build();
    }

    @Override
    public DbPlatformConfig entityToDbObject(PlatformConfigEntity configEntity) {
        if (configEntity == null) {
            return null;
        }
        // A null config leaves configuration null instead of being converted, and dbObjectToEntity
        // keeps that null on the way back, so an absent payload survives the round trip.
        DbPlatformConfig.DbPlatformConfigBuilder dbPlatformConfig = DbPlatformConfig.builder();
        if (configEntity.getConfigKey() != null) {
            dbPlatformConfig.key(configEntity.getConfigKey());
        }
        if (configEntity.getConfig() != null) {
            dbPlatformConfig.configuration(accessBaseMapper.byteArrayMap(configEntity.getConfig()));
        }
        // Both stored-record directions also copy modified, which the model mappings do not.
        dbPlatformConfig.isSecret(configEntity.isSecret());
        dbPlatformConfig.revision(configEntity.getRevision());
        dbPlatformConfig.created(configEntity.getCreated());
        dbPlatformConfig.modified(configEntity.getModified());
        return dbPlatformConfig.build();
    }

    @Override
    public PlatformConfigEntity dbObjectToEntity(DbPlatformConfig config) {
        if (config == null) {
            return null;
        }
        PlatformConfigEntity.PlatformConfigEntityBuilder platformConfigEntity = PlatformConfigEntity.builder();
        if (config.getKey() != null) {
            platformConfigEntity.configKey(config.getKey());
        }
        if (config.getConfiguration() != null) {
            platformConfigEntity.config(accessBaseMapper.byteArrayMap(config.getConfiguration()));
        }
        platformConfigEntity.secret(config.isSecret());
        platformConfigEntity.revision(config.getRevision());
        platformConfigEntity.created(config.getCreated());
        platformConfigEntity.modified(config.getModified());
        return platformConfigEntity.build();
    }

    @Override
    public AffectedConfigsResponse updateToConfigResponse(PlatformConfigUpdate configUpdate) {
        if (configUpdate == null) {
            return null;
        }
        AffectedConfigsResponse.Builder affectedConfigsResponse =
                AffectedConfigsResponse.newBuilder();
        // A null update type leaves the response type unset instead of going through the enum
        // conversion.
        if (configUpdate.getType() != null) {
            affectedConfigsResponse.setType(platformConfigUpdateTypeToConfigUpdateType(configUpdate.getType()));
        }
        // The configuration part is always set, and mapConfigUpdate builds it from the same update
        // object.
        affectedConfigsResponse
                .setConfiguration(mapConfigUpdate(configUpdate));
        return affectedConfigsResponse.build();
    }

    @Override
    public ConfigModel updateToModel(PlatformConfigUpdate configUpdate) {
        if (configUpdate == null) {
            return null;
        }
        // Only key, config and revision are carried, so the result has default secret and created
        // values.
        org.jalrenor.access.proto.generated.ConfigModel.Builder configModel = ConfigModel.newBuilder();
        if (configUpdate.getConfigKey() != null) {
            configModel.setConfigKey(configUpdate.getConfigKey());
        }
        if (configUpdate.getConfig() != null) {
            configModel.setConfig(configUpdate.getConfig());
        }
        configModel.setRevision(configUpdate.getRevision());
        return configModel.build();
    }

    @Override
    public PlatformConfigUpdate entityToUpdate(PlatformConfigEntity configEntity) {
        if (configEntity == null) {
            return null;
        }
        PlatformConfigUpdate.PlatformConfigUpdateBuilder platformConfigUpdate = PlatformConfigUpdate.builder();
        if (configEntity.getConfigKey() != null) {
            platformConfigUpdate.configKey(configEntity.getConfigKey());
        }
        if (configEntity.getConfig() != null) {
            platformConfigUpdate.config(configEntity.getConfig());
        }
        platformConfigUpdate.revision(configEntity.getRevision());
        // The event type is fixed to UPDATE, so this path never yields KEEP_ALIVE or
        // FULL_INVALIDATION; the secret flag and timestamps are not carried.
        platformConfigUpdate.type(PlatformConfigUpdateType.UPDATE);
        return platformConfigUpdate.build();
    }

    @Override
    public PlatformConfigUpdate modelToUpdate(ConfigModel configModel) {
        if (configModel == null) {
            return null;
        }
        PlatformConfigUpdate.PlatformConfigUpdateBuilder platformConfigUpdate = PlatformConfigUpdate.builder();
        if (configModel.getConfigKey() != null) {
            platformConfigUpdate.configKey(configModel.getConfigKey());
        }
        if (configModel.getConfig() != null) {
            platformConfigUpdate.config(configModel.getConfig());
        }
        // Has the same shape as entityToUpdate but reads from the protobuf model: key, config and
        // revision, with the type fixed to UPDATE.
        platformConfigUpdate.revision(configModel.getRevision());
        platformConfigUpdate.type(PlatformConfigUpdateType.UPDATE);
        return platformConfigUpdate.build();
    }

    /**
     * Maps each of the three internal update types to the protobuf constant of the same name, so
     * FULL_INVALIDATION becomes ConfigUpdateType.FULL_INVALIDATION.
     */
    protected ConfigUpdateType platformConfigUpdateTypeToConfigUpdateType(PlatformConfigUpdateType platformConfigUpdateType) {
        if (platformConfigUpdateType == null) {
            return null;
        }

        ConfigUpdateType configUpdateType;

        switch (platformConfigUpdateType) {
            case KEEP_ALIVE:
                configUpdateType = ConfigUpdateType.KEEP_ALIVE;
                break;
            case FULL_INVALIDATION:
                configUpdateType = ConfigUpdateType.FULL_INVALIDATION;
                break;
            case UPDATE:
                configUpdateType = ConfigUpdateType.UPDATE;
                break;
            // Any constant other than the three above throws IllegalArgumentException instead of
            // mapping to null.
            default:
                throw new IllegalArgumentException("Unexpected enum constant: " + platformConfigUpdateType);
        }

        return configUpdateType;
    }
}
