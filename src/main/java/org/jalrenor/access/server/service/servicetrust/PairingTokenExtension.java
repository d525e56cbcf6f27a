/*
 * An immutable, builder-made value serialized with snake_case names, holding a required exchange
 * URL, an optional pairing URL and a revocable flag that defaults to true.
 */
package org.jalrenor.access.server.service.servicetrust;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class PairingTokenExtension {
    @NonNull
    String exchangeUrl;
    String pairingUrl;
    @Builder.Default
    boolean revocable = true;
}
