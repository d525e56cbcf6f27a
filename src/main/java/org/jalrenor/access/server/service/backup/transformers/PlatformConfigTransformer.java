package org.jalrenor.access.server.service.backup.transformers;

import java.util.List;

import org.jalrenor.access.server.service.platformconfig.PlatformConfigEntity;

/**
 * Transforms platform configurations during backup import/export operations.
 * Implementations handle specific config types that require special processing
 * (e.g., decrypting secrets for backup, re-encrypting with local key for restore).
 */
public interface PlatformConfigTransformer {

    /**
     * Checks if this transformer should handle the given platform config entity.
     *
     * @param entity The platform config entity to check
     * @return true if this transformer should process the entity
     */
    boolean shouldTransform(PlatformConfigEntity entity);

    /**
     * Transforms a platform config entity for export (backup).
     *
     * @param entity The platform config entity to transform
     * @return The transformed entity
     */
    PlatformConfigEntity transformForExport(PlatformConfigEntity entity);

    /**
     * Transforms a platform config entity for import (restore).
     *
     * @param entity The platform config entity to transform
     * @return The transformed entity
     */
    PlatformConfigEntity transformForImport(PlatformConfigEntity entity);

    /**
     * Transforms a list of platform config entities for import (restore).
     * By default the entities are returned unchanged.
     * @param entities The platform config entities to transform
     * @return The transformed entities
     */
    default List<PlatformConfigEntity> transformForImport(List<PlatformConfigEntity> entities) {
        // The default hands back the same list it was given, with nothing dropped or rewritten.
        // Overrides may return a new list whose entries differ from the input.
        return entities;
    }
}
