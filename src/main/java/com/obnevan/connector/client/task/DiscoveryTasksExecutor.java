/*
 * Runs a discovery task on the executor. The job first sends the request to matching remote agents
 * through the proxy adapter, then runs the local discovery through envoyClient, feeding both into
 * one DiscoveryMonitor. The monitor is also the returned TaskExecution and counts outstanding
 * searches. It starts at one for the local search, and each proxied send adds one. Every finish
 * takes one off, and success is reported when the count reaches zero. For example, with two agents
 * the count goes 1→3, and only the third onFinish calls succeeded.
 */
package com.obnevan.connector.client.task;

import com.google.common.base.Preconditions;
import com.obnevan.connector.api.v1.TaskTypeReference;
import com.obnevan.connector.api.v1.TaskTypeReferences;
import com.obnevan.connector.client.proxy.ClientWsProxyAdapter;
import com.obnevan.envoy.api.client.ClientResponse;
import com.obnevan.envoy.api.client.EnvoyClient;
import com.obnevan.envoy.api.client.discovery.ClientDiscoveryListener;
import com.obnevan.envoy.api.client.discovery.ClientDiscoveryRequest;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public class DiscoveryTasksExecutor implements TasksExecutor {

    private final ExecutorService executor;

    private final EnvoyClient envoyClient;
    private final ClientWsProxyAdapter wsProxyAdapter;

    public DiscoveryTasksExecutor(ExecutorService executor,
                                  EnvoyClient envoyClient, ClientWsProxyAdapter wsProxyAdapter) {
        this.executor = executor;
        this.envoyClient = envoyClient;
        this.wsProxyAdapter = wsProxyAdapter;
    }

    @Override
    public TaskExecution start(TaskTypeReference type, Object taskDescription, ExecutionContext executionContext) throws UnableToStartTaskException {
        // Other types fail with IllegalArgumentException. The cast below throws ClassCastException
        // for a wrong description class, since it sits outside the try.
        Preconditions.checkArgument(Objects.equals(type, TaskTypeReferences.DISCOVER));
        ClientDiscoveryRequest command = (ClientDiscoveryRequest) taskDescription;
        return discover(command, executionContext);
    }

    private DiscoveryMonitor discover(ClientDiscoveryRequest discoveryRequest, ExecutionContext executionContext) throws UnableToStartTaskException {
        try {
            DiscoveryMonitor monitor = new DiscoveryMonitor(executionContext);
            // Only the submission is guarded. Errors inside doDiscover surface in the discarded
            // Future, not through the context.
            executor.submit(() -> {
                doDiscover(discoveryRequest, monitor);
            });
            return monitor;
        } catch (Exception e) {
            throw new UnableToStartTaskException(e);
        }
    }

    private void doDiscover(ClientDiscoveryRequest discoveryRequest, DiscoveryMonitor monitor) {
        // Proxied sends come first and on the same thread. The initial count of one, held by the
        // local discovery, keeps the total above zero while agents are still being counted.
        wsProxyAdapter.sendBroadcastDiscovery(discoveryRequest, monitor);
        envoyClient.performDiscovery(executor, discoveryRequest, monitor);
    }

    public static class DiscoveryMonitor implements ClientDiscoveryListener, TaskExecution {

        private final ExecutionContext executionContext;
        /**
         * Read and written only inside synchronized methods. Once set, results, progress and
         * finishes are all ignored.
         */
        private boolean stopped = false;
        // starts at one for the local discovery, each proxied request adds one
        private final AtomicInteger sentRequests = new AtomicInteger(1);

        public DiscoveryMonitor(ExecutionContext executionContext) {
            this.executionContext = executionContext;
        }

        @Override
        public synchronized void onResult(ClientResponse result) {
            if (stopped) {
                return;
            }
            executionContext.reportResult(result);
            // Each result is flushed at once, so a result is never overwritten by the next one
            // before it is sent.
            executionContext.flush();
        }

        @Override
        public synchronized void onProgress(double progress) {
            if (stopped) {
                return;
            }
            executionContext.reportProgress(progress);
        }

        @Override
        public synchronized void onFinish() {
            if (stopped) {
                return;
            }
            // The count is atomic because incrementSentProxyRequests is not synchronized.
            if (sentRequests.decrementAndGet() <= 0) {
                executionContext.succeeded();
            }
        }

        @Override
        public synchronized void stop() {
            if (stopped) {
                return;
            }
            // The flag is set before notifying, so callbacks that arrive during or after stopped()
            // are dropped.
            stopped = true;
            executionContext.stopped();
        }

        public void incrementSentProxyRequests() {
            sentRequests.incrementAndGet();
        }
    }
}
