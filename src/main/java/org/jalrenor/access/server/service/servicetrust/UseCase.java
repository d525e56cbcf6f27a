/*
 * Defines each kind of service trust as an enum constant holding the token settings that
 * ServiceTrustServiceImpl reads. These are the lifetimes of the pairing and exchanged tokens, the
 * exchanged token's scope and audience lists, whether trust is two-way and whether the pairing
 * token is revoked on exchange. fromName maps an external name to a constant. The static block
 * checks at class load that no two constants share a name.
 */
package org.jalrenor.access.server.service.servicetrust;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.util.EnumUtils;

@Getter
@AllArgsConstructor
public enum UseCase {
    /**
     * The 365-day lifetime converts to 31,536,000 seconds, while the pairing token lives 300
     * seconds.
     */
    MISSION_CONTROL(
        "mission-control",
        /* isTwoWayTrust */false,
        /* exchangeTokenExpiresInSecs */TimeUnit.SECONDS.convert(365, TimeUnit.DAYS),
        /* pairingTokenExpiresInSecs */300L,
        List.of(
            /* pairing token scope */String.format("internal:service-trust/pairing/%s:x", "mission-control"),
            /* exchange token scope */
            "internal:mc:x",
            "internal:mc:r",
            "system:platformconfig:r",
            "system:info:r",
            "repo:replication:r",
            "repo:replication:x",
            "internal:entitlement:r",
            String.format("internal:service-trust/pairing/%s:x", "mission-control-pdn")
        ),
        List.of("*@*"),
        /* revokeProvidedToken */true
    ),
    MISSION_CONTROL_PDN(
        "mission-control-pdn",
        /* isTwoWayTrust */false,
        /* exchangeTokenExpiresInSecs */ TimeUnit.SECONDS.convert(365, TimeUnit.DAYS),
        /* pairingTokenExpiresInSecs */300L,
        List.of(
            /* pairing token scope */String.format("internal:service-trust/pairing/%s:x", "mission-control-pdn"),
            /* exchange token scope */ "applied-permissions/admin"
        ),
        List.of("jftrk@*"),
        /* revokeProvidedToken */false
    ),
    /**
     * Three hours gives an exchanged-token lifetime of 10,800 seconds.
     */
    CONNECT_AGENT(
        "connect-agent",
        /* isTwoWayTrust */false,
        /* exchangeTokenExpiresInSecs */TimeUnit.SECONDS.convert(3, TimeUnit.HOURS),
        /* pairingTokenExpiresInSecs */0L,
        List.of(
            /* pairing token scope - none */
            /* exchange token scope */"internal:agent:r,w,d,x"
        ),
        List.of("jfcapi@mtcloud"),
        /* revokeProvidedToken */false
    ),
    BRIDGE(
        "bridge",
        /* isTwoWayTrust */false,
        /* exchangeTokenExpiresInSecs */TimeUnit.SECONDS.convert(365, TimeUnit.DAYS),
        /* pairingTokenExpiresInSecs */300L,
        List.of(
            /* pairing token scope */String.format("internal:service-trust/pairing/%s:x", "bridge"),
            /* exchange token scope */"system:bridge:x"
        ),
        List.of("*@*"),
        /* revokeProvidedToken */true
    ),
    PLATFORM_FEDERATION(
        "platform-federation",
        /* isTwoWayTrust */false,
        /* exchangeTokenExpiresInSecs */TimeUnit.SECONDS.convert(365, TimeUnit.DAYS),
        /* pairingTokenExpiresInSecs */300L,
        List.of(
            /* pairing token scope */String.format("internal:service-trust/pairing/%s:x", "platform-federation"),
            /* exchange token scope */"internal:platformfederation:x"
        ),
        List.of("*@*"),
        /* revokeProvidedToken */true
    );

    static {
        // Ensure we don't have some sort of typo in code and two entities with the same name.
        EnumUtils.assertDistinctValues(values(), UseCase::getName);
    }

    /**
     * Blank or null names give an empty result; otherwise the match is exact and case-sensitive,
     * so "Bridge" finds nothing while "bridge" finds BRIDGE.
     */
    @NotNull
    public static Optional<UseCase> fromName(@Nullable String name) {
        if (StringUtils.isBlank(name)) {
            return Optional.empty();
        }
        return Stream.of(UseCase.values())
            .filter(val -> val.getName().equals(name))
            .findFirst();
    }

    /**
     * The Lombok constructor takes its arguments in field declaration order, so the constants
     * above depend on this order. Swapping two fields of the same type, such as the two lists or
     * the two booleans, would still compile but would silently misassign values.
     */
    private final String name;
    private final boolean twoWayTrust;
    @Nullable
    private final Long exchangeTokenExpiresInSecs;
    private final Long pairingTokenExpiresInSecs;
    private final List<String> exchangeTokenScope;
    private final List<String> exchangeTokenAudience;
    private final boolean revokeProvidedToken;

    /**
     * The pairing scope is derived from the name rather than stored; for example, BRIDGE yields
     * internal:service-trust/pairing/bridge:x.
     */
    public String getPairingTokenScope() {
        return String.format("internal:service-trust/pairing/%s:x", getName());
    }

    /**
     * A plain alias for the flag; Lombok also generates isRevokeProvidedToken for the same field.
     */
    public boolean shouldRevokeProvidedToken(){
        return revokeProvidedToken;
    }

}
