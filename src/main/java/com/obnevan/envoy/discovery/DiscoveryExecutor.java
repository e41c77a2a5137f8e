/*
 * Strategy that carries out one discovery request with a caller-given executor; it may be
 * interrupted.
 */
package com.obnevan.envoy.discovery;

import java.util.concurrent.Executor;

public interface DiscoveryExecutor {

    void perform(Executor executor, InternalDiscoveryRequest request) throws InterruptedException;
}
