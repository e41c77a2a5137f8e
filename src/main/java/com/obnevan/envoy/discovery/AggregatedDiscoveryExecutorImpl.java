/*
 * Runs each wrapped discovery executor in turn, all with the same executor and request, in the
 * collection's iteration order. An InterruptedException from one stops the rest.
 */
package com.obnevan.envoy.discovery;

import java.util.Collection;
import java.util.concurrent.Executor;

public class AggregatedDiscoveryExecutorImpl implements DiscoveryExecutor {
    private Collection<DiscoveryExecutor> executors;

    public AggregatedDiscoveryExecutorImpl(Collection<DiscoveryExecutor> executors) {
        this.executors = executors;
    }

    @Override
    public void perform(Executor executor, InternalDiscoveryRequest request) throws InterruptedException {
        for (DiscoveryExecutor e : executors) {
            e.perform(executor, request);
        }
    }
}
