/*
 * Bootstraps the connector agent from a configuration directory and later tears it down. run reads
 * the configuration through Configurator, moves any plain proxy password into encrypted form,
 * configures logging, and obtains the certificate, downloading it with a license key when one is
 * present. It then builds the agent credentials, wires an EnvoyClient into a TasksExecutorModule,
 * and hands both to a ConnectorClientBootstrap started on its own thread. It also starts the USB
 * websocket proxy when that is enabled. The four component fields are assigned only by run, and
 * stop relies on them, so stop must follow a run that got past creating the client bootstrap.
 */
package com.obnevan.connector.client;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.obnevan.connector.api.v1.AgentCredentials;
import com.obnevan.connector.api.v1.Constants;
import com.obnevan.connector.client.configuration.AgentConfiguration;
import com.obnevan.connector.client.configuration.ConfigurationDownloader;
import com.obnevan.connector.client.configuration.Configurator;
import com.obnevan.connector.client.configuration.DeploymentConfiguration;
import com.obnevan.connector.client.configuration.LoggingConfiguration;
import com.obnevan.connector.client.configuration.PasswordEncrypter;
import com.obnevan.connector.client.logging.LoggingConfigurator;
import com.obnevan.connector.client.logging.snmp4j.Snmp4jLogging;
import com.obnevan.connector.client.proxy.ClientWsProxyAdapter;
import com.obnevan.connector.client.proxy.ClientWsProxyBootstrap;
import com.obnevan.connector.client.task.TasksExecutorModule;
import com.obnevan.connector.client.util.AddressResolver;
import com.obnevan.connector.client.websocket.ConnectorClientBootstrap;
import com.obnevan.envoy.api.client.EnvoyClient;
import com.obnevan.envoy.client.EnvoyClientImpl;
import com.obnevan.envoy.discovery.DiscoveryExecutorProvider;
import com.obnevan.envoy.http.connector.HttpConnectorProvider;
import com.obnevan.envoy.snmp.connector.SnmpConnectorProvider;
import com.obnevan.envoy.tipsi.TipsiConnectorProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration.PropertiesConfiguration;

public class AgentService implements Runnable{
    
    private static final Logger LOGGER = Logger.getLogger(AgentService.class.getName());

    private final String configPath;
    
    /**
     * Set by run and released by stop; null until run reaches their construction.
     */
    private TasksExecutorModule tasksExecutorModule;
    private EnvoyClient envoyClient;
    private ConnectorClientBootstrap clientBootstrap;
    private ClientWsProxyBootstrap wsProxyBootstrap;

    public AgentService(String configPath) {
        this.configPath = configPath;
    }

