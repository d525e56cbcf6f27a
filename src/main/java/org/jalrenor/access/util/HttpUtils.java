package org.jalrenor.access.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.ClockUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtils {

    private static final Logger log = LoggerFactory.getLogger(HttpUtils.class);

    private static final Set<String> LOCALHOSTS = ImmutableSet.of("127.0.0.1", "0:0:0:0:0:0:0:1", "::1", "localhost");
    private static volatile Set<String> cachedExternalIps;
    private static volatile long cachedExternalIpsLastRefreshed = 0L;

    public static String getRemoteAddress(HttpServletRequest request) {
        List<String> headerValues = getHeaderValues(request, "X-Forwarded-For");
        if (!headerValues.isEmpty()) {

            Optional<String> lastValue = headerValues.stream().filter(value -> !Objects.isNull(value)) // filtering out null header values
                    .flatMap(value -> Arrays.stream(value.split(","))) // splitting header values containing more then one ip
                    .map(String::trim) // trimming blank values
                    .filter(value -> !StringUtils.isBlank(value) && !isLocalhost(value) && !resolveLocalhostExternalIps()
                            .contains(value)) // removing localhost/127.0.0.1/machine IP addresses
                    .reduce((earlier, later) -> later);

            // If we found value in X-Forwarded-For take the last of them, the one the nearest proxy added:
            // the values before it are as the client sent them
            if (lastValue.isPresent()) {
                return lastValue.get();
            } else {
                log.info("{} {} header found, ignoring", headerValues, "X-Forwarded-For");
            }
        }
        return request.getRemoteAddr();
    }

    public static List<String> getHeaderValues(HttpServletRequest request, String name) {
        Enumeration<String> headerValues = request.getHeaders(name);
        if (headerValues == null) {
            return ImmutableList.of();
        } else {
            return Collections.list(headerValues);
        }
    }

    public static Set<String> resolveLocalhostExternalIps() {
        Set<String> current = cachedExternalIps;
        if (current != null && isExternalIpsCacheValid()) {
            return current;
        }
        Set<String> ips = new HashSet<>();
        try {
            ArrayList<NetworkInterface> interfacesList = Collections.list(NetworkInterface.getNetworkInterfaces());
            ips = interfacesList.stream()
                    .map(NetworkInterface::getInetAddresses)
                    .map(Collections::list)
                    .flatMap(Collection::stream)
                    .map(InetAddress::getHostAddress)
                    .collect(Collectors.toSet());

            cachedExternalIps = ips;
            cachedExternalIpsLastRefreshed = ClockUtils.epochMillis();
        } catch (Exception e) {
            log.debug("Failed to fetch dynamically local host ips", e);
            log.warn("Failed to fetch dynamically local host ips");
        }
        return ips;
    }

    private static boolean isExternalIpsCacheValid() {
        return cachedExternalIpsLastRefreshed + TimeUnit.SECONDS.toMillis(600) >= ClockUtils.epochMillis();
    }

    /**
     * If localhost-equivalent addresses are compared, true is returned, otherwise equality of the two ip addresses -
     * returned.
     */
    public static boolean equalIpAddress(String ip1, String ip2) {
        return isLocalhost(ip1) && isLocalhost(ip2) || ip1.equals(ip2);
    }

    public static boolean isLocalhost(String ip) {
        return LOCALHOSTS.contains(ip);
    }
}
