package org.jalrenor.access.server.service.configuration;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.config.immutable.ConfigV2;
import org.jalrenor.access.server.config.mutable.MutableAccessConfiguration;
import org.jalrenor.access.server.config.mutable.MutableConfigV2;

/**
 * Guard rails for the one-way {@code project.v2.v2-only} flag.
 * <p>
 * V2-only mode can be enabled at any time. Disabling it — transitioning
 * {@code true → false} — requires that the new config explicitly sets
 * {@code project.v2.force-disable-v2-only=true}.
 */
@Slf4j
public final class V2OnlyDisableGuard {

    private V2OnlyDisableGuard() {
    }

    /**
     * Decide whether the supplied transition is allowed.
     * <p>
     * Returns true when the observable outcome is safe to proceed with
     * ({@code newV2Only == true}, no-op, or an explicit operator force). Returns
     * false when the incoming config would flip {@code v2-only true → false}
     * without an operator sentinel. Callers that want to <em>apply the guard</em>
     * rather than merely check it should use {@link #ensureAuthorizedDisable}.
     */
    public static boolean canDisableV2Only(
        AccessConfiguration currentConfig,
        AccessConfiguration newConfig
    ) {
        // Missing configs never block the update; this guard only judges a real current-to-new
        // comparison.
        if (currentConfig == null || newConfig == null) {
            return true;
        }
        ConfigV2 currentV2 = currentConfig.getProject().getV2();
        ConfigV2 newV2 = newConfig.getProject().getV2();

        // A null flag counts as off, so null to false, or false to null, is not treated as
        // disabling.
        boolean currentlyOn = Boolean.TRUE.equals(currentV2.getV2Only());
        boolean newlyOn = Boolean.TRUE.equals(newV2.getV2Only());
        // Only the on-to-off case falls through. Off-to-on, on-to-on and off-to-off all pass.
        if (!currentlyOn || newlyOn) {
            // Enabling (or no change) is allowed unconditionally.
            return true;
        }
        // true → false: require the operator sentinel.
        return newV2.getForceDisableV2Only();
    }

    /**
     * Mutating convenience. If the new config attempts
     * {@code v2-only true → false} without an operator sentinel, this
     * coerces the field back to {@code true}, logs a WARN, and lets the rest of
     * the patch apply normally.
     */
    public static void ensureAuthorizedDisable(
        AccessConfiguration currentConfig,
        MutableAccessConfiguration newConfig
    ) {
        // Passes the mutable config as the new side, so the check runs on the incoming values
        // before any coercion.
        if (canDisableV2Only(currentConfig, newConfig)) {
            return;
        }
        MutableConfigV2 newV2 = newConfig.getProject().getV2();
        log.warn("Refusing to disable project.v2.v2-only: current value is true and "
                + "project.v2.force-disable-v2-only is not set in the incoming config. "
                + "Keeping v2-only=true. To intentionally roll back, set "
                + "project.v2.force-disable-v2-only=true in the same patch.");
        // Only v2-only is reset. Every other field in the patch, including the force flag, is left
        // as supplied.
        newV2.setV2Only(true);
    }
}
