/*
 * Implements an ExecutionContext that buffers a task's result, progress and state, and sends them
 * as one TaskResponse through wsClient on each flush. The terminal methods set the state, flush,
 * then tell the listener the task ended. Progress reports are throttled, and a result is sent at
 * most once.
 */
package com.obnevan.connector.client.task;

import com.obnevan.connector.api.v1.AgentConnector;
import com.obnevan.connector.api.v1.TaskResponse;
import com.obnevan.connector.api.v1.TaskStateReference;
import com.obnevan.connector.api.v1.TaskStateReferences;

import java.io.Serializable;

import org.apache.commons.lang.exception.ExceptionUtils;

public class TaskReporter implements ExecutionContext {
    /**
     * Minimum time, in milliseconds, between progress-triggered flushes.
     */
    private static final long PROGRESS_REPORT_PERIOD = 5000;
    private final AgentConnector wsClient;
    private final String taskId;
    private final TaskFinishListener listener;
    private TaskStateReference state = TaskStateReferences.RUNNING;
    private Serializable result = null;
    private Double progress = null;
    /**
     * Null means no throttle window is open. The first progress report opens one.
     */
    private Long nextProgressReport = null;

    public TaskReporter(AgentConnector wsClient, String taskId, TaskFinishListener listener) {
        this.wsClient = wsClient;
        this.taskId = taskId;
        this.listener = listener;
    }

    @Override
    public void reportResult(Serializable result) {
        this.result = result;
    }

    @Override
    public void reportProgress(double progress) {
        this.progress = progress;
        long nowMillis = System.currentTimeMillis();
        if (nextProgressReport == null) {
            nextProgressReport = nowMillis + PROGRESS_REPORT_PERIOD;
        } else if (nowMillis >= nextProgressReport) {
            flush();
        }
    }

    @Override
    public void flush() {
        Double progressReport = progress;
        Serializable resultReport = result;
        TaskStateReference stateReport = state;

        // The result is cleared so it is not resent. Progress is kept and goes out again with
        // every flush.
        result = null;
        nextProgressReport = null;

        // The report is sent with a null session.
        wsClient.reportResult(null, new TaskResponse<>(taskId, progressReport, resultReport, stateReport));
    }

    @Override
    public void succeeded() {
        state = TaskStateReferences.SUCCEEDED;
        flush();
        listener.onFinish(taskId);
    }

    @Override
    public void stopped() {
        state = TaskStateReferences.STOPPED;
        flush();
        listener.onFinish(taskId);
    }

    @Override
    public void failed(Throwable cause) {
        // The stack trace replaces any pending result and is sent as this task's final result.
        result = ExceptionUtils.getStackTrace(cause);
        state = TaskStateReferences.FAILED;
        flush();
        listener.onFinish(taskId);
    }

    @FunctionalInterface
    public interface TaskFinishListener {
        void onFinish(String taskId);
    }
}
