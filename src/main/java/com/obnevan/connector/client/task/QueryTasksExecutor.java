/*
 * Runs a query task on the executor. Link-local requests are forwarded to the agent that can reach
 * the device, and their completion arrives later through the proxy adapter's reportResult. Other
 * requests go straight to envoyClient, and the context reports the result and success at once. Any
 * exception marks the context failed. The returned TaskExecution cancels the Future with
 * interruption, which cannot reach an agent once the request has been sent.
 */
package com.obnevan.connector.client.task;

import com.google.common.base.Preconditions;
import com.obnevan.connector.api.v1.TaskTypeReference;
import com.obnevan.connector.api.v1.TaskTypeReferences;
import com.obnevan.connector.client.proxy.ClientWsProxyAdapter;
import com.obnevan.envoy.api.client.ClientRequest;
import com.obnevan.envoy.api.client.ClientResponse;
import com.obnevan.envoy.api.client.EnvoyClient;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class QueryTasksExecutor implements TasksExecutor {

    private final ExecutorService executor;

    private final EnvoyClient envoyClient;
    private final ClientWsProxyAdapter wsProxyAdapter;

    public QueryTasksExecutor(ExecutorService executor, EnvoyClient envoyClient, ClientWsProxyAdapter wsProxyAdapter) {
        this.executor = executor;
        this.envoyClient = envoyClient;
        this.wsProxyAdapter = wsProxyAdapter;
    }

    @Override
    public TaskExecution start(TaskTypeReference type, Object taskDescription, ExecutionContext executionContext) throws UnableToStartTaskException {
        Preconditions.checkArgument(Objects.equals(type, TaskTypeReferences.QUERY));
        if (!(taskDescription instanceof ClientRequest)) {
            // The description is checked before submission, so a wrong type fails start itself
            // instead of the context.
            throw new UnableToStartTaskException("Wrong class of task description " + taskDescription.getClass());
        }
        ClientRequest command = (ClientRequest) taskDescription;
        Future<?> executorsTask = executor.submit(() -> {
            query(command, executionContext);
        });
        return () -> executorsTask.cancel(true);
    }

    private void query(ClientRequest command, ExecutionContext executionContext) {
        try {
            if (command.isLinkLocal()) {
                // The context is not finished here; it stays open until the agent reports a
                // terminal state.
                wsProxyAdapter.sendQuery(command, executionContext);
            } else {
                ClientResponse clientResponse = envoyClient.retrieveParams(command);
                executionContext.reportResult(clientResponse);
                executionContext.succeeded();
            }
        } catch (Exception e) {
            executionContext.failed(e);
        }
    }
}
