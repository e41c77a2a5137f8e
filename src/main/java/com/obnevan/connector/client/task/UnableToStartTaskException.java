/*
 * Thrown by TasksExecutor.start when a task cannot begin; it carries either a message or the
 * underlying cause.
 */
package com.obnevan.connector.client.task;

public class UnableToStartTaskException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnableToStartTaskException(String message) {
        super(message);
    }

    public UnableToStartTaskException(Throwable cause) {
        super(cause);
    }
}
