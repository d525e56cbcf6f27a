package org.jalrenor.access.server.service.auth.multifactor;

import lombok.Builder;
import lombok.Value;

/**
 * MFA User Enrollment data, which should be serialized as {@link org.jalrenor.access.server.model.CustomDatum}.
 *
 */
@Value
@Builder
public class MFAEnrollData {

    /**
     * A Base32 TOTP secret, produced when the user enrolls.
     */
    String secret;

    /**
     * Stays false until the user verifies a code.
     */
    boolean enrolled;

}
