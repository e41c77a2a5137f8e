/*
 * Callbacks a discovery reports to: one result per found device, progress values, and the end of
 * the run.
 */
package com.obnevan.envoy.api.client.discovery;

import com.obnevan.envoy.api.client.ClientResponse;

public interface ClientDiscoveryListener {

    void onResult(ClientResponse result);

    void onProgress(double progress);

    void onFinish();
}
