/*
 * Holds one federation service id mapping from a source id to a target id, with lombok generating
 * the builder, equality, string form and setters for the two ends. The getters replace unset
 * values, so getFrom, getTo and getInternalId never return null.
 */
package org.jalrenor.access.server.config.mapping.federation;

import java.util.Optional;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

import org.jalrenor.access.server.config.immutable.federation.ConfigFederationServiceIdMapping;
import org.jalrenor.access.server.config.mutable.federation.MutableConfigFederationServiceIdMapping;
import org.jalrenor.common.config.diff.DiffKey;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@Builder
@ToString
@EqualsAndHashCode(callSuper = false)
@GenerateDiffFunction
public class ConfigFederationServiceIdMappingImpl
        extends ConfigImplBase<ConfigFederationServiceIdMapping>
        implements MutableConfigFederationServiceIdMapping {
    @DiffKey
    private final String internalId;

    public String getInternalId() {
        // Example: with no internalId, from "a" and to "b" give "a__b". The raw fields are joined
        // here, not the results of getFrom and getTo.
        return Optional.ofNullable(internalId).orElse(from + "__" + to); // Derived from the mapping ends when no id is set
    }

    @Setter
    private String from;
    @Override
    public String getFrom() {
        return Optional.ofNullable(from).orElse("");
    }

    @Setter
    private String to;
    public String getTo() {
        return Optional.ofNullable(to).orElse("");
    }
}
