/*
 * Serializable wrapper for one typed value that may be null; getValue(default) returns the default
 * only when the held value is null, so a config without HOSTNAME falls back to its IP address.
 */
package com.obnevan.envoy.api.common;

import java.io.Serializable;

public final class ParamValue<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final T value;

    public ParamValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public T getValue(T defaultValue) {
        return value != null ? value : defaultValue;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
