package org.jalrenor.access.server.service.auth.ldap;

import java.util.Set;

import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.authentication.BadCredentialsException;

/**
 * Refuses directory entries that carry serialized or referenced Java objects (RFC 2713
 * attributes), which a hostile directory could use to make the server load code.
 */
final class LdapPoisoningProtection {

    private static final Set<String> JAVA_OBJECT_ATTRIBUTES = Set.of(
            "javaSerializedData", "javaCodebase", "javaFactory", "javaReferenceAddress", "javaRemoteLocation");

    private LdapPoisoningProtection() {
    }

    static void assertNoJavaObject(DirContextOperations entry) {
        if (entry != null && JAVA_OBJECT_ATTRIBUTES.stream().anyMatch(name -> entry.getAttributes().get(name) != null)) {
            throw new BadCredentialsException("LDAP entry `%s` carries Java object data".formatted(entry.getNameInNamespace()));
        }
    }
}
