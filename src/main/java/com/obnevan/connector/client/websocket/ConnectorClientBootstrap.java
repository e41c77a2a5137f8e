/*
 * Keeps the agent connected by running a reconnect loop on whichever thread runs it. Every 20 s it
 * calls ConnectorClient.connect, but only while the connected flag is false; the client's state
 * listener sets that flag. stop() releases a one-count latch, which wakes the loop's wait early
 * and ends it, then closes the session if it is up.
 */
package com.obnevan.connector.client.websocket;

import com.obnevan.connector.api.v1.AgentCredentials;
import com.obnevan.connector.client.configuration.AgentConfiguration;
import com.obnevan.connector.client.task.TasksExecutorModule;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectorClientBootstrap implements Runnable {

    private static final int RECONNECT_INTERVAL = 20 * 1000;
    private static final Logger LOGGER = Logger.getLogger(ConnectorClient.class.getName());

    private final ConnectorClient connectorClient;
    private final AgentCredentials agentCredentials;
    private AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Count 1 means running; 0 means stopped. The latch serves both as the stop flag and as an
     * interruptible sleep.
     */
    private CountDownLatch stopLatch = new CountDownLatch(1);

    public ConnectorClientBootstrap(AgentCredentials agentCredentials, TasksExecutorModule tasksExecutorModule,
                                    String serverUrl, AgentConfiguration agentConfiguration) {
        this.agentCredentials = agentCredentials;
        connectorClient = new ConnectorClient(tasksExecutorModule, serverUrl,
                agentConfiguration, conn -> connected.set(conn) );
    }

    @Override
    public void run() {
        while (stopLatch.getCount() > 0) {
            try {
                if (!connected.get()) {
                    // Null is passed because ConnectorClient.connect does not read its session
                    // argument.
                    connectorClient.connect(null, agentCredentials);
                }
                // Returns early when stop() counts the latch down; otherwise waits 20 s, so
                // retries follow a failed attempt (which can itself block up to 60 s) by at least
                // 20 s.
                stopLatch.await(RECONNECT_INTERVAL, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                LOGGER.log(Level.SEVERE, "Interrupted!", e);
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public ConnectorClient getConnectorClient() {
        return connectorClient;
    }

    public void stop() {
        stopLatch.countDown();
        // Skips the close when no session is up; after a close, onClose resets the flag to false.
        if (connected.get()) {
            connectorClient.shutdown();
        }
    }

}
