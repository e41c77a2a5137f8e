/*
 * Client entry point: discovery reports through a listener and runs with a caller-given executor,
 * while retrieveParams reads one device and either returns its values or throws.
 */
package com.obnevan.envoy.api.client;

import com.obnevan.envoy.api.client.discovery.ClientDiscoveryListener;
import com.obnevan.envoy.api.client.discovery.ClientDiscoveryRequest;

import java.util.concurrent.Executor;

public interface EnvoyClient {

    void performDiscovery(Executor executor, ClientDiscoveryRequest request, ClientDiscoveryListener listener);

    ClientResponse retrieveParams(ClientRequest request) throws NoResponseException;

    void shutdown();
}
