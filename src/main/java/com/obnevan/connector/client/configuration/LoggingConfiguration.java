/*
 * Holds the root log level and an optional log file path; a null file means no file handler is
 * added.
 */
package com.obnevan.connector.client.configuration;

import java.util.Optional;
import java.util.logging.Level;

public final class LoggingConfiguration {

    private final Level level;
    private final String file;

    public LoggingConfiguration(Level level, String file) {
        this.level = level;
        this.file = file;
    }

    public Level getLevel() {
        return level;
    }

    public Optional<String> getFile() {
        return Optional.ofNullable(file);
    }

}
