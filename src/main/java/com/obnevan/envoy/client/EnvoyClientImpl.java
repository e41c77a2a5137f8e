/*
 * Client that spreads a read over its connectors and drives discovery. The connectors are built
 * once, in provider order. retrieveParams asks each connector which params it handles and merges
 * all answers into one response. performDiscovery wraps the request with a listener that reads the
 * request params from each found address through the same retrieveParams and forwards results,
 * progress and finish to the caller's listener.
 */
package com.obnevan.envoy.client;

import com.obnevan.envoy.api.client.ClientRequest;
import com.obnevan.envoy.api.client.ClientResponse;
import com.obnevan.envoy.api.client.Connector;
import com.obnevan.envoy.api.client.EnvoyClient;
import com.obnevan.envoy.api.client.NoResponseException;
import com.obnevan.envoy.api.client.discovery.ClientDiscoveryListener;
import com.obnevan.envoy.api.client.discovery.ClientDiscoveryRequest;
import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.ParamValue;
import com.obnevan.envoy.discovery.DiscoveryExecutor;
import com.obnevan.envoy.discovery.InternalDiscoveryRequest;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class EnvoyClientImpl implements EnvoyClient {

    private static final Logger LOGGER = Logger.getLogger(EnvoyClientImpl.class.getName());

    private final DiscoveryExecutor discoveryExecutor;
    /**
     * The raw Connector type lets one list hold connectors with different P and R; the unchecked
     * calls below pass each connector only what its own getSupported returned.
     */
    private final List<Connector> connectors;

    @SafeVarargs
    public EnvoyClientImpl(DiscoveryExecutor discoveryExecutor, Supplier<Connector<?, ?>>... providers) {
        this.discoveryExecutor = discoveryExecutor;
        this.connectors = Arrays.stream(providers).map(Supplier::get).collect(Collectors.toList());
    }

    @Override
    @SuppressWarnings("unchecked")
    public ClientResponse retrieveParams(ClientRequest request) throws NoResponseException {
        Map<Param, ParamValue> values = new HashMap<>();
        // Connectors run one after another on the calling thread, and putAll lets a later
        // connector overwrite an earlier value for the same param. A NoResponseException from any
        // connector ends the whole read, and the values already gathered are dropped.
        for (Connector connector : connectors) {
            Collection<Param> supported = connector.getSupported(request.getParams());
            // A connector with nothing to read is skipped, so it never contacts the device.
            if (!supported.isEmpty()) {
                values.putAll(connector.retrieveParameters(supported, request.getConfigParams()).getValues());
            }
        }
        // The response echoes the request config and ignores any config a connector returned.
        return new ClientResponse(values, request.getConfigParams());
    }

    @Override
    public void performDiscovery(Executor executor, ClientDiscoveryRequest request, ClientDiscoveryListener listener) {
        InternalDiscoveryRequest internalRequest = new InternalDiscoveryRequest(request, new InternalDiscoveryRequest.InternalListener() {
            @Override
            public void onFound(InetAddress address) {
                // Each found device gets its own copy of the config with IP_ADDRESS set to the
                // found address, so the shared request config stays unchanged and any IP_ADDRESS
                // already in it is replaced.
                Map<ConfigParam, ParamValue> config = new HashMap<>(request.getConfigParams());
                config.put(ConfigParam.IP_ADDRESS, ConfigParam.IP_ADDRESS.getValidValue(address.getHostAddress()));
                ClientResponse response;
                try {
                    response = retrieveParams(new ClientRequest(request.getRequestParams(), config));
                } catch (NoResponseException e) {
                    // A device that does not answer still yields a result, with an empty value map
                    // and its config, so the listener still hears about this address.
                    LOGGER.log(Level.WARNING, "Found device did not answer its params: " + address, e);
                    response = new ClientResponse(Collections.emptyMap(), config);
                }
                listener.onResult(response);
            }

            @Override
            public void onProgress(double progress) {
                listener.onProgress(progress);
            }

            @Override
            public void onFinish() {
                listener.onFinish();
            }
        });
        try {
            // On interruption the thread's interrupt flag is set again so callers further up still
            // see it, and this method returns normally.
            discoveryExecutor.perform(executor, internalRequest);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void shutdown() {
        // Each connector is shut down in list order.
        connectors.forEach(Connector::shutdown);
    }
}
