/*
 * Builds Spring LDAP context sources from a configured LDAP URL, and maps application groups onto
 * LDAP groups keyed by distinguished name or by name. Both public context factories lead into
 * getSecurityContext. It splits the URL into scheme plus host and a base part, applies the
 * caller's transforms, adds JNDI timeout, referral and pool settings, chooses manager or anonymous
 * binding, then initializes the source. The group helpers read a groupDn entry from each group's
 * realm attributes, drop groups that have none, and collect the rest into a map with lowercase
 * keys. getStringAttributes reads multi-valued string attributes from a directory entry.
 */
package org.jalrenor.access.server.security.authentication.ldap;

import jakarta.annotation.Nullable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.naming.directory.Attributes;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.config.immutable.ConfigLdap;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.authentication.LdapGroup;
import org.jalrenor.access.server.model.authentication.LdapSearchPattern;
import org.jalrenor.access.server.model.authentication.LdapSetting;
import org.jalrenor.client.util.PathUtils;
import org.springframework.ldap.NoSuchAttributeException;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;

@Slf4j
public final class LdapUtils {

    private LdapUtils() {
    }

    public static LdapContextSource createSecurityContext(LdapSetting ldapSetting, ConfigLdap configLdap) {
        return getSecurityContext(ldapSetting, configLdap, UnaryOperator.identity(), LdapUtils::adjustBaseDn);
    }

    public static LdapContextSource createBaselessSecurityContext(LdapSetting ldapSetting, ConfigLdap configLdap) {
        return getSecurityContext(ldapSetting, configLdap, LdapUtils::removeBase, UnaryOperator.identity());
    }

    private static DefaultSpringSecurityContextSource getSecurityContext(LdapSetting ldapSetting, ConfigLdap configLdap, UnaryOperator<String> urlTransform, UnaryOperator<String> baseTransform) {
        DefaultSpringSecurityContextSource contextSource = contextSource(ldapSetting.getLdapUrl(), urlTransform, baseTransform);
        Map<String, Object> env = new HashMap<>();

        // Timeouts
        env.put("com.sun.jndi.ldap.connect.timeout", Long.toString(configLdap.getConnectTimeoutMillis()));
        env.put("com.sun.jndi.ldap.read.timeout", Long.toString(configLdap.getReadTimeoutMillis()));
        env.put("java.naming.referral", configLdap.getReferralStrategy());

        // The pool timeout is only set when it is positive
        long poolTimeoutMillis = configLdap.getPoolTimeoutMillis();
        if (poolTimeoutMillis > 0) {
            env.put("com.sun.jndi.ldap.connect.pool.timeout", Long.toString(poolTimeoutMillis));
        }
        // All properties are set before afterPropertiesSet below, which completes the source's
        // setup from them.
        contextSource.setBaseEnvironmentProperties(env);
        LdapSearchPattern searchPattern = ldapSetting.getSearch();
        // With no search pattern, neither manager credentials nor anonymous read-only mode is set.
        // With one, a manager DN selects an authenticated bind, and a missing DN selects anonymous
        // read-only access.
        if (searchPattern != null) {
            if (PathUtils.hasText(searchPattern.getManagerDn())) {
                contextSource.setUserDn(ldapSetting.getSearch().getManagerDn());
                // A missing manager password is sent as an empty string.
                contextSource.setPassword(Optional.ofNullable(ldapSetting.getSearch().getManagerPassword()).orElse(""));
            } else {
                // User DN & Password not specified use anonymous
                contextSource.setAnonymousReadOnly(true);
            }
        }
        try {
            // Checked failures from initialization are rethrown unchecked as
            // IllegalArgumentException.
            contextSource.afterPropertiesSet();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return contextSource;
    }

    private static DefaultSpringSecurityContextSource contextSource(String url,
                                                                    UnaryOperator<String> urlTransform,
                                                                    UnaryOperator<String> baseTransformBase) {
        // The transform runs before splitting, so the baseless variant's shortened URL yields an
        // empty base.
        url = urlTransform.apply(url);
        String scheme = getLdapScheme(url);

        String baseUrl = getLdapBaseUrl(scheme, url);
        DefaultSpringSecurityContextSource contextSource = new DefaultSpringSecurityContextSource(scheme + baseUrl);
        // The base is whatever follows scheme and host:port, including its leading slash, e.g.
        // "/dc=example,dc=com". The base transform then turns it into the value passed to setBase.
        String base = url.substring((scheme + baseUrl).length());
        contextSource.setBase(baseTransformBase.apply(base));
        return contextSource;
    }

    /**
     * Returns the host and optional port between the scheme and the next slash, or the whole
     * remainder when there is no slash.
     */
    private static String getLdapBaseUrl(String scheme, String url) {
        url = url.substring(scheme.length());
        int i = url.indexOf('/');
        if (i != -1) {
            return url.substring(0, i);
        }
        return url;
    }

    private static String getLdapScheme(String url) {
        String scheme = url.substring(0, url.indexOf("//") + 2);
        scheme = scheme.substring(0, url.indexOf('/')) + '/' + '/';
        return scheme;
    }

    /**
     * Receives the base part split off by contextSource, not a full URL. Spaces are escaped to %20
     * only so URI accepts them, and getPath decodes them back. So "/ou=My Users,dc=x" returns
     * "ou=My Users,dc=x" without its leading slash, and an empty base stays empty.
     */
    private static String adjustBaseDn(String url) {
        url = url.replace(" ", "%20");
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Could not parse LDAP URL.", e);
        }
        String base = uri.getPath();
        if (base.indexOf('/') == 0) {
            return base.substring(1);
        }
        return base;
    }

