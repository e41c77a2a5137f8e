/*
 * Declares the four calls made on one WebSocket session: connect with agent credentials, send a
 * task, cancel a task by its id, and report a task's response.
 */
package com.obnevan.connector.api.v1;

import javax.websocket.Session;

public interface AgentConnector {

    void connect(Session session, AgentCredentials credentials);

    void sendTask(Session session, TaskData<?> taskData);

    void cancel(Session session, String taskId);

    void reportResult(Session session, TaskResponse<?> report);
}
