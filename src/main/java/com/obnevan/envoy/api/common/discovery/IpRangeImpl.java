/*
 * An inclusive IPv4 range stored as its two end strings; iteration and contains both turn
 * addresses into unsigned 32-bit numbers and work on those numbers.
 */
package com.obnevan.envoy.api.common.discovery;

import com.google.common.net.InetAddresses;

import java.net.Inet4Address;
import java.util.Iterator;
import java.util.stream.LongStream;

/** The IPv4 addresses from one address to another, both included. */
public final class IpRangeImpl implements AddressRange {

    private static final long serialVersionUID = 1L;

    private final String from;
    private final String to;

    public IpRangeImpl(String from, String to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public Iterator<String> iterator() {
        return LongStream.rangeClosed(toLong(from), toLong(to))
                .mapToObj(a -> InetAddresses.fromInteger((int) a).getHostAddress())
                .iterator();
    }

    @Override
    public boolean contains(String ip) {
        // Hostnames and IPv6 literals return false here instead of reaching the conversion below.
        if (!InetAddresses.isInetAddress(ip) || !(InetAddresses.forString(ip) instanceof Inet4Address)) {
            return false;
        }
        long address = toLong(ip);
        return address >= toLong(from) && address <= toLong(to);
    }

    private static long toLong(String ip) {
        return InetAddresses.coerceToInteger(InetAddresses.forString(ip)) & 0xFFFFFFFFL;
    }

    @Override
    public String toString() {
        return from + "-" + to;
    }
}
