package com.obnevan.envoy.api.common.discovery;

import java.io.Serializable;

/** Addresses to discover, as strings. */
public interface AddressRange extends Iterable<String>, Serializable {

    boolean contains(String ip);
}
