/*
 * Acts as the agent's WebSocket client endpoint. It opens a session to serverUrl plus
 * "/connector/v1", optionally through a proxy, and sends the credentials as the first message.
 * Decoded task messages are handed to TasksExecutorModule, and text messages cancel tasks or end
 * the process. Task results go back as Java-serialized binary frames. The session field is shared
 * state: connect sets it, onClose clears it, and reportResult and shutdown read it.
 * ConnectionStateListener is told of every connect outcome and close, which lets a caller decide
 * when to reconnect.
 */
package com.obnevan.connector.client.websocket;

import com.obnevan.connector.api.v1.AgentConnector;
import com.obnevan.connector.api.v1.AgentCredentials;
import com.obnevan.connector.api.v1.Constants;
import com.obnevan.connector.api.v1.TaskData;
import com.obnevan.connector.api.v1.TaskResponse;
import com.obnevan.connector.api.v1.encoder.CredentialsEncoder;
import com.obnevan.connector.api.v1.encoder.TaskDataEncoder;
import com.obnevan.connector.api.v1.encoder.TaskResponseEncoder;
import com.obnevan.connector.client.configuration.AgentConfiguration;
import com.obnevan.connector.client.task.TasksExecutorModule;
import com.obnevan.connector.client.task.UnableToStartTaskException;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.Session;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.ssl.SSLContextBuilder;
import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.client.ClientProperties;
import org.glassfish.tyrus.client.SslEngineConfigurator;
import org.glassfish.tyrus.container.jdk.client.JdkClientContainer;

import static java.util.logging.Level.INFO;
import static java.util.logging.Level.SEVERE;
import static java.util.logging.Level.WARNING;

/**
 * The encoder and decoder lists let Tyrus route each incoming frame by decoded type: TaskData goes
 * to sendTask and a plain String to cancel.
 */
@ClientEndpoint(encoders = {CredentialsEncoder.class, TaskDataEncoder.class, TaskResponseEncoder.class},
        decoders = {CredentialsEncoder.class, TaskDataEncoder.class, TaskResponseEncoder.class})
public class ConnectorClient implements AgentConnector {

    // 60000 ms, used both as the longest wait for the handshake and as the session's idle timeout.
    private static final int SESSION_IDLE_TIMEOUT = 60 * 1000;
    private static final Logger LOGGER = Logger.getLogger(ConnectorClient.class.getName());
    private final TasksExecutorModule tasksExecutorModule;
    private final String serverUrl;
    private final AgentConfiguration agentConfiguration;
    private final ConnectionStateListener connectionStateListener;
    private Session session;


    public ConnectorClient(TasksExecutorModule tasksExecutorModule, String serverUrl,
                           AgentConfiguration agentConfiguration, ConnectionStateListener connectionStateListener) {
        this.tasksExecutorModule = tasksExecutorModule;
        this.serverUrl = serverUrl;
        this.agentConfiguration = agentConfiguration;
        this.connectionStateListener = connectionStateListener;
    }

