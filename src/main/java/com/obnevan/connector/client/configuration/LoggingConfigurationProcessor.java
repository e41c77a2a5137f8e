/*
 * Maps the required file logging.config to a LoggingConfiguration with a required level and an
 * optional file path.
 */
package com.obnevan.connector.client.configuration;

import com.obnevan.connector.client.configuration.tree.CreationContext;
import com.obnevan.connector.client.configuration.tree.NodeProperty;
import com.obnevan.connector.client.configuration.tree.PreparationContext;
import com.obnevan.connector.client.configuration.tree.PreparedNode;
import com.obnevan.connector.client.configuration.tree.TreeMapping;

import java.nio.file.Paths;
import java.util.Optional;
import java.util.logging.Level;

final class LoggingConfigurationProcessor {

    public static final ConfigurationProcessor<LoggingConfiguration> PROCESSOR = new ConfigurationProcessor<>(Paths.get("logging.config"), new ConfigMapping(), true);

    private LoggingConfigurationProcessor() { }

    private static class ConfigMapping implements TreeMapping<LoggingConfiguration> {

        @Override
        public PreparedNode<LoggingConfiguration> newPreparedNode(PreparationContext context) {
            // Level.parse accepts a level name such as FINE or a number such as 500. Any other
            // text, for example LOUD, fails to parse and is later reported as an invalid value of
            // level.
            NodeProperty<Level> level = context.prepareValueProperty("level", Level::parse);
            NodeProperty<String> file = context.prepareStringProperty("file");
            return (CreationContext c) -> {
                boolean valid = true;
                // Uses &= instead of && so the file check still runs after a failed level check,
                // and every problem is recorded in one pass.
                valid &= Constraints.required(c, level);
                valid &= Constraints.optional(c, file);
                if (valid) {
                    // An unset file becomes null, which LoggingConfiguration.getFile turns back
                    // into an empty Optional.
                    return Optional.of(new LoggingConfiguration(level.getValue().get(), file.getValue().orElse(null)));
                } else {
                    return Optional.empty();
                }
            };
        }

    }

}
