/*
 * Immutable agent settings read from the agent configuration file; the static is-checks accept
 * null and answer false for it, so callers can pass a configuration that was absent.
 */
package com.obnevan.connector.client.configuration;

public final class AgentConfiguration {
    
    private final boolean remotePanelEnabled;
    private final boolean sslTrustAll;
    private final String proxyHost;
    private final String proxyUser;
    private final String proxyPassword;
    private final boolean usbProxyEnabled;
    private final boolean usbProxyClientMode;
    private final String usbNetwork;
    
    public AgentConfiguration(boolean remotePanelEnabled, boolean sslTrustAll, String proxyHost, String proxyUser, String proxyPassword, boolean usbProxyEnabled, boolean usbProxyClientMode, String usbNetwork) {
        this.remotePanelEnabled = remotePanelEnabled;
        this.sslTrustAll = sslTrustAll;
        this.proxyHost = proxyHost;
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
        this.usbProxyEnabled = usbProxyEnabled;
        this.usbProxyClientMode = usbProxyClientMode;
        this.usbNetwork = usbNetwork;
    }
    
    public String getProxyHost() {
        return proxyHost;
    }

    public String getProxyUser() {
        return proxyUser;
    }
    
    public String getProxyPassword() {
        return proxyPassword;
    }

    public static boolean isRemotePanelEnabled(AgentConfiguration configuration) {
        return configuration != null && configuration.remotePanelEnabled;
    }

    public static boolean isSslTrustAll(AgentConfiguration configuration) {
        return configuration != null && configuration.sslTrustAll;
    }
    
    /**
     * Proxying is on when the host is non-empty; the host must not be null, which the processor
     * ensures by defaulting it to an empty string.
     */
    public static boolean isProxyEnabled(AgentConfiguration configuration) {
        return configuration != null && !configuration.getProxyHost().isEmpty();
    }

    /**
     * Authentication needs both a non-empty user and a non-empty password; if either is empty, no
     * proxy credentials are sent.
     */
    public static boolean isProxyAuthRequired(AgentConfiguration configuration) {
        return configuration != null && !configuration.getProxyPassword().isEmpty() && !configuration.getProxyUser().isEmpty();
    }

    public static boolean isUsbProxyEnabled(AgentConfiguration configuration) {
        return configuration != null && configuration.usbProxyEnabled;
    }

    /**
     * In client mode the agent skips certificate loading and advertises only usbNetwork as its
     * local network.
     */
    public static boolean isUsbProxyClientMode(AgentConfiguration configuration) {
        return configuration != null && configuration.usbProxyClientMode;
    }

    public String getUsbNetwork() {
        return usbNetwork;
    }
    
}
