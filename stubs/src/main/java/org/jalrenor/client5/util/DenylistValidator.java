/* Stand-in for the maker's HTTP client library (HttpClient 5): checks target hosts against the deny list. */
package org.jalrenor.client5.util;

import com.google.common.cache.Cache;
import com.google.common.net.InetAddresses;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A host is denied when its name matches a host entry or any address it resolves to lies in a
 * denied range. Decisions are kept in the given cache by host name.
 */
public class DenylistValidator {

    private final List<String> denylist;
    private final Cache<String, Boolean> denyCache;

    public DenylistValidator(List<String> denylist, Cache<String, Boolean> denyCache) {
        this.denylist = List.copyOf(denylist);
        this.denyCache = denyCache;
    }

    /**
     * @throws IOException when the host is denied
     */
    public void validate(String host) throws IOException {
        if (isDenied(host)) {
            throw new IOException("Requests to host " + host + " are denied");
        }
    }

    public boolean isDenied(String host) {
        if (host == null) {
            return false;
        }
        String key = host.toLowerCase(Locale.ROOT);
        Boolean cached = denyCache.getIfPresent(key);
        if (cached != null) {
            return cached;
        }
        boolean denied = computeDenied(key);
        denyCache.put(key, denied);
        return denied;
    }

    private boolean computeDenied(String host) {
        String bareHost = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
        for (String entry : denylist) {
            String e = entry.toLowerCase(Locale.ROOT);
            if (!looksLikeAddress(e) && (e.equals(bareHost) || e.startsWith("*.") && bareHost.endsWith(e.substring(1)))) {
                return true;
            }
        }
        InetAddress[] addresses;
        try {
            addresses = InetAddresses.isInetAddress(bareHost)
                    ? new InetAddress[]{InetAddresses.forString(bareHost)}
                    : InetAddress.getAllByName(bareHost);
        } catch (UnknownHostException e) {
            return false;
        }
        return Arrays.stream(addresses).anyMatch(address -> denylist.stream()
                .filter(DenylistValidator::looksLikeAddress)
                .anyMatch(entry -> inRange(address, entry)));
    }

    private static boolean looksLikeAddress(String entry) {
        String address = entry.contains("/") ? entry.substring(0, entry.indexOf('/')) : entry;
        return InetAddresses.isInetAddress(address);
    }

    private static boolean inRange(InetAddress address, String entry) {
        String[] parts = entry.split("/");
        byte[] network = InetAddresses.forString(parts[0]).getAddress();
        byte[] candidate = address.getAddress();
        if (network.length != candidate.length) {
            return false;
        }
        int bits = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : network.length * Byte.SIZE;
        int shift = network.length * Byte.SIZE - bits;
        return new BigInteger(1, network).shiftRight(shift).equals(new BigInteger(1, candidate).shiftRight(shift));
    }
}
