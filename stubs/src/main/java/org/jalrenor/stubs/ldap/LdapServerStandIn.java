/*
 * Runs an in-memory UnboundID directory on a free loopback port, seeded with the base entry and
 * the people and groups units; users and groups are added as LDIF lines, with group members given
 * as people DNs.
 */
package org.jalrenor.stubs.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldif.LDIFException;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * Stands in for an LDAP directory (an in-memory UnboundID server on a loopback port) under dc=example,dc=com:
 * people in ou=people (uid, mail, password), static groups in ou=groups (groupOfUniqueNames), and a manager
 * that may search.
 */
public class LdapServerStandIn implements AutoCloseable {

    public static final String BASE = "dc=example,dc=com";
    public static final String MANAGER_DN = "cn=manager," + BASE;
    public static final String MANAGER_PASSWORD = "manager-secret";

    private final InMemoryDirectoryServer server;

    public LdapServerStandIn() throws LDAPException, LDIFException {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.addAdditionalBindCredentials(MANAGER_DN, MANAGER_PASSWORD);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        server = new InMemoryDirectoryServer(config);
        server.add("dn: " + BASE, "objectClass: domain", "dc: example");
        server.add("dn: ou=people," + BASE, "objectClass: organizationalUnit", "ou: people");
        server.add("dn: ou=groups," + BASE, "objectClass: organizationalUnit", "ou: groups");
        server.startListening();
    }

    public String getUrl() {
        return "ldap://127.0.0.1:" + server.getListenPort() + "/" + BASE;
    }

    public void addUser(String uid, String password, String mail) throws LDAPException, LDIFException {
        server.add("dn: uid=" + uid + ",ou=people," + BASE, "objectClass: inetOrgPerson", "uid: " + uid,
                "cn: " + uid, "sn: " + uid, "mail: " + mail, "userPassword: " + password);
    }

    public void addGroup(String cn, String description, String... memberUids) throws LDAPException, LDIFException {
        String[] members = Arrays.stream(memberUids).map(uid -> "uniqueMember: uid=" + uid + ",ou=people," + BASE).toArray(String[]::new);
        String[] head = {"dn: cn=" + cn + ",ou=groups," + BASE, "objectClass: groupOfUniqueNames", "cn: " + cn, "description: " + description};
        String[] ldif = Arrays.copyOf(head, head.length + members.length);
        System.arraycopy(members, 0, ldif, head.length, members.length);
        server.add(ldif);
    }

    @Override
    public void close() {
        server.shutDown(true);
    }
}
