package org.jalrenor.access.server.model;

import lombok.Builder;
import lombok.Value;

/**
 * A user's SSH public key as shown in the profile.
 */
@Value
@Builder
public class SshUiModel {
    String publicKeyName;
    String publicKey;
}
