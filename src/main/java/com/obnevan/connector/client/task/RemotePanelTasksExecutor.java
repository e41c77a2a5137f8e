/*
 * Runs a remote-panel task, whose description is a serialized HttpRequestDto. The bytes are
 * deserialized on the caller's thread, so errors there escape start directly. The request is then
 * executed on the executor, and the response is reported as serialized bytes followed by success.
 * Any exception during execution marks the context failed. The returned TaskExecution cancels the
 * Future with interruption.
 */
package com.obnevan.connector.client.task;

import com.google.common.base.Preconditions;
import com.obnevan.connector.api.v1.TaskTypeReference;
import com.obnevan.connector.api.v1.TaskTypeReferences;
import com.obnevan.connector.api.v1.remotepanel.HttpRequestDto;
import com.obnevan.connector.api.v1.remotepanel.HttpResponseDto;
import com.obnevan.connector.remotepanel.client.RemotePanelClient;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class RemotePanelTasksExecutor implements TasksExecutor {
    private final ExecutorService executor;

    private final RemotePanelClient remotePanelClient;

    public RemotePanelTasksExecutor(ExecutorService executor, RemotePanelClient remotePanelClient) {
        this.executor = executor;
        this.remotePanelClient = remotePanelClient;
    }

    @Override
    public TaskExecution start(TaskTypeReference type, Object taskDescription, ExecutionContext executionContext) throws UnableToStartTaskException {
        Preconditions.checkArgument(Objects.equals(type, TaskTypeReferences.REMOTE_PANEL));
        if (!(taskDescription instanceof byte[])) {
            throw new UnableToStartTaskException("Wrong class of task description " + taskDescription.getClass());
        }
        // Runs before submission, so its exceptions propagate from start instead of through
        // failed.
        HttpRequestDto command = HttpRequestDto.deserialize((byte[]) taskDescription);
        Future<?> executorsTask = executor.submit(() -> {
            query(command, executionContext);
        });
        return () -> executorsTask.cancel(true);
    }

    private void query(HttpRequestDto command, ExecutionContext executionContext) {
        try {
            HttpResponseDto clientResponse = remotePanelClient.execute(command);
            // The response travels as bytes, matching the byte[] form of the request.
            executionContext.reportResult(clientResponse.serialize());
            executionContext.succeeded();
        } catch (Exception e) {
            executionContext.failed(e);
        }
    }
}