    @Override
    public void run() {
        try {
            Path configurationDirectory = Paths.get(configPath).toAbsolutePath();
            LOGGER.log(Level.INFO, "Beginning bootstrap of Obnevan Connector Agent. Configuration: {0}", configurationDirectory);
            LOGGER.info("Connector Agent version: " + getClass().getPackage().getImplementationTitle() + ":" + getClass().getPackage().getImplementationVersion() + ".");
            Configurator configurator = new Configurator(configurationDirectory);
            // Runs before any Configurator getter is called, so a plain proxyPassword in
            // proxy.properties has already been replaced by proxyPasswordHash when settings are
            // read; a failure here only logs a warning.
            encryptPasswords(configurationDirectory);
            ConfigurationDownloader configurationDownloader = new ConfigurationDownloader(configurationDirectory, getClass().getPackage().getImplementationVersion());
            LOGGER.info("Configuring logger.");
            Optional<LoggingConfiguration> loggingConfiguration = configurator.getLoggingConfiguration();
            // Logging is mandatory: without it bootstrap aborts through the catch below.
            if(!loggingConfiguration.isPresent()){
                throw new RuntimeException("Unable to configure logging. Stopping.");
            }    
            LoggingConfigurator.configure(loggingConfiguration.get());
            LOGGER.info("Logger configured.");
            LOGGER.info("Connector Agent version: " + getClass().getPackage().getImplementationTitle() + ":" + getClass().getPackage().getImplementationVersion() + ".");
            // A missing agent configuration becomes null, which every AgentConfiguration static
            // check treats as the feature being off.
            AgentConfiguration agentConfiguration = configurator.getAgentConfiguration().orElse(null);
            String certificate = null;
            // In USB proxy client mode no certificate is read, and the credentials carry a null
            // certificate.
            if (! AgentConfiguration.isUsbProxyClientMode(agentConfiguration)) {
                // A license key file triggers a download that writes the certificate and deletes
                // the key file; if the download fails while an old certificate exists, the old one
                // is kept.
                if (configurationDownloader.keyFileExists()) {
                    configurationDownloader.downloadCertificate(agentConfiguration);
                }
                if (!configurationDownloader.certificateExists()) {
                    throw new RuntimeException("Certificate not found. Stopping.");
                }
                List<String> certificates = Files.readAllLines(Paths.get(configPath, "certificate"));
                // The certificate file must hold exactly one line, which becomes the credential
                // value; an empty file or extra lines, blank ones included, abort bootstrap.
                if (certificates.size() != 1) {
                    throw new RuntimeException("Certificate file is invalid");
                }
                certificate = certificates.get(0);
            }
            Optional<DeploymentConfiguration> deploymentConfiguration = configurator.getDeploymentConfiguration();
            if(! deploymentConfiguration.isPresent()){
                throw new RuntimeException("Unable to configure. Stopping.");
            }
            Snmp4jLogging.configure();
            Set<String> localNetworks;
            // Client mode advertises only the configured USB network instead of the addresses
            // AddressResolver finds.
            if (AgentConfiguration.isUsbProxyClientMode(agentConfiguration)) {
                localNetworks = Collections.singleton(agentConfiguration.getUsbNetwork());
            } else {
                localNetworks = AddressResolver.getAddresses();
            }
            LOGGER.log(Level.INFO, "Local network addresses: {0}", localNetworks);
            // ImmutableMap.Builder.build throws on duplicate keys, so a local-address entry keyed
            // REMOTE_PANEL_ENABLED would abort bootstrap; the flag is sent as "true" or "false".
            ImmutableMap<String, String> additional = ImmutableMap.<String, String>builder()
                    .putAll(AddressResolver.getLocalAddresses())
                    .put(Constants.REMOTE_PANEL_ENABLED, Boolean.toString(AgentConfiguration.isRemotePanelEnabled(agentConfiguration)))
                    .build();
            AgentCredentials credentials = new AgentCredentials(certificate, getClass().getPackage().getImplementationVersion(), localNetworks, additional);
            LOGGER.config("Starting Obnevan Connector Agent.");
            envoyClient = new EnvoyClientImpl(DiscoveryExecutorProvider.get(), new SnmpConnectorProvider(), new TipsiConnectorProvider(), new HttpConnectorProvider());
            tasksExecutorModule = new TasksExecutorModule(envoyClient, ClientWsProxyAdapter.get(), AgentConfiguration.isRemotePanelEnabled(agentConfiguration));
            clientBootstrap = new ConnectorClientBootstrap(credentials, tasksExecutorModule, deploymentConfiguration.get().getServerUrl(), agentConfiguration);
            // The client bootstrap runs on its own thread, so run does not wait for it before
            // returning.
            new ThreadFactoryBuilder().build().newThread(clientBootstrap).start();
            if (AgentConfiguration.isUsbProxyEnabled(agentConfiguration)) {
                wsProxyBootstrap = new ClientWsProxyBootstrap();
                wsProxyBootstrap.start();
            }
            LOGGER.config("Obnevan Connector Agent started.");
        } catch(Exception e) {
            // Any failure is logged and rethrown wrapped, so the finished message below appears
            // only on success.
            LOGGER.log(Level.SEVERE, "Exception occurred during bootstrap", e);
            throw new RuntimeException("Exception occurred during bootstrap", e);
        }
        LOGGER.info("Finished bootstrap of Obnevan Connector Agent.");
    }

    /**
     * Rewrites proxy.properties so a plain proxyPassword is replaced by its encrypted
     * proxyPasswordHash; nothing is saved when no plain password is present, and any error is only
     * logged so bootstrap continues.
     */
    private void encryptPasswords(Path configurationDirectory) {
        try {
            PropertiesConfiguration config = new PropertiesConfiguration(configurationDirectory.resolve("proxy.properties").toFile());
            String proxyPassword = config.getString("proxyPassword");
            if(proxyPassword != null){
                config.setProperty("proxyPasswordHash", new PasswordEncrypter().encrypt(proxyPassword));
                config.clearProperty("proxyPassword");
                config.save();
            }
        } catch(Exception e){
            LOGGER.log(Level.WARNING, "Exception encrypting password in config", e);
        }
    }

    /**
     * Shuts components down in reverse order of creation: the optional USB proxy first, then the
     * connection, then the task executor, and finally the EnvoyClient they use.
     */
    public void stop() {
        LOGGER.info("Stopping Obnevan Connector Agent.");
        if (wsProxyBootstrap != null) {
            wsProxyBootstrap.stop();
        }
        clientBootstrap.stop();
        tasksExecutorModule.stop();
        envoyClient.shutdown();
        LOGGER.info("Obnevan Connector Agent stopped.");
    }
    
}
