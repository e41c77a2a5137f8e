/*
 * Read-only view of a ClientDiscoveryRequest together with the listener that receives its results.
 * Each getter forwards to the wrapped request, so the executor sees its ranges, limits, query
 * param and config unchanged. The request params are not exposed; reading them is left to whoever
 * built the listener.
 */
package com.obnevan.envoy.discovery;

import com.obnevan.envoy.api.client.discovery.ClientDiscoveryRequest;
import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.ParamValue;
import com.obnevan.envoy.api.common.discovery.AddressRange;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Map;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/** A discovery request as the executors walk it: found addresses go to the listener. */
public final class InternalDiscoveryRequest {

    private final ClientDiscoveryRequest request;
    private final InternalListener listener;

    public InternalDiscoveryRequest(ClientDiscoveryRequest request, InternalListener listener) {
        this.request = request;
        this.listener = listener;
    }

    public Collection<AddressRange> getRange() {
        return request.getRange();
    }

    public long getCount() {
        return request.getCount();
    }

    public long getTimeout() {
        return request.getTimeout();
    }

    public long getInterval() {
        return request.getInterval();
    }

    public Param<OID, Variable> getQueryParam() {
        return request.getQueryParam();
    }

    public Map<ConfigParam, ParamValue> getConfigParams() {
        return request.getConfigParams();
    }

    public InternalListener getListener() {
        return listener;
    }

    /**
     * Callbacks the executor drives: onFound gets a responding address, onProgress a progress
     * value and onFinish the end of the run; in the client each one forwards to the public
     * listener.
     */
    public interface InternalListener {

        void onFound(InetAddress address);

        void onProgress(double progress);

        void onFinish();
    }
}
