/*
 * Carries one task to run: its id, its type reference and a Serializable payload. The type bound
 * lets TaskDataEncoder send the whole object through Java serialization.
 */
package com.obnevan.connector.api.v1;

import java.io.Serializable;

public final class TaskData<T extends Serializable> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final TaskTypeReference type;
    private final T data;

    public TaskData(String id, TaskTypeReference type, T data) {
        this.id = id;
        this.type = type;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public TaskTypeReference getType() {
        return type;
    }

    public T getData() {
        return data;
    }
}
