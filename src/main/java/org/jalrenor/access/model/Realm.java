package org.jalrenor.access.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import jakarta.annotation.Nonnull;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.jalrenor.common.config.diff.GenerateDiffFunction;

/**
 * The realm a user or group comes from. Besides the known realms, any name is a realm (e.g. of an external
 * provider); {@link #valueOf(String)} gives the same instance for the same name, so realms compare with ==.
 */
@GenerateDiffFunction
public final class Realm {
    private static final Map<String, Realm> REALMS = new ConcurrentHashMap<>();

    public static final Realm INTERNAL = valueOf("internal");
    public static final Realm LDAP = valueOf("ldap");
    public static final Realm CROWD = valueOf("crowd");
    public static final Realm JIRA = valueOf("jira");
    public static final Realm HTTPSSO = valueOf("httpsso");
    public static final Realm MTLS = valueOf("mtls");
    public static final Realm SAML = valueOf("saml");
    public static final Realm OAUTH = valueOf("oauth");
    public static final Realm SCIM = valueOf("scim");

    private final String name;

    private Realm(String name) {
        this.name = name;
    }

    @JsonValue
    public String getName() {
        return name;
    }

    @JsonCreator
    public static Realm valueOf(@Nonnull String name) {
        return REALMS.computeIfAbsent(Objects.requireNonNull(name, "realm name is required"), Realm::new);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Realm other && name.equals(other.name));
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
