/*
 * Pairs the values one connector read, keyed by its own typed params, with the config they were
 * read under; unlike ClientResponse, it keeps the given maps without copying them, so the caller's
 * later changes show through.
 */
package com.obnevan.envoy.api.client;

import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.ParamValue;

import java.util.Map;

public final class ConnectorResult<P, R> {

    private final Map<Param<P, R>, ParamValue<R>> values;
    private final Map<ConfigParam, ParamValue> config;

    public ConnectorResult(Map<Param<P, R>, ParamValue<R>> values, Map<ConfigParam, ParamValue> config) {
        this.values = values;
        this.config = config;
    }

    public Map<Param<P, R>, ParamValue<R>> getValues() {
        return values;
    }

    public Map<ConfigParam, ParamValue> getConfig() {
        return config;
    }
}
