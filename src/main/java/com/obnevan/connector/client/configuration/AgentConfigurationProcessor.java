/*
 * Maps a parsed configuration tree into an AgentConfiguration, applying one shared mapping both to
 * the agent.config file and to the legacy proxy.properties file. newPreparedNode first declares
 * every property, then returns a creation function that checks each one as optional. If every
 * check passes, that function fills in defaults and builds the configuration; otherwise it yields
 * an empty result.
 */
package com.obnevan.connector.client.configuration;

import com.obnevan.connector.client.configuration.tree.CreationContext;
import com.obnevan.connector.client.configuration.tree.NodeProperty;
import com.obnevan.connector.client.configuration.tree.PreparationContext;
import com.obnevan.connector.client.configuration.tree.PreparedNode;
import com.obnevan.connector.client.configuration.tree.TreeMapping;

import java.nio.file.Paths;
import java.util.Optional;

final class AgentConfigurationProcessor {
    
    public static final ConfigurationProcessor<AgentConfiguration> PROCESSOR = new ConfigurationProcessor<>(Paths.get("agent.config"), new ConfigMapping(), false);
    public static final ConfigurationProcessor<AgentConfiguration> PROCESSOR_LEGACY = new ConfigurationProcessor<>(Paths.get("proxy.properties"), new ConfigMapping(), false);
    
    private AgentConfigurationProcessor() { }
    
    private static class ConfigMapping implements TreeMapping<AgentConfiguration> {
        
        @Override
        public PreparedNode<AgentConfiguration> newPreparedNode(PreparationContext context) {
            NodeProperty<Boolean> remotePanelEnabled = context.prepareValueProperty("remotePanel", Boolean::valueOf);
            NodeProperty<Boolean> sslTrustAll = context.prepareValueProperty("sslTrustAll", Boolean::valueOf);
            NodeProperty<String> proxyHost = context.prepareStringProperty("proxyHost");
            NodeProperty<String> proxyUser = context.prepareStringProperty("proxyUser");
            // Both the encrypted proxyPasswordHash and the plain proxyPassword are read; the hash
            // wins when present, so a file rewritten by AgentService's encryption step and an
            // unconverted one both work.
            NodeProperty<String> proxyPassword = context.prepareEncryptedProperty("proxyPasswordHash");
            NodeProperty<String> proxyPasswordPlain = context.prepareStringProperty("proxyPassword");
            NodeProperty<Boolean> usbProxyEnabled = context.prepareValueProperty("usbProxyEnabled", Boolean::valueOf);
            NodeProperty<Boolean> usbProxyClientMode = context.prepareValueProperty("usbProxyClientMode", Boolean::valueOf);
            NodeProperty<String> usbNetwork = context.prepareStringProperty("usbNetwork");
            return (CreationContext c) -> {
                // Non-short-circuit &= evaluates every constraint even after one fails, so each
                // property is still checked against the context.
                boolean valid = true;
                valid &= Constraints.optional(c, remotePanelEnabled);
                valid &= Constraints.optional(c, sslTrustAll);
                valid &= Constraints.optional(c, proxyHost);
                valid &= Constraints.optional(c, proxyUser);
                valid &= Constraints.optional(c, proxyPassword);
                valid &= Constraints.optional(c, proxyPasswordPlain);
                valid &= Constraints.optional(c, usbProxyEnabled);
                valid &= Constraints.optional(c, usbProxyClientMode);
                valid &= Constraints.optional(c, usbNetwork);
                if(valid){
                    String host = proxyHost.getValue().orElse("");
                    if(! host.isEmpty() && ! host.startsWith("http")){
                        host = "http://" + host;
                    }
                    // Absent values default to false, to empty strings, or to a fixed USB network,
                    // so no field is ever null and the null-sensitive checks in AgentConfiguration
                    // hold.
                    return Optional.of(new AgentConfiguration(
                            remotePanelEnabled.getValue().orElse(false),
                            sslTrustAll.getValue().orElse(false),
                            host,
                            proxyUser.getValue().orElse(""),
                            proxyPassword.getValue().orElse(proxyPasswordPlain.getValue().orElse("")),
                            usbProxyEnabled.getValue().orElse(false),
                            usbProxyClientMode.getValue().orElse(false),
                            usbNetwork.getValue().orElse("169.254.255.255")));
                }else{
                    return Optional.empty();
                }
            };
        }
        
    }
    
}
