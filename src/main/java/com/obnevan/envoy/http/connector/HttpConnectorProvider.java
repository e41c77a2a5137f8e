/*
 * Supplier a client is built from; each call makes a new HttpConnector.
 */
package com.obnevan.envoy.http.connector;

import com.obnevan.envoy.api.client.Connector;

import java.util.function.Supplier;

public class HttpConnectorProvider implements Supplier<Connector<?, ?>> {

    @Override
    public Connector<?, ?> get() {
        return new HttpConnector();
    }
}
