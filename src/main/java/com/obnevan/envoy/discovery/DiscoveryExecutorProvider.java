/*
 * Lazily builds one process-wide discovery executor. It combines a unicast executor holding v1 and
 * v3 checkers over the shared SNMP provider with the broadcast executor. Every later call returns
 * that same instance.
 */
package com.obnevan.envoy.discovery;

import com.google.common.collect.ImmutableMap;
import com.obnevan.envoy.api.common.SnmpVersion;
import com.obnevan.envoy.snmp.provider.SnmpProviderImpl;

import java.util.Arrays;

import org.snmp4j.smi.OID;

public final class DiscoveryExecutorProvider {

    private static DiscoveryExecutor executor;

    public static DiscoveryExecutor get() {
        if (executor == null) {
            AddressChecker<OID> v1Checker = new SnmpV1AddressChecker(SnmpProviderImpl.get());
            AddressChecker<OID> v3Checker = new SnmpV3AddressChecker(SnmpProviderImpl.get());
            DiscoveryExecutorImpl discoveryExecutor = new DiscoveryExecutorImpl(ImmutableMap.of(
                    SnmpVersion.SNMP_V1, v1Checker,
                    SnmpVersion.SNMP_V3, v3Checker
            ));

            BroadcastDiscoveryExecutorImpl broadcastDiscoveryExecutor = new BroadcastDiscoveryExecutorImpl();
            // The unicast executor goes first and returns once its tasks are submitted. Only then
            // does the broadcast executor run its blocking send on the calling thread.
            executor = new AggregatedDiscoveryExecutorImpl(Arrays.asList(discoveryExecutor, broadcastDiscoveryExecutor));
        }

        return executor;
    }

    private DiscoveryExecutorProvider() {}
}
