/*
 * Starts a task of the given type and returns its handle, or throws when it cannot start.
 */
package com.obnevan.connector.client.task;

import com.obnevan.connector.api.v1.TaskTypeReference;

public interface TasksExecutor {

    TaskExecution start(TaskTypeReference type, Object taskDescription, ExecutionContext executionContext) throws UnableToStartTaskException;
}
