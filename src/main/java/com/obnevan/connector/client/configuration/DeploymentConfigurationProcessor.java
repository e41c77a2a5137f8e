/*
 * Maps the required file deployment.config, with its one required property serverUrl, to a
 * DeploymentConfiguration.
 */
package com.obnevan.connector.client.configuration;

import com.obnevan.connector.client.configuration.tree.CreationContext;
import com.obnevan.connector.client.configuration.tree.NodeProperty;
import com.obnevan.connector.client.configuration.tree.PreparationContext;
import com.obnevan.connector.client.configuration.tree.PreparedNode;
import com.obnevan.connector.client.configuration.tree.TreeMapping;

import java.nio.file.Paths;
import java.util.Optional;

final class DeploymentConfigurationProcessor {

    public static final ConfigurationProcessor<DeploymentConfiguration> PROCESSOR = new ConfigurationProcessor<>(Paths.get("deployment.config"), new ConfigMapping(), true);

    private DeploymentConfigurationProcessor() { }

    private static class ConfigMapping implements TreeMapping<DeploymentConfiguration> {

        @Override
        public PreparedNode<DeploymentConfiguration> newPreparedNode(PreparationContext context) {
            // The raw value is read and parsed now; the lambda below runs later inside
            // ConfigurationProcessor, with that run's CreationContext.
            NodeProperty<String> serverUrl = context.prepareStringProperty("serverUrl");
            return (CreationContext c) -> {
                if (Constraints.required(c, serverUrl)) {
                    // Constraints.required has just confirmed the property is set and parsed, so
                    // the value is present. A missing or blank serverUrl gives an empty result
                    // instead, and ConfigurationProcessor logs one error for the file.
                    return Optional.of(new DeploymentConfiguration(serverUrl.getValue().get()));
                } else {
                    return Optional.empty();
                }
            };
        }

    }

}