    private static String removeBase(String ldapUrl) {
        URI uri;
        try {
            uri = new URI(ldapUrl.replace(" ", "%20"));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Could not parse LDAP URL.", e);
        }
        if (uri.getPort() == -1) {
            return String.format("%s://%s", uri.getScheme(), uri.getHost());
        } else {
            return String.format("%s://%s:%d", uri.getScheme(), uri.getHost(), uri.getPort());
        }
    }

    /**
     * Returns everything from after the first "groupDn=" to the end of the string. For example,
     * "x=1;groupDn=cn=admins,dc=example" gives "cn=admins,dc=example". Blank input logs a warning,
     * and an absent marker returns an empty string without logging.
     */
    public static String extractGroupDnFromRealmAttributes(String realmAttributes) {
        if(StringUtils.isBlank(realmAttributes)){
            log.warn("Realm attributes are empty");
            return "";
        }
        int startIndexDn = realmAttributes.indexOf("groupDn=");
        if (startIndexDn == -1) {
            return "";
        }
        String groupDn = realmAttributes.substring(startIndexDn);
        // The substring starts with "groupDn=", so this finds the marker's own '=' rather than one
        // inside the DN value.
        startIndexDn = groupDn.indexOf('=');
        if (startIndexDn == -1) {
            return "";
        }
        return groupDn.substring(startIndexDn + 1);
    }

    /**
     * Keys are lowercased DNs, so DNs that differ only in case collide and go through the
     * duplicate rule.
     */
    public static Map<String, LdapGroup> mapGroupDnToLdapGroup(Collection<Group> groups) {
        return mapGroupToLdapGroup(groups, ldapGroup -> ldapGroup.getGroupDn().toLowerCase());
    }

    /**
     * Groups without a groupDn are dropped. On a duplicate key, the group whose name sorts first
     * by String.compareTo wins, e.g. "alpha" over "beta". When the names are equal, the later
     * group is kept.
     */
    private static Map<String, LdapGroup> mapGroupToLdapGroup(Collection<Group> groups, Function<LdapGroup, String> keySupplier) {
        return groups.stream()
                .map(LdapUtils::toLdapGroup)
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(keySupplier,
                        Function.identity(),
                        (g1, g2) -> {
                            LdapGroup result = g1.getGroupName().compareTo(g2.getGroupName()) < 0 ? g1 : g2;
                            log.warn("Duplicate key found `{}`, using `{}`", keySupplier.apply(g1), result.getGroupName());
                            return result;
                        }));
    }

    @Nullable
    private static LdapGroup toLdapGroup(Group group) {
        String groupDn = extractGroupDnFromRealmAttributes(group.getRealmAttributes());
        if (StringUtils.isBlank(groupDn)) {
            return null;
        }
        return LdapGroup.builder()
                .groupDn(groupDn)
                .groupName(group.getName())
                .description(group.getDescription())
                .build();
    }

    /**
     * Uses the same lowercasing and duplicate rule as the DN map, here keyed by group name.
     */
    public static Map<String, LdapGroup> mapGroupNameToLdapGroup(Collection<Group> groups) {
        return mapGroupToLdapGroup(groups, ldapGroup -> ldapGroup.getGroupName().toLowerCase());
    }

    /**
     * A missing attribute raises NoSuchAttributeException from Spring's collector, which is
     * returned here as an empty array.
     */
    public static String[] getStringAttributes(Attributes attrs, String key) {
        try {
            final List<String> objects = collectAttributeValuesAsList(attrs, key, String.class);
            return objects.toArray(new String[0]);
        } catch (NoSuchAttributeException e) {
            //key doesn't exist in ldap
            return new String[0];
        }
    }

    /**
     * Delegates to Spring LDAP's own LdapUtils, which is fully qualified because it shares this
     * class's simple name.
     */
    private static <T> List<T> collectAttributeValuesAsList(Attributes attrs, String attributeId, Class<T> requiredType) {
        List<T> list = new LinkedList<>();
        org.springframework.ldap.support.LdapUtils.collectAttributeValues(attrs, attributeId, list, requiredType);
        return list;
    }

}
