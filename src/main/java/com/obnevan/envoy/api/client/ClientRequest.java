package com.obnevan.envoy.api.client;

import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.ParamValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** The QUERY task: params to read from the device that the config names. */
public final class ClientRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ArrayList<Param> params;
    private final HashMap<ConfigParam, ParamValue> configParams;

    public ClientRequest(Collection<Param> params, Map<ConfigParam, ParamValue> configParams) {
        this.params = new ArrayList<>(params);
        this.configParams = new HashMap<>(configParams);
    }

    public Collection<Param> getParams() {
        return params;
    }

    public Map<ConfigParam, ParamValue> getConfigParams() {
        return configParams;
    }

    /** A link-local device is reached through the agent connected to this one as its USB proxy. */
    public boolean isLinkLocal() {
        return configParams.containsKey(ConfigParam.LINK_LOCAL_IP_ADDRESS);
    }
}
