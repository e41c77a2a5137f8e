/*
 * Builds NodeProperty objects from the loaded Properties and parses each value as soon as it is
 * prepared.
 */
package com.obnevan.connector.client.configuration.tree;

import com.obnevan.connector.client.configuration.PasswordEncrypter;

import java.util.Properties;
import java.util.function.Function;

public class PreparationContext {

    private final Properties properties;

    public PreparationContext(Properties properties) {
        this.properties = properties;
    }

    public <T> NodeProperty<T> prepareValueProperty(String name, Function<String, T> parser) {
        String raw = properties.getProperty(name);
        if (raw != null) {
            // Trims surrounding whitespace and treats text that is empty after trimming as
            // missing; for example, "  " counts as unset, and " FINE " parses as FINE.
            raw = raw.trim();
            if (raw.isEmpty()) {
                raw = null;
            }
        }
        return new NodeProperty<>(name, raw, parser);
    }

    public NodeProperty<String> prepareStringProperty(String name) {
        return prepareValueProperty(name, Function.identity());
    }

    public NodeProperty<String> prepareEncryptedProperty(String name) {
        // Decryption runs as the parser, so text that fails to decrypt becomes a parse error on
        // the property instead of an exception.
        return prepareValueProperty(name, new PasswordEncrypter()::decrypt);
    }

}
