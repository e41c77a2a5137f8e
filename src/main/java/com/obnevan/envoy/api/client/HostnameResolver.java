package com.obnevan.envoy.api.client;

import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.ParamValue;

import java.util.Map;

public final class HostnameResolver {

    private HostnameResolver() {}

    /** The device's HOSTNAME when the config has one, else its IP_ADDRESS. */
    public static String getFromConfig(Map<ConfigParam, ParamValue> config) {
        return ConfigParam.HOSTNAME.get(config).getValue(ConfigParam.IP_ADDRESS.get(config).getValue());
    }
}
