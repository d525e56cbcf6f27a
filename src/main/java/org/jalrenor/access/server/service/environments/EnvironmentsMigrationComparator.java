/*
 * Compares two versions, labelled V1 and V2, of one environment entity and only logs the outcome.
 * It never changes either entity and never throws on a mismatch. compareEnvironments returns early
 * when the entities are equal; otherwise it asks getDiffs for field-level differences. It logs
 * each difference at debug level and one warning when any exist.
 */
package org.jalrenor.access.server.service.environments;

import static org.jalrenor.access.server.service.entity.BuilderUtils.castTo;

import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.project.DiffFunctionsImpl;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.common.config.diff.DataDiff;
import org.jalrenor.common.config.diff.DiffFunctions;
import org.jalrenor.common.config.diff.DiffMerger;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class EnvironmentsMigrationComparator {

    /**
     * Created once per component instance and reused by every getDiffs call.
     */
    private final DiffFunctions diffFunctions = new DiffFunctionsImpl();

    public void compareEnvironments(EnvironmentEntity environmentV1, EnvironmentEntity environmentV2) {
        if (Objects.equals(environmentV1, environmentV2)) {
            log.debug("[PROJECT V2] no difference found between environment v1 and v2 entities for key '{}'",
                    environmentV1.getId());
            return;
        }
        // equals can report a difference while the field diff is still empty; in that case the
        // debug message of the equal case is logged instead of a warning.
        List<DataDiff<?>> diffs = getDiffs(environmentV1, environmentV2);
        if (!diffs.isEmpty()) {
            for (var d : diffs) {
                log.debug("[PROJECT V2] Diff for environmentKey '{}': [fieldName: {}, V1 value: {}, V2 value: {}]",
                        environmentV1.getId(),
                        d.getFieldName(),
                        d.getOldValue(),
                        d.getNewValue());
            }
            log.warn("[PROJECT V2] V1 and V2 entities are not the same for key '{}'", environmentV1.getId());
        } else {
            log.debug("[PROJECT V2] no difference found between environment v1 and v2 entities for key '{}'",
                    environmentV1.getId());
        }
    }

    @VisibleForTesting
    List<DataDiff<?>> getDiffs(EnvironmentEntity environmentV1, EnvironmentEntity environmentV2) {
        // Both arguments pass through castTo with their own type before diffing, and DiffMerger
        // flattens the result into per-field entries carrying the field name, old value and new
        // value.
        var diffResult = diffFunctions.diffFor(EnvironmentEntity.class,
                castTo(environmentV1, EnvironmentEntity.class),
                castTo(environmentV2, EnvironmentEntity.class));
        return DiffMerger.diffToDataDiff(diffResult.getDiffs());
    }
}
