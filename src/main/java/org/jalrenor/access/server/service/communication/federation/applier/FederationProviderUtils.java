/*
 * Computes field-level diffs between two versions of an entity through one shared
 * DiffFunctionsImpl instance.
 */
package org.jalrenor.access.server.service.communication.federation.applier;

import java.util.List;

import lombok.experimental.UtilityClass;

import org.jalrenor.access.server.model.DiffFunctionsImpl;
import org.jalrenor.access.server.service.entity.BuilderUtils;
import org.jalrenor.common.config.diff.DataDiff;
import org.jalrenor.common.config.diff.DiffFunctions;
import org.jalrenor.common.config.diff.DiffMerger;

@UtilityClass
public class FederationProviderUtils {

    public static final String NEW_FIELD_NAME = "new";
    public static final String DELETED_FIELD_NAME = "deleted";
    public static final String SPLIT_FIELD = "»";
    private static final DiffFunctions diffFunctions = new DiffFunctionsImpl();

    /**
     * Both values are cast to entityType before diffing, and the result is converted to DataDiff
     * entries; returns null, not an empty list, when either side is null.
     */
    @SuppressWarnings("unchecked")
    public static <T, U> List<DataDiff<?>> getDiffs(Class<T> entityType, U oldEntity, U entity) {
        if (oldEntity == null || entity == null) {
            return null;
        }
        return DiffMerger.diffToDataDiff(diffFunctions.diffFor(entityType, BuilderUtils.castTo(oldEntity, entityType), BuilderUtils.castTo(entity, entityType)).getDiffs());
    }
}
