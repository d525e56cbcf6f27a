/*
 * MapStruct mapper, registered as a Spring component, that assembles a LegacyPermission from a
 * database permission row, its custom-data row and its action rows. Actions are delegated to
 * actionsMapper, and custom data is turned into a UTF-8 string.
 */
package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.mappers;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyDbPermission;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyDbPermissionAction;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyDbPermissionCustomData;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyPermission;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyPermissionAction;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

@Mapper(config = AccessCentralMapperConfig.class, componentModel = "spring")
public abstract class LegacyPermissionMigrationMapper {

    /**
     * Must be set before any mapping with actions runs, because dbPermissionActionsToActions calls
     * it directly.
     */
    public LegacyPermissionActionsMapper actionsMapper;

    /**
     * The expression routes customData through dbPermissionCustomDataToCustomData, so the stored
     * content is decoded as text.
     */
    @Mapping(target = "customData", expression = "java(dbPermissionCustomDataToCustomData(customData))")
    public abstract LegacyPermission dbPermissionToPermission(
            LegacyDbPermission permission,
            LegacyDbPermissionCustomData customData,
            Collection<LegacyDbPermissionAction> actions);

    public Set<LegacyPermissionAction> dbPermissionActionsToActions(Collection<LegacyDbPermissionAction> actions) {
        return actionsMapper.actionsMap(actions);
    }

    protected String dbPermissionCustomDataToCustomData(LegacyDbPermissionCustomData customData) {
        if (customData == null) {
            return null;
        }
        // A missing row and a row with null content both give null; any other content is decoded
        // as UTF-8.
        return customData.getCustomData() == null ? null : IOUtils.toString(customData.getCustomData(), StandardCharsets.UTF_8.name());
    }
}
