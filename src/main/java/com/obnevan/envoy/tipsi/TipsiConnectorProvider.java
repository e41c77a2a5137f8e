package com.obnevan.envoy.tipsi;

import com.obnevan.envoy.api.client.Connector;
import com.obnevan.envoy.api.client.ConnectorResult;
import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.ParamValue;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The Tipsi connector. No file of the project names Tipsi's protocol or its parameters, so this connector
 * supports no parameter: every param goes to the other connectors.
 */
public class TipsiConnectorProvider implements Supplier<Connector<?, ?>> {

    @Override
    public Connector<?, ?> get() {
        return new Connector<Object, Object>() {
            @Override
            public Collection<Param<Object, Object>> getSupported(Collection<Param> params) {
                return Collections.emptySet();
            }

            @Override
            public ConnectorResult<Object, Object> retrieveParameters(Collection<? extends Param<Object, Object>> params,
                                                                      Map<ConfigParam, ParamValue> configParams) {
                return new ConnectorResult<>(Collections.emptyMap(), configParams);
            }

            @Override
            public void shutdown() {
            }
        };
    }
}
