/*
 * Collects error messages while a configuration object is built; ConfigurationProcessor logs them
 * and drops the result if there are any. Callers get a read-only view.
 */
package com.obnevan.connector.client.configuration.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CreationContext {

    private final List<String> errors = new ArrayList<>();

    public void addError(String error) {
        errors.add(error);
    }

    public List<String> getErrors() {
        return Collections.unmodifiableList(errors);
    }

}
