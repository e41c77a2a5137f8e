/*
 * Reports on one task by its id with a progress value, a Serializable payload and a state such as
 * those in TaskStateReferences; TaskResponseEncoder sends it through Java serialization.
 */
package com.obnevan.connector.api.v1;

import java.io.Serializable;

public final class TaskResponse<T extends Serializable> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    /**
     * A boxed Double, so a response may carry no progress at all.
     */
    private final Double progress;
    private final T data;
    private final TaskStateReference state;

    public TaskResponse(String id, Double progress, T data, TaskStateReference state) {
        this.id = id;
        this.progress = progress;
        this.data = data;
        this.state = state;
    }

    public String getId() {
        return id;
    }

    public Double getProgress() {
        return progress;
    }

    public T getData() {
        return data;
    }

    public TaskStateReference getState() {
        return state;
    }
}
