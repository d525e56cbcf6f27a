package org.jalrenor.access.server.model.mapping.jackson;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Collection;

import org.jalrenor.access.server.service.backup.Backupable;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.jalrenor.common.JsonUtils;
import org.junit.jupiter.api.Test;

/**
 * The JSON mapper the backup export/import uses.
 */
class ModelMappingHelperTest {

    /**
     * The backup writes each backupable's content with this mapper and reads it back as the type the backupable
     * names (permissions as {@code List<Permission>}, roles with their action bit sets, users with custom data).
     */
    @Test
    void everyBackupContentOfTheProgramReadsBackAsItsBackupType() {
        JsonUtils mapper = AccessTestServer.bean(ModelMappingHelper.class).createJsonMapper();
        Collection<Backupable> backupables = AccessTestServer.context().getBeansOfType(Backupable.class).values();

        assertThat(backupables).extracting(Backupable::backupKey).contains("users", "permissions", "roles");
        for (Backupable<?> backupable : backupables) {
            Object content = backupable.exportContent();
            assertThat(readBack(mapper, content, backupable.type())).as(backupable.backupKey()).isEqualTo(content);
        }
    }

    private static <T> T readBack(JsonUtils mapper, Object content, TypeReference<T> type) {
        return mapper.readValue(mapper.valueToString(content), type);
    }
}
