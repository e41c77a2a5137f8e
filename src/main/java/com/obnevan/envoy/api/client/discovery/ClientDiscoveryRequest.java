/*
 * Serializable description of one discovery run, which the client wraps for the discovery
 * executor. The constructor copies the ranges into an immutable list and copies the request params
 * and the config, so the caller can reuse its own collections; the query param is kept as given.
 * The getters return the held collections, and of these only the ranges cannot be modified.
 */
package com.obnevan.envoy.api.client.discovery;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.ParamValue;
import com.obnevan.envoy.api.common.discovery.AddressRange;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * The DISCOVER task: each address of the ranges ({@code count} in all) that answers the query param within
 * {@code timeout} ms is found, one address every {@code interval} ms; the request params are read from each found.
 */
public final class ClientDiscoveryRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ImmutableList<AddressRange> range;
    /**
     * Count, timeout and interval are stored with no range check, so a zero or negative value goes
     * unchanged to the discovery executor.
     */
    private final long count;
    private final long timeout;
    private final long interval;
    /**
     * The query param has the SNMP types OID and Variable because the address checkers send it as
     * an SNMP GET; the request params may be of any protocol a connector handles.
     */
    private final Param<OID, Variable> queryParam;
    private final ArrayList<Param> requestParams;
    private final HashMap<ConfigParam, ParamValue> configParams;

    public ClientDiscoveryRequest(Collection<? extends AddressRange> range, long count, long timeout, long interval,
                                  Param<OID, Variable> queryParam, Collection<Param> requestParams,
                                  Map<ConfigParam, ParamValue> configParams) {
        this.range = ImmutableList.copyOf(range);
        this.count = count;
        this.timeout = timeout;
        this.interval = interval;
        this.queryParam = queryParam;
        this.requestParams = new ArrayList<>(requestParams);
        this.configParams = new HashMap<>(configParams);
    }

    public ImmutableCollection<AddressRange> getRange() {
        return range;
    }

    public long getCount() {
        return count;
    }

    public long getTimeout() {
        return timeout;
    }

    public long getInterval() {
        return interval;
    }

    public Param<OID, Variable> getQueryParam() {
        return queryParam;
    }

    public Collection<Param> getRequestParams() {
        return requestParams;
    }

    public Map<ConfigParam, ParamValue> getConfigParams() {
        return configParams;
    }
}
