/*
 * Holds the server URL that DeploymentConfigurationProcessor reads from deployment.config.
 */
package com.obnevan.connector.client.configuration;

public final class DeploymentConfiguration {

    private final String serverUrl;

    public DeploymentConfiguration(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }

}
