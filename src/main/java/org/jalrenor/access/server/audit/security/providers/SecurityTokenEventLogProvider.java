/*
 * Audits token changes under the token's subject as TOKEN events. Additions and removals are
 * logged, while an update builds the change model but writes no entry. Custom data diffs of tokens
 * record nothing.
 */
package org.jalrenor.access.server.audit.security.providers;

import java.util.List;

import org.jalrenor.access.server.audit.security.AuditLogEntry;
import org.jalrenor.access.server.audit.security.AuditLogger;
import org.jalrenor.access.server.audit.security.ChangesModel;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.TokenImpl;
import org.jalrenor.access.server.service.security.SecurityChange;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.jalrenor.common.config.diff.DataDiff;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SecurityTokenEventLogProvider extends SecurityEventBaseLogProvider<Token> implements SecurityEventLogProvider {
    @Autowired
    public SecurityTokenEventLogProvider(AuditLogger auditLogger) {
        // Registers Token as the accepted entity type and scans TokenImpl for @Auditable fields.
        super(Token.class, TokenImpl.class, auditLogger);
    }

    @Override
    public SecurityEntityType getType() {
        return SecurityEntityType.tokens;
    }

    @Override
    public void logEvent(SecurityChange event) {
        final SecurityChangeType changeType = event.getChangeType();

        // Validation runs before the switch, so an update with a wrong entity type still throws.
        Token token = validateEventTypeAndGetData(event);
        List<DataDiff<?>> diffs = event.getDiffs();
        ChangesModel changes = new ChangesModel();
        addViewableDiffs(diffs, changes, changeType);

        // The update branch is empty, so only add and delete reach the logger; the model built
        // above is discarded on update.
        switch (changeType) {
            case add:
                // The token's subject names the entry.
                auditLogger.log(token.getSubject(), changes, AuditLogEntry.AuditSecurityEvent.TOKEN, AuditLogEntry.AuditSecurityEventType.ADD);
                break;
            case update:
                break;
            case delete:
                auditLogger.log(token.getSubject(), changes, AuditLogEntry.AuditSecurityEvent.TOKEN, AuditLogEntry.AuditSecurityEventType.REMOVE);
                break;
        }
    }

    // Custom data of tokens is not audited
    @Override
    public void handleCustomData(ChangesModel changes, DataDiff<?> diff, SecurityChangeType changeType, boolean hasAddMarker, boolean hasDeleteMarker, String auditableName, boolean excludeData) {
    }
}
