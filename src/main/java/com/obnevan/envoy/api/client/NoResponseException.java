/*
 * Checked exception thrown when a device gives no answer or an error answer to a read.
 */
package com.obnevan.envoy.api.client;

public class NoResponseException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoResponseException(String message) {
        super(message);
    }
}
