/*
 * Applies a LoggingConfiguration to the java.util.logging root logger: it sets the level on the
 * logger and on each of its handlers, and adds a log file when one is given.
 */
package com.obnevan.connector.client.logging;

import com.obnevan.connector.client.configuration.LoggingConfiguration;

import java.io.IOException;
import java.util.Optional;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public final class LoggingConfigurator {

    private static final Logger LOGGER = Logger.getLogger(LoggingConfigurator.class.getName());

    private LoggingConfigurator() { }

    public static void configure(LoggingConfiguration configuration) {
        Level level = configuration.getLevel();
        Logger root = Logger.getLogger("");
        root.setLevel(level);
        for (Handler handler : root.getHandlers()) {
            // Handlers filter by their own level as well, so without this step a console handler
            // left at INFO would still drop FINE records.
            handler.setLevel(level);
        }
        Optional<String> file = configuration.getFile();
        if (file.isPresent()) {
            try {
                // The name is a FileHandler pattern, and true appends to an existing file instead
                // of replacing it.
                FileHandler fileHandler = new FileHandler(file.get(), true);
                fileHandler.setFormatter(new SimpleFormatter());
                fileHandler.setLevel(level);
                root.addHandler(fileHandler);
            } catch (IOException e) {
                // If the file cannot be opened, a warning is logged and logging continues through
                // the existing handlers.
                LOGGER.log(Level.WARNING, "Unable to open log file " + file.get(), e);
            }
        }
    }

}
