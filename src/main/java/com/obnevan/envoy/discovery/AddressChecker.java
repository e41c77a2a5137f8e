package com.obnevan.envoy.discovery;

import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.ParamValue;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

/** Tells whether a device at the address answers the query param. */
public interface AddressChecker<T> {

    boolean check(InetAddress address, long timeout, Param<T, ?> queryParam,
                  Map<ConfigParam, ParamValue> configParams) throws IOException;
}
