/*
 * Supplies the three configurations, each parsed from its own file inside one folder; every getter
 * reads and parses its file again on each call.
 */
package com.obnevan.connector.client.configuration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

public class Configurator {

    private final Path configurationDirectory;

    public Configurator(Path configurationDirectory) {
        this.configurationDirectory = configurationDirectory;
    }

    public Optional<LoggingConfiguration> getLoggingConfiguration() {
        return LoggingConfigurationProcessor.PROCESSOR.process(configurationDirectory);
    }

    public Optional<AgentConfiguration> getAgentConfiguration() {
        // Chooses the processor by whether agent.config exists in the folder: PROCESSOR when it
        // does, PROCESSOR_LEGACY when it does not.
        if (Files.exists(configurationDirectory.resolve("agent.config"))) {
            return AgentConfigurationProcessor.PROCESSOR.process(configurationDirectory);
        }
        return AgentConfigurationProcessor.PROCESSOR_LEGACY.process(configurationDirectory);
    }

    public Optional<DeploymentConfiguration> getDeploymentConfiguration() {
        return DeploymentConfigurationProcessor.PROCESSOR.process(configurationDirectory);
    }

}
