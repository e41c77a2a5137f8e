/*
 * Holds one configuration property after parsing: whether a value was given, the parsed value, or
 * the parse error.
 */
package com.obnevan.connector.client.configuration.tree;

import java.util.Optional;
import java.util.function.Function;

public class NodeProperty<T> {

    private final String name;
    private final boolean set;
    private final T value;
    private final String error;

    NodeProperty(String name, String rawValue, Function<String, T> parser) {
        this.name = name;
        // Set means the raw text was non-null; PreparationContext already turns blank text into
        // null, so blank text counts as unset.
        this.set = rawValue != null;
        T parsed = null;
        String parseError = null;
        if (set) {
            try {
                parsed = parser.apply(rawValue);
            } catch (RuntimeException e) {
                // Any runtime exception from the parser becomes the error text, falling back to
                // the exception's class name when it has no message; the value then stays empty.
                parseError = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
            }
        }
        this.value = parsed;
        this.error = parseError;
    }

    public String getName() {
        return name;
    }

    public Optional<T> getValue() {
        return Optional.ofNullable(value);
    }

    public boolean isSet() {
        return set;
    }

    public boolean isValid() {
        return error == null;
    }

    public String getError() {
        return error;
    }

}
