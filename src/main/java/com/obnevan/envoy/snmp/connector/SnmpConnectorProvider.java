/*
 * Supplier that builds each SnmpConnector on the process-wide SNMP provider, so all the connectors
 * it makes share one session.
 */
package com.obnevan.envoy.snmp.connector;

import com.obnevan.envoy.api.client.Connector;
import com.obnevan.envoy.snmp.provider.SnmpProviderImpl;

import java.util.function.Supplier;

public class SnmpConnectorProvider implements Supplier<Connector<?, ?>> {

    @Override
    public Connector<?, ?> get() {
        return new SnmpConnector(SnmpProviderImpl.get());
    }
}