    @Override
    public void connect(Session session, AgentCredentials credentials) {
        LOGGER.info("Trying to connect");
        ClientManager client = ClientManager.createClient(JdkClientContainer.class.getName());
        if (AgentConfiguration.isSslTrustAll(agentConfiguration)) {
            try {
                SSLContext sslCtx = SSLContextBuilder.create()
                        .loadTrustMaterial(TrustAllStrategy.INSTANCE).build();
                SslEngineConfigurator sslEngineConfigurator = new SslEngineConfigurator(sslCtx, true, false, false);
                sslEngineConfigurator.setHostnameVerifier(new NoopHostnameVerifier());
                client.getProperties().put(ClientProperties.SSL_ENGINE_CONFIGURATOR, sslEngineConfigurator);
            } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
                LOGGER.log(WARNING, "Exception configuring SSL support", e);
            }
        }
        // Lets the handshake follow HTTP redirects from the server.
        client.getProperties().put(ClientProperties.REDIRECT_ENABLED, true);
        if (AgentConfiguration.isProxyEnabled(agentConfiguration)) {
            LOGGER.info(() -> "Connecting via proxy: " + agentConfiguration.getProxyHost());
            client.getProperties().put(ClientProperties.PROXY_URI, agentConfiguration.getProxyHost());
            if (AgentConfiguration.isProxyAuthRequired(agentConfiguration)) {
                // The header value is "Basic " plus Base64 of the UTF-8 "user:password" string;
                // for user "a" and password "b", "a:b" becomes "YTpi".
                final String authData = agentConfiguration.getProxyUser() + ":" + agentConfiguration.getProxyPassword();
                Map<String, String> proxyHeaders = new HashMap<>();
                proxyHeaders.put("Proxy-Authorization", "Basic "
                        + Base64.getEncoder().encodeToString(authData.getBytes(Charset.forName("UTF-8"))));
                client.getProperties().put(ClientProperties.PROXY_HEADERS, proxyHeaders);
            }
        }
        try {
            final String serverAddress = serverUrl + "/connector/v1";
            LOGGER.info(() -> "Connecting to: " + serverAddress);
            // Passing this registers this instance as the endpoint, so its annotated methods
            // receive the session's messages and close event.
            Future<Session> sessionFuture = client.asyncConnectToServer(this, new URI(serverAddress));
            try {
                // Blocks the calling thread for up to 60 s waiting for the handshake.
                this.session = sessionFuture.get(SESSION_IDLE_TIMEOUT, TimeUnit.MILLISECONDS);
                this.session.setMaxIdleTimeout(SESSION_IDLE_TIMEOUT);
                // Credentials must be the first frame sent; it is encoded by CredentialsEncoder.
                this.session.getBasicRemote().sendObject(credentials);
                // Reports the real open state, so a session that closed right after the
                // credentials were sent is reported as disconnected.
                connectionStateListener.onStateChange(this.session.isOpen());
                if (this.session.isOpen()) {
                    LOGGER.info("Successfully connected");
                }
            } catch (TimeoutException e) {
                LOGGER.info(() -> "Could not connect to the server for" + SESSION_IDLE_TIMEOUT + " ms. Connecting thread will be interrupted.");
                // cancel(true) interrupts the connect attempt; the listener is not notified, so
                // the session field and connected state keep whatever they held before.
                sessionFuture.cancel(true);
            }
        } catch (Exception e) {
            // Covers a bad URI, handshake failures and encoding or send errors; a session that did
            // open is closed so that a half-set-up connection is not left behind.
            LOGGER.log(Level.SEVERE, "Cannot connect to server", e);
            if (this.session != null && this.session.isOpen()) {
                shutdown();
            }
        }
    }

    @Override
    @OnMessage
    public void sendTask(Session session, TaskData<?> data) {
        try {
            LOGGER.log(INFO, () -> "Received task: " + data.getId() + ": " + data.getType());
            // This instance is passed as the AgentConnector, so task results come back through
            // reportResult.
            tasksExecutorModule.startTask(data, this);
        } catch (UnableToStartTaskException e) {
            LOGGER.log(SEVERE, "Exception starting task", e);
        }
    }

    @Override
    @OnMessage
    public void cancel(Session session, String taskId) {
        LOGGER.log(INFO, () -> "Cancelling task: " + taskId);
        // Objects.equals is null-safe, so a null id falls through to cancelTask, where the map
        // lookup finds nothing.
        if (Objects.equals(Constants.SHUTDOWN, taskId)) {
            LOGGER.log(WARNING, "Received shutdown command");
            // Ends the whole JVM with status 0, not just this connection.
            Runtime.getRuntime().exit(0);
        } else if (Objects.equals(Constants.ALL_TASKS, taskId)) {
            tasksExecutorModule.cancelAllTasks();
        } else {
            tasksExecutorModule.cancelTask(taskId);
        }
    }

    @Override
    public void reportResult(Session session, TaskResponse<?> report) {
        LOGGER.log(INFO, () -> "Reporting result for task: " + report.getId() + ": " + report.getState());
        // Reads the field once into a local, so a concurrent onClose that nulls it cannot cause a
        // NullPointerException between the check and the send.
        Session current = this.session;
        if (current == null) {
            LOGGER.log(WARNING, () -> "Not connected, result of task " + report.getId() + " dropped");
            return;
        }
        // Bypasses the registered encoders: the report is Java-serialized and sent asynchronously,
        // so a failed send is not seen here.
        current.getAsyncRemote().sendBinary(ByteBuffer.wrap(SerializationUtils.serialize(report)));
    }

    @OnClose
    public void onClose(Session session, CloseReason closeReason) {
        LOGGER.log(SEVERE, () -> String.format("Session %s close because of %s", session.getId(), closeReason));
        // Reporting false here is what makes ConnectorClientBootstrap try connect again on its
        // next pass.
        connectionStateListener.onStateChange(false);
        this.session = null;
    }

    public void shutdown() {
        LOGGER.info("Shutting down");
        if (session != null && session.isOpen()) {
            try {
                // A normal close also fires onClose, which clears the session and notifies the
                // listener.
                session.close(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, "Agent shutdown"));
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Exception closing session", e);
            }
        }
    }

    @FunctionalInterface
    public interface ShutdownHandler {
        void call();
    }

    @FunctionalInterface
    public interface ConnectionStateListener {
        void onStateChange(boolean connected);
    }
}
