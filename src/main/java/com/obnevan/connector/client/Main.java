package com.obnevan.connector.client;

/** Starts the agent on the configuration folder given as the only argument; it stops when the JVM shuts down. */
public final class Main {

    private Main() {}

    public static void main(String[] args) {
        AgentService agentService = new AgentService(args[0]);
        agentService.run();
        Runtime.getRuntime().addShutdownHook(new Thread(agentService::stop));
    }
}
