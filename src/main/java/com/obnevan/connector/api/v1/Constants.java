/*
 * Shared string keys; AgentService uses REMOTE_PANEL_ENABLED to key the remote panel flag in the
 * credentials' additional map.
 */
package com.obnevan.connector.api.v1;

public class Constants {   

    public static final String ALL_TASKS = "ALL_TASKS";
    public static final String SHUTDOWN = "SHUTDOWN";

    public static final String AGENT_IP = "AGENT_IP";
    public static final String AGENT_HOSTNAME = "AGENT_HOSTNAME";
    public static final String REMOTE_PANEL_ENABLED = "REMOTE_PANEL_ENABLED";

}
