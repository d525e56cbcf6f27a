/*
 * Holds one stored platform configuration record with its payload as raw bytes; validate checks
 * for a non-blank key and a positive revision.
 */
package org.jalrenor.access.server.service.platformconfig;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.FieldDefaults;

import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.mapper.Validatable;

@Builder
@Value
@FieldDefaults(makeFinal = true)
public class DbPlatformConfig implements Validatable {
    String key;
    byte[] configuration;
    long revision;
    boolean isSecret;
    long created;
    long modified;

    @Override
    public void validate() {
        // Only key and revision are checked, so the payload, secret flag and timestamps pass
        // through unchecked.
        validate(key, revision);
    }

    @SuppressWarnings({"SameParameterValue"})
    private void validate(String key, long revision) {
        ArgUtils.requireNonBlank(key, "Key is required");
        ArgUtils.requirePositive(revision, "Last updated must be positive");
    }
}
