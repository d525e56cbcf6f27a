package org.jalrenor.access.server.model.project;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jalrenor.common.config.diff.GenerateDiffFunction;

/**
 * A project's storage quota. Null fields are unset (in an edit request: unchanged).
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@GenerateDiffFunction
public class StorageQuotaEntity {
    private Long storageQuotaBytes;
    private Boolean softLimit;
    private Boolean disableEmailNotification;
}
