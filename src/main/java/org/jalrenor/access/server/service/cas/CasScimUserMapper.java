/*
 * Turns an internal user and a change type into one SCIM bulk operation for CAS. The public entry
 * point picks a builder by change type. An add becomes a POST to /Users, and an update becomes a
 * PUT to /Users/{username} carrying the full record with its id set to the username. A delete
 * becomes a DELETE carrying only the username and the last-modified time. Create and update share
 * one builder that fills the core and extension schemas, the optional email and name, and
 * extension attributes derived from realm, status and custom data; every operation gets a fresh
 * random bulk id.
 */
package org.jalrenor.access.server.service.cas;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.model.CustomDatum;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.security.SecurityChangeType;

/**
 * Maps access-service internal {@link User} entities to CAS SCIM bulk operation payloads.
 */
public class CasScimUserMapper {

    /**
     * Both schema URNs are listed in every create and update payload, while delete payloads carry
     * no schema list at all.
     */
    static final String SCIM_CORE_SCHEMA = "urn:ietf:params:scim:schemas:core:2.0:User";
    static final String SCIM_JFROG_EXTENSION_SCHEMA = "urn:jfrog:params:scim:schemas:extension:custom:1.0:AdditionalUserAttributes";

    private static final String METHOD_POST = "POST";
    private static final String METHOD_PUT = "PUT";
    private static final String METHOD_DELETE = "DELETE";

    private static final String PATH_USERS = "/Users";

    /**
     * Uses the user's own modified timestamp as the last-modified value sent to CAS.
     */
    @Nonnull
    public CasUserPayload toScimOperation(@Nonnull User user, @Nonnull SecurityChangeType changeType) {
        long lastModifiedMs = user.getModified();
        return toScimOperation(user, changeType, lastModifiedMs);
    }

    @Nonnull
    public CasUserPayload toScimOperation(@Nonnull User user, @Nonnull SecurityChangeType changeType, long lastModifiedMs) {
        return switch (changeType) {
            case add -> buildCreateOperation(user, lastModifiedMs);
            case update -> buildUpdateOperation(user, lastModifiedMs);
            case delete -> buildDeleteOperation(user, lastModifiedMs);
        };
    }

    private CasUserPayload buildCreateOperation(User user, long lastModifiedMs) {
        CasUserPayload operation = new CasUserPayload();
        operation.setMethod(METHOD_POST);
        operation.setPath(PATH_USERS);
        operation.setBulkId(UUID.randomUUID().toString());
        operation.setData(buildFullScimData(user, lastModifiedMs));
        return operation;
    }

    private CasUserPayload buildUpdateOperation(User user, long lastModifiedMs) {
        CasUserPayload.Data data = buildFullScimData(user, lastModifiedMs);
        // The id is the username, matching the path segment set below.
        data.setId(user.getUsername());

        CasUserPayload operation = new CasUserPayload();
        operation.setMethod(METHOD_PUT);
        operation.setPath(PATH_USERS + "/" + user.getUsername());
        operation.setBulkId(UUID.randomUUID().toString());
        operation.setData(data);
        return operation;
    }

    /**
     * A delete sends only the username and an extension holding the timestamp; schemas, emails,
     * name and status are left unset.
     */
    private CasUserPayload buildDeleteOperation(User user, long lastModifiedMs) {
        CasUserPayload.JfrogExtension extension = new CasUserPayload.JfrogExtension();
        extension.setLastModifiedDateMillis(lastModifiedMs);

        CasUserPayload.Data deleteData = new CasUserPayload.Data();
        deleteData.setUserName(user.getUsername());
        deleteData.setExtension(extension);

        CasUserPayload operation = new CasUserPayload();
        operation.setMethod(METHOD_DELETE);
        operation.setPath(PATH_USERS + "/" + user.getUsername());
        operation.setBulkId(UUID.randomUUID().toString());
        operation.setData(deleteData);
        return operation;
    }

    private CasUserPayload.Data buildFullScimData(User user, long lastModifiedMs) {
        CasUserPayload.Data data = new CasUserPayload.Data();
        data.setSchemas(List.of(SCIM_CORE_SCHEMA, SCIM_JFROG_EXTENSION_SCHEMA));
        data.setUserName(user.getUsername());
        List<CasUserPayload.Email> emails = buildEmails(user.getEmail());
        if (emails != null) {
            data.setEmails(emails);
        }
        // Active is always true here; the enabled, invited or disabled state travels separately in
        // the extension's status field.
        data.setActive(true);
        CasUserPayload.Name name = buildName(user.getFirstName(), user.getLastName());
        if (name != null) {
            data.setName(name);
        }
        data.setExtension(buildExtensionAttributes(user, lastModifiedMs));
        return data;
    }

    @Nullable
    private List<CasUserPayload.Email> buildEmails(@Nullable String email) {
        // Null or blank addresses such as "  " yield null, so the caller leaves emails unset
        // instead of sending an empty list.
        if (email == null || email.isBlank()) {
            return null;
        }
        return List.of(new CasUserPayload.Email(email, true));
    }

    @Nullable
    private CasUserPayload.Name buildName(@Nullable String firstName, @Nullable String lastName) {
        // The name is omitted only when both parts are null; a single missing part becomes an
        // empty string, e.g. first "Ann" and last null give ("Ann", "").
        if (firstName == null && lastName == null) {
            return null;
        }
        return new CasUserPayload.Name(
                firstName != null ? firstName : "",
                lastName != null ? lastName : ""
        );
    }

    private CasUserPayload.JfrogExtension buildExtensionAttributes(User user, long lastModifiedMs) {
        CasUserPayload.JfrogExtension extension = new CasUserPayload.JfrogExtension();
        extension.setEmailVerified(resolveEmailVerified(user));
        extension.setLastModifiedDateMillis(lastModifiedMs);
        extension.setAuthType(mapRealmToAuthType(user.getRealm()));
        extension.setStatus(mapUserStatusToCasStatus(user.getStatus()));
        return extension;
    }

    private boolean resolveEmailVerified(User user) {
        // An absent key, a null value or any text other than "true" in any letter case gives
        // false, so "TRUE" gives true and "yes" gives false.
        CustomDatum emailVerifiedDatum = user.getCustomData().get("email_verified");
        return emailVerifiedDatum != null
                && Boolean.TRUE.toString().equalsIgnoreCase(emailVerifiedDatum.getValue());
    }

    /**
     * A null realm counts as internal. Only "http-sso" is rewritten, to "http_sso"; every other
     * name, listed or not, is returned unchanged.
     */
    static String mapRealmToAuthType(@Nullable Realm realm) {
        if (realm == null) {
            return "internal";
        }
        return switch (realm.getName()) {
            case "internal" -> "internal";
            case "ldap" -> "ldap";
            case "saml" -> "saml";
            case "crowd" -> "crowd";
            case "http-sso" -> "http_sso";
            case "mtls" -> "mtls";
            case "oauth" -> "oauth";
            default -> realm.getName();
        };
    }

    /**
     * Besides the explicit enabled and invited cases, a null status also lands on "disabled",
     * because equals on null returns false.
     */
    static String mapUserStatusToCasStatus(@Nonnull UserStatus userStatus) {
        if (UserStatus.ENABLED.equals(userStatus)) {
            return "enabled";
        }
        if (UserStatus.INVITED.equals(userStatus)) {
            return "invited";
        }
        // Any other status maps to "disabled"
        return "disabled";
    }
}
