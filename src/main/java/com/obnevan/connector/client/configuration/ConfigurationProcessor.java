/*
 * Reads one properties file from the configuration folder and turns it into a configuration object
 * through a TreeMapping. This happens in two steps: the mapping first prepares its properties from
 * the loaded Properties, and then the returned PreparedNode builds the object while recording
 * problems in a CreationContext. A missing file, a read failure or any recorded error is logged
 * and gives an empty result, so a present result means the object was built without recorded
 * errors.
 */
package com.obnevan.connector.client.configuration;

import com.obnevan.connector.client.configuration.tree.CreationContext;
import com.obnevan.connector.client.configuration.tree.PreparationContext;
import com.obnevan.connector.client.configuration.tree.PreparedNode;
import com.obnevan.connector.client.configuration.tree.TreeMapping;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

final class ConfigurationProcessor<T> {

    private static final Logger LOGGER = Logger.getLogger(ConfigurationProcessor.class.getName());

    private final Path file;
    private final TreeMapping<T> mapping;
    /**
     * Only decides the log level used when the file is missing: SEVERE when required, FINE
     * otherwise. The result is empty in both cases.
     */
    private final boolean required;

    ConfigurationProcessor(Path file, TreeMapping<T> mapping, boolean required) {
        this.file = file;
        this.mapping = mapping;
        this.required = required;
    }

    Optional<T> process(Path configurationDirectory) {
        Path path = configurationDirectory.resolve(file);
        if (!Files.exists(path)) {
            if (required) {
                LOGGER.log(Level.SEVERE, "Configuration file not found: {0}", path);
            } else {
                LOGGER.log(Level.FINE, "Optional configuration file not found: {0}", path);
            }
            return Optional.empty();
        }
        Properties properties = new Properties();
        // Reads as UTF-8 through a Reader, so non-ASCII values load as written instead of through
        // the ISO-8859-1 encoding that Properties.load uses for a stream.
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Error reading configuration file " + path, e);
            return Optional.empty();
        }
        PreparedNode<T> node = mapping.newPreparedNode(new PreparationContext(properties));
        CreationContext creationContext = new CreationContext();
        Optional<T> result = node.create(creationContext);
        // Errors take precedence over the node's result: even a present result is dropped once any
        // error is recorded, and each error is logged together with the file path.
        if (!creationContext.getErrors().isEmpty()) {
            for (String error : creationContext.getErrors()) {
                LOGGER.log(Level.SEVERE, "Configuration file {0}: {1}", new Object[]{path, error});
            }
            return Optional.empty();
        }
        return result;
    }

}
