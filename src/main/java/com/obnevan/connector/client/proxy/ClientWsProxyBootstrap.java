package com.obnevan.connector.client.proxy;

import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.DeploymentException;

import org.glassfish.tyrus.server.Server;

/** Serves {@link ConnectorClientServer} at /connector/v1 for the agents that use this one as their USB proxy. */
public class ClientWsProxyBootstrap {

    public static final int PORT = 8025;

    private static final Logger LOGGER = Logger.getLogger(ClientWsProxyBootstrap.class.getName());

    private final Server server = new Server("0.0.0.0", PORT, "/", Collections.emptyMap(), ConnectorClientServer.class);

    public void start() throws DeploymentException {
        server.start();
        LOGGER.log(Level.INFO, "USB proxy listening on port {0}", PORT);
    }

    public void stop() {
        server.stop();
    }
}
