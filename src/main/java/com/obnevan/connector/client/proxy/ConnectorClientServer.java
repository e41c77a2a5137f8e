/*
 * Serves as the WebSocket endpoint at /connector/v1, where agents connect. Incoming credentials
 * and task reports are decoded and passed to the shared ClientWsProxyAdapter, and outgoing tasks
 * and cancellations are sent back asynchronously. The constructor registers the instance as the
 * adapter's sender.
 */
package com.obnevan.connector.client.proxy;

import com.obnevan.connector.api.v1.AgentConnector;
import com.obnevan.connector.api.v1.AgentCredentials;
import com.obnevan.connector.api.v1.TaskData;
import com.obnevan.connector.api.v1.TaskResponse;
import com.obnevan.connector.api.v1.encoder.CredentialsEncoder;
import com.obnevan.connector.api.v1.encoder.TaskDataEncoder;
import com.obnevan.connector.api.v1.encoder.TaskResponseEncoder;

import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint(
        value = "/connector/v1",
        encoders = {CredentialsEncoder.class, TaskDataEncoder.class, TaskResponseEncoder.class},
        decoders = {CredentialsEncoder.class, TaskDataEncoder.class, TaskResponseEncoder.class})
public final class ConnectorClientServer implements AgentConnector {
    private ClientWsProxyAdapter adapter = ClientWsProxyAdapter.get();

    public ConnectorClientServer() {
        // With the default javax.websocket configurator, an endpoint instance is created per
        // connection. Each new connection therefore replaces the adapter's sender with its own
        // instance.
        adapter.setWsServer(this);
    }

    // The two @OnMessage methods are told apart by the decoded parameter type, AgentCredentials
    // here and TaskResponse below.
    @OnMessage
    @Override
    public void connect(Session session, AgentCredentials credentials) {
        adapter.connect(session, credentials);
    }

    @Override
    public void sendTask(Session session, TaskData<?> taskData) {
        session.getAsyncRemote().sendObject(taskData);
    }

    @Override
    public void cancel(Session session, String taskId) {
        // Cancellation is sent as the bare task id in a text frame, not as an encoded object.
        session.getAsyncRemote().sendText(taskId);
    }

    @OnMessage
    @Override
    public void reportResult(Session session, TaskResponse<?> report) {
        adapter.reportResult(session, report);
    }

    @OnClose
    public void closeSession(Session session) {
        adapter.closeSession(session);
    }
}
