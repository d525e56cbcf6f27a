// Stand-in for the platform's system configuration library (com.jalrenor.sysconf): a join key and where it came
// from; shouldVerify asks the caller to check it against the key already stored.
package com.jalrenor.sysconf;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class JoinKeyData {
    String key;
    String source;
    boolean shouldVerify;
}
