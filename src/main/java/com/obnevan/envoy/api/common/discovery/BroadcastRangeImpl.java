/*
 * A range of exactly one address: iterating yields that single string, and contains compares
 * strings exactly, so the same address written another way does not match.
 */
package com.obnevan.envoy.api.common.discovery;

import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

/** One broadcast address: discovery sends a single SNMP broadcast to it. */
public final class BroadcastRangeImpl implements AddressRange {

    private static final long serialVersionUID = 1L;

    private final String address;

    public BroadcastRangeImpl(String address) {
        this.address = address;
    }

    @Override
    public Iterator<String> iterator() {
        return Collections.singleton(address).iterator();
    }

    @Override
    public boolean contains(String ip) {
        return Objects.equals(address, ip);
    }

    @Override
    public String toString() {
        return address;
    }
}
