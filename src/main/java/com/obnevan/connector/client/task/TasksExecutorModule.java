/*
 * Builds the task-running machinery: one cached thread pool, shared by query and discovery
 * executors and, when enabled, a remote-panel executor, all behind a single DefaultTasksExecutor.
 * Incoming tasks are started through that dispatcher. Each started task is tracked by id in a
 * concurrent map, so it can later be cancelled singly or all at once. stop() shuts the shared pool
 * down.
 */
package com.obnevan.connector.client.task;

import com.google.common.collect.ImmutableSet;
import com.obnevan.connector.api.v1.AgentConnector;
import com.obnevan.connector.api.v1.TaskData;
import com.obnevan.connector.client.proxy.ClientWsProxyAdapter;
import com.obnevan.connector.remotepanel.client.RemotePanelClient;
import com.obnevan.envoy.api.client.EnvoyClient;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class TasksExecutorModule {

    /**
     * Milliseconds, so stop() waits at most 10 s for running work.
     */
    private static final Long SHUTDOWN_TIMEOUT = 10000L;
    private ExecutorService executor;
    private EnvoyClient envoyClient;
    private ClientWsProxyAdapter wsProxyAdapter;
    private DefaultTasksExecutor defaultTasksExecutor;
    /**
     * Keyed by task id; filled in startTask and read by the cancel methods, possibly from
     * different threads.
     */
    private ConcurrentHashMap<String, TaskExecution> runningTasks = new ConcurrentHashMap<>();

    public TasksExecutorModule(EnvoyClient envoyClient, ClientWsProxyAdapter wsProxyAdapter, boolean remotePanelEnabled) {
        this.envoyClient = envoyClient;
        this.wsProxyAdapter = wsProxyAdapter;
        initialize(remotePanelEnabled);
    }

    private void initialize(boolean remotePanelEnabled) {
        executor = Executors.newCachedThreadPool();
        QueryTasksExecutor queryTasksExecutor = new QueryTasksExecutor(executor, envoyClient, wsProxyAdapter);
        DiscoveryTasksExecutor discoveryTasksExecutor = new DiscoveryTasksExecutor(executor, envoyClient, wsProxyAdapter);
        // When the remote panel is disabled, null is passed to DefaultTasksExecutor in its place.
        RemotePanelTasksExecutor remotePanelTasksExecutor = remotePanelEnabled ?
                new RemotePanelTasksExecutor(executor, new RemotePanelClient()) : null;
        defaultTasksExecutor =
                new DefaultTasksExecutor(discoveryTasksExecutor, queryTasksExecutor, remotePanelTasksExecutor);

    }

    public void stop() {
        executor.shutdown();
        try {
            // The boolean result is not checked, so after 10 s the method returns whether or not
            // all tasks have finished.
            executor.awaitTermination(SHUTDOWN_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers up the stack can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    public void startTask(TaskData<?> data, AgentConnector agentConnector) throws UnableToStartTaskException {
        // The reporter is given runningTasks::remove, which is the only path in this class by
        // which entries leave the map.
        TaskExecution taskExecution = defaultTasksExecutor.start(data.getType(), data.getData(), new TaskReporter(agentConnector, data.getId(), runningTasks::remove));
        // The entry is added only after start returns; if start throws UnableToStartTaskException,
        // nothing is recorded.
        runningTasks.put(data.getId(), taskExecution);
    }

    public void cancelTask(String taskId) {
        // Unknown or already removed ids give null and are silently ignored.
        TaskExecution taskExecution = runningTasks.get(taskId);
        if (taskExecution != null) {
            taskExecution.stop();
        }
    }

    public void cancelAllTasks() {
        // Stopping works over a copied snapshot, so entries removed from the map during the loop
        // do not affect which executions are stopped.
        ImmutableSet.copyOf(runningTasks.values()).forEach(TaskExecution::stop);
    }
}
