/*
 * Interface a protocol implements to take part in a client read: the client first asks which
 * request params the connector handles, then passes only those to it, and calls shutdown at the
 * end.
 */
package com.obnevan.envoy.api.client;

import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.ParamValue;

import java.util.Collection;
import java.util.Map;

/** Reads the params of one kind from a device. */
public interface Connector<P, R> {

    Collection<Param<P, R>> getSupported(Collection<Param> params);

    ConnectorResult<P, R> retrieveParameters(Collection<? extends Param<P, R>> params,
                                             Map<ConfigParam, ParamValue> configParams) throws NoResponseException;

    void shutdown();
}
