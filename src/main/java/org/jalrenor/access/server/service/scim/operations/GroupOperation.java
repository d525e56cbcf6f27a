/*
 * Group patch handlers: match decides whether an operation applies, and apply records its effect
 * on the group spec builder.
 */
package org.jalrenor.access.server.service.scim.operations;

import org.jalrenor.access.server.service.group.ReplaceGroupSpec;
import org.jalrenor.access.server.service.scim.ScimOperation;

public interface GroupOperation {
    boolean match(ScimOperation update);

    void apply(ScimOperation op, ReplaceGroupSpec.Builder builder, String groupName);
}
