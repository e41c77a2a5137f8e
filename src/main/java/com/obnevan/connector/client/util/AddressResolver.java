/*
 * Lists the IPv4 addresses of this host's interfaces that are up and not loopback. getAddresses
 * returns the broadcast address for each of these entries, while getLocalAddresses returns a map
 * holding the host's own addresses and its host name. Both build on getInterfaceAddresses and keep
 * discovery order without duplicates.
 */
package com.obnevan.connector.client.util;

import com.obnevan.connector.api.v1.Constants;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class AddressResolver {

    private static final Logger LOGGER = Logger.getLogger(AddressResolver.class.getName());

    private AddressResolver() { }

    public static Set<String> getAddresses() {
        Set<String> addresses = new LinkedHashSet<>();
        for (InterfaceAddress address : getInterfaceAddresses()) {
            InetAddress broadcast = address.getBroadcast();
            // Point-to-point interfaces have no broadcast address and return null, so their
            // entries are skipped.
            if (broadcast != null) {
                addresses.add(broadcast.getHostAddress());
            }
        }
        return addresses;
    }

    public static Map<String, String> getLocalAddresses() {
        Set<String> addresses = new LinkedHashSet<>();
        for (InterfaceAddress address : getInterfaceAddresses()) {
            addresses.add(address.getAddress().getHostAddress());
        }
        Map<String, String> result = new HashMap<>();
        // All addresses go into one comma-joined string under Constants.AGENT_IP; for two
        // addresses a and b the value is "a,b".
        result.put(Constants.AGENT_IP, String.join(",", addresses));
        result.put(Constants.AGENT_HOSTNAME, getHostName());
        return result;
    }

    private static List<InterfaceAddress> getInterfaceAddresses() {
        List<InterfaceAddress> result = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when no interfaces are found, which gives an
            // empty list.
            if (interfaces == null) {
                return result;
            }
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                // Skips interfaces that are down and loopback interfaces; the inner loop then
                // keeps only IPv4 addresses.
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                    if (address.getAddress() instanceof Inet4Address) {
                        result.add(address);
                    }
                }
            }
        } catch (SocketException e) {
            // A failure while listing stops the scan but keeps whatever was gathered before it, so
            // callers get a partial list instead of an exception.
            LOGGER.log(Level.WARNING, "Exception listing network interfaces", e);
        }
        return result;
    }

    private static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            LOGGER.log(Level.WARNING, "Unable to resolve local host name", e);
            // Falls back to the name localhost when the local host cannot be resolved.
            return "localhost";
        }
    }

}
