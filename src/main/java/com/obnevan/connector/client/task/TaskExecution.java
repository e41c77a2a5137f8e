/*
 * A handle to one started task; calling stop asks that task to end.
 */
package com.obnevan.connector.client.task;

@FunctionalInterface
public interface TaskExecution {

    void stop();
}
