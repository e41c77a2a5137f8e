/*
 * Holds the four shared task states, and the private constructor keeps the class a constant
 * holder. Each constant is built through TaskStateReference.get, so a state made by name elsewhere
 * equals the matching constant.
 */
package com.obnevan.connector.api.v1;

public class TaskStateReferences {

    public static final TaskStateReference RUNNING = TaskStateReference.get("RUNNING");
    public static final TaskStateReference SUCCEEDED = TaskStateReference.get("SUCCEEDED");
    public static final TaskStateReference STOPPED = TaskStateReference.get("STOPPED");
    public static final TaskStateReference FAILED = TaskStateReference.get("FAILED");

    private TaskStateReferences() {}

}
