/*
 * Names a task state by a plain string, so states other than the shared constants can travel too.
 */
package com.obnevan.connector.api.v1;

import java.io.Serializable;
import java.util.Objects;

public final class TaskStateReference implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private TaskStateReference(String name) {
        this.name = name;
    }

    /**
     * Makes a new instance on each call, so compare states with equals, which goes by name:
     * get("RUNNING") equals TaskStateReferences.RUNNING but is a different object.
     */
    public static TaskStateReference get(String name) {
        return new TaskStateReference(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TaskStateReference && Objects.equals(name, ((TaskStateReference) o).name);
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
