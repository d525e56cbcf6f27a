package org.jalrenor.access.server.service.auth.multifactor;

import lombok.Builder;
import lombok.Value;

/**
 * What a user needs to set up an authenticator app: the otpauth barcode URI and the secret key.
 */
@Value
@Builder
public class UserEnrollData {
    String barcode;
    String key;
}
