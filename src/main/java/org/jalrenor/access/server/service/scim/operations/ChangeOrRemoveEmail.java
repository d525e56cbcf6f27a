package org.jalrenor.access.server.service.scim.operations;

import com.google.common.collect.Sets;

import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.scim.ScimConstants;
import org.jalrenor.access.server.service.scim.ScimOperation;
import org.jalrenor.access.server.service.scim.ScimUpdateUserRequest;
import org.jalrenor.access.server.service.scim.SingleValueOp;
import org.jalrenor.access.server.service.scim.models.ScimUserEmail;
import org.springframework.stereotype.Service;

/**
 * Matches SCIM patch operations on the user's email path and applies them to the update request.
 */
@Slf4j
@Service
public class ChangeOrRemoveEmail implements UserOperation {

    @Override
    public boolean match(ScimOperation operation) {
        return isValidEmailReplaceOp(operation);
    }

    @Override
    public void apply(ScimOperation op, ScimUpdateUserRequest.ScimUpdateUserRequestBuilder updateUserRequestBuilder, User user) {
        // A non-null value whose text does not start with "[" is taken as one email string. An
        // array value or a null value is read as a set of email entries; null becomes an empty
        // set.
        if (op.getValue() != null && !op.getValue().toString().startsWith("[")) {
            patchEmailRegexFormat(updateUserRequestBuilder, user, op);
        } else {
            Set<ScimUserEmail> emailSet = op.getValue() != null ? op.getValueEmailSet() : Sets.newHashSet();
            patchEmailRegularFormat(emailSet, user, updateUserRequestBuilder, op.getOp());
        }
    }

    private void patchEmailRegexFormat(ScimUpdateUserRequest.ScimUpdateUserRequestBuilder scimUpdateUserRequestBuilder, User user, ScimOperation op) {
        SingleValueOp singleValueOpEmail = SingleValueOp.builder().path(op.getPath()).op(op.getOp()).value(op.getValue().toString()).build();
        String email = singleValueOpEmail.getValue();
        updateEmailAddress(user, scimUpdateUserRequestBuilder, email, singleValueOpEmail.getOp());
    }

    /**
     * Accepts only paths matching the email path pattern, and only "add", "replace" or "remove" in
     * any letter case.
     */
    private boolean isValidEmailReplaceOp(ScimOperation op) {
        return op.getPath() != null && ScimConstants.SCIM_EMAIL_PATH_PATTERN.matcher(op.getPath()).matches() &&
                ("replace".equalsIgnoreCase(op.getOp()) ||
                        "add".equalsIgnoreCase(op.getOp()) ||
                        "remove".equalsIgnoreCase(op.getOp()));
    }

    /**
     * Sets the email address to the user as part of the patch operation
     * Supports add, remove, replace operations
     *
     * @param emails                    emails of SCIM user
     * @param user                      JFrog user to set email to
     * @param updateUserRequestBuilder  request builder for user update
     * @param op                        the patch operation
     */
    public static void patchEmailRegularFormat(Set<ScimUserEmail> emails, User user, ScimUpdateUserRequest.ScimUpdateUserRequestBuilder updateUserRequestBuilder, String op) {
        Optional<ScimUserEmail> email = getEmail(emails);
            // Remove is checked before the empty-set check, so a remove with no value still clears
            // the email.
            if ("remove".equalsIgnoreCase(op)) {
                updateEmailAddress(user, updateUserRequestBuilder, null, op);
                return;
            }
            // For add or replace, an empty set or a set with no non-empty value is logged and
            // changes nothing.
            if (email.isEmpty()) {
                log.error("No email address present for user {}", user.getUsername());
                return;
            }
            updateEmailAddress(user, updateUserRequestBuilder, email.get().getValue(), op);
    }

    /**
     * Sets the email address on the given user and logs the event based on the operation type.
     *
     * @param user The user for which the email address is being updated.
     * @param updateUserRequestBuilder The builder used to create and update user requests.
     * @param email The new email address to set, or null if the email is to be removed.
     * @param op The operation being performed, which can be "replace", "add", or "remove" regardless of case.
     */
    private static void updateEmailAddress(User user, ScimUpdateUserRequest.ScimUpdateUserRequestBuilder updateUserRequestBuilder, String email, String op) {
        if ("remove".equalsIgnoreCase(op)) {
            log.debug("email address present for user {}: {}, executing remove operation",
                    user.getUsername(),
                    user.getEmail());
        } else {
            log.debug("email address present for user {}: {}, patching {} operation with value {}",
                    user.getUsername(),
                    user.getEmail(),
                    op,
                    email);
        }
        // Removal is written to the builder as an empty string, not null.
        if ("remove".equalsIgnoreCase(op)) {
            updateUserRequestBuilder.email("");
            return;
        }
        // The comparison ignores case, so a value that differs only in letter case leaves the
        // email unchanged.
        if (!email.equalsIgnoreCase(user.getEmail())) {
            updateUserRequestBuilder.email(email);
        }
    }


    /**
     * Returns the primary email address from a set of ScimUserEmail objects.
     *
     * @param scimUserEmails The set of ScimUserEmail objects to search for the primary email address.
     * @return An Optional containing the primary email address, if found; otherwise the first non-empty email
     * address, or an empty Optional if there is none.
     */
    private static Optional<ScimUserEmail> getEmail(Set<ScimUserEmail> scimUserEmails) {
        // A primary entry with a non-empty value wins. Otherwise the first non-empty value is
        // used. With no primary entry in an unordered set, which value counts as "first" is not
        // fixed.
        if (scimUserEmails.isEmpty()) {
            return Optional.empty();
        }
        Optional<ScimUserEmail> optionalPrimaryEmail = scimUserEmails.stream()
                .filter(email -> Optional.ofNullable(email.getPrimary()).orElse(false))
                .filter(email -> StringUtils.isNotEmpty(email.getValue()))
                .findFirst();

        if (optionalPrimaryEmail.isPresent()) {
            return optionalPrimaryEmail;
        }

        return scimUserEmails.stream()
                .filter(email -> StringUtils.isNotEmpty(email.getValue()))
                .findFirst();
    }

}
