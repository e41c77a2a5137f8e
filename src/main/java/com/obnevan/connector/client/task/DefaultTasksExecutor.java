/*
 * Routes each start call by task type to the query, discovery or remote-panel executor and returns
 * that executor's TaskExecution. The remote-panel executor may be null, in which case remote-panel
 * tasks are refused like unknown types. Any type with no match leads to
 * UnableToStartTaskException.
 */
package com.obnevan.connector.client.task;

import com.obnevan.connector.api.v1.TaskTypeReference;
import com.obnevan.connector.api.v1.TaskTypeReferences;

import java.util.Objects;

public class DefaultTasksExecutor implements TasksExecutor {
    private final DiscoveryTasksExecutor discoveryTasksExecutor;
    private final QueryTasksExecutor queryTasksExecutor;
    private final RemotePanelTasksExecutor remotePanelTasksExecutor;

    public DefaultTasksExecutor(DiscoveryTasksExecutor discoveryTasksExecutor,
                                QueryTasksExecutor queryTasksExecutor,
                                RemotePanelTasksExecutor remotePanelTasksExecutor) {
        this.discoveryTasksExecutor = discoveryTasksExecutor;
        this.queryTasksExecutor = queryTasksExecutor;
        this.remotePanelTasksExecutor = remotePanelTasksExecutor;
    }

    @Override
    public TaskExecution start(TaskTypeReference type, Object taskDescription, ExecutionContext executionContext) throws UnableToStartTaskException {
        if (Objects.equals(type, TaskTypeReferences.QUERY)) {
            return queryTasksExecutor.start(type, taskDescription, executionContext);
        } else if (Objects.equals(type, TaskTypeReferences.DISCOVER)) {
            return discoveryTasksExecutor.start(type, taskDescription, executionContext);
        } else if (Objects.equals(type, TaskTypeReferences.REMOTE_PANEL)&&remotePanelTasksExecutor!=null) {
            return remotePanelTasksExecutor.start(type, taskDescription, executionContext);
        }
        throw new UnableToStartTaskException("Not supported task type: " + type);
    }
}
