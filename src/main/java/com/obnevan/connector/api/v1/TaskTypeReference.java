/*
 * Names a task type by a plain string, the key a TasksExecutor receives when it starts a task.
 */
package com.obnevan.connector.api.v1;

import java.io.Serializable;
import java.util.Objects;

public final class TaskTypeReference implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private TaskTypeReference(String name) {
        this.name = name;
    }

    /**
     * Returns a fresh instance on each call; equality and hash go by name only, so references
     * built separately or read back from serialization still match as map keys.
     */
    public static TaskTypeReference get(String name) {
        return new TaskTypeReference(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TaskTypeReference && Objects.equals(name, ((TaskTypeReference) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
