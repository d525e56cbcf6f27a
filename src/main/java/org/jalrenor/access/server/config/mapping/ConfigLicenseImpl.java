/*
 * Holds a license entry made of a server name and a key. Lombok supplies the builder, both
 * constructors, the setters and equals, while the two explicit getters turn a null field into an
 * empty string, so callers never get null back from them.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jalrenor.access.server.config.immutable.ConfigLicense;
import org.jalrenor.access.server.config.mutable.MutableConfigLicense;
import org.jalrenor.common.config.diff.DiffKey;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@GenerateDiffFunction
public class ConfigLicenseImpl extends ConfigImplBase<ConfigLicense> implements MutableConfigLicense {


    @DiffKey
    private String serverName;

    private String key;

    @Override
    public String getServerName() {
        return Optional.ofNullable(serverName).orElse("");
    }

    public String getKey() {
        return Optional.ofNullable(key).orElse("");
    }
}
