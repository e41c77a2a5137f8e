/*
 * A serializable holder for one device's read result: it keeps its own HashMap copies of the value
 * and config maps and exposes them through getters and a readable toString.
 */
package com.obnevan.envoy.api.client;

import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.ParamValue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** The values read from a device, with the config of the request that read them. */
public final class ClientResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private final HashMap<Param, ParamValue> value;
    private final HashMap<ConfigParam, ParamValue> config;

    public ClientResponse(Map<Param, ParamValue> value, Map<ConfigParam, ParamValue> config) {
        // The copies cut the response off from later changes to the caller's maps, but the getters
        // return these copies themselves, so callers can still change what the response holds.
        this.value = new HashMap<>(value);
        this.config = new HashMap<>(config);
    }

    public Map<Param, ParamValue> getValue() {
        return value;
    }

    public Map<ConfigParam, ParamValue> getConfig() {
        return config;
    }

    @Override
    public String toString() {
        return "values " + value + ", config " + config;
    }
}
