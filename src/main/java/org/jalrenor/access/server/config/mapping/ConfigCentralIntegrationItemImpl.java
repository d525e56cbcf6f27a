/*
 * Describes one central integration entry: a type, a name and several URIs, each read back as an
 * empty string when unset. The type field is marked @DiffKey for the generated diff function,
 * while the other fields have no such marker.
 */
package org.jalrenor.access.server.config.mapping;

import jakarta.annotation.Nonnull;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.jalrenor.access.server.config.immutable.ConfigCentralIntegrationItem;
import org.jalrenor.access.server.config.mutable.MutableConfigCentralIntegrationItem;
import org.jalrenor.common.config.diff.DiffKey;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@EqualsAndHashCode
@Builder
@NoArgsConstructor
@AllArgsConstructor
@GenerateDiffFunction
public class ConfigCentralIntegrationItemImpl extends ConfigImplBase<ConfigCentralIntegrationItem>
        implements MutableConfigCentralIntegrationItem {
    @DiffKey
    @Nonnull
    private String type;

    @Nonnull
    private String name;

    @Nonnull
    private String redirectUri;

    @Nonnull
    private String callbackUri;

    @Nonnull
    private String revocationUri;

    private String externalUri;

    public String getType() {
        // Null and an explicitly set empty string read back the same, so callers cannot tell an
        // unset type from an empty one.
        return Optional.ofNullable(type).orElse("");
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() { return Optional.ofNullable(name).orElse(""); }

    public void setName(String name) { this.name = name; }

    public String getRedirectUri() {
        return Optional.ofNullable(redirectUri).orElse("");
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public String getCallbackUri() {
        return Optional.ofNullable(callbackUri).orElse("");
    }

    public void setCallbackUri(String callbackUri) {
        this.callbackUri = callbackUri;
    }

    public String getRevocationUri() {
        return Optional.ofNullable(revocationUri).orElse("");
    }

    public void setRevocationUri(String revocationUri) {
        this.revocationUri = revocationUri;
    }

    public String getExternalUri() {
        return Optional.ofNullable(externalUri).orElse("");
    }

    public void setExternalUri(String externalUri) {
        this.externalUri = externalUri;
    }
}
