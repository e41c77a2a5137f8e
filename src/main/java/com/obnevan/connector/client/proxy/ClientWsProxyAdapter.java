/*
 * Keeps a single shared registry of WebSocket sessions opened by remote agents, and relays query
 * and discovery tasks to them. connect records each session with one chosen IP address and one
 * broadcast network. sendQuery and sendBroadcastDiscovery send tasks through wsServer, so
 * setWsServer must be called before either. Each task is sent under a fresh UUID. reportResult
 * uses that UUID to route the agent's answer back to the waiting ExecutionContext or
 * DiscoveryMonitor. A timer pings every open session at a fixed rate for the adapter's whole
 * lifetime.
 */
package com.obnevan.connector.client.proxy;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMap;
import com.obnevan.connector.api.v1.AgentConnector;
import com.obnevan.connector.api.v1.AgentCredentials;
import com.obnevan.connector.api.v1.Constants;
import com.obnevan.connector.api.v1.TaskData;
import com.obnevan.connector.api.v1.TaskResponse;
import com.obnevan.connector.api.v1.TaskStateReferences;
import com.obnevan.connector.api.v1.TaskTypeReferences;
import com.obnevan.connector.client.task.DiscoveryTasksExecutor;
import com.obnevan.connector.client.task.ExecutionContext;
import com.obnevan.connector.client.task.UnableToStartTaskException;
import com.obnevan.envoy.api.client.ClientRequest;
import com.obnevan.envoy.api.client.ClientResponse;
import com.obnevan.envoy.api.client.discovery.ClientDiscoveryRequest;
import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.ParamValue;
import com.obnevan.envoy.api.common.discovery.AddressRange;
import com.obnevan.envoy.api.common.discovery.BroadcastRangeImpl;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.Session;

public final class ClientWsProxyAdapter {
    private static final Logger LOGGER = Logger.getLogger(ClientWsProxyAdapter.class.getName());
    private static final ClientWsProxyAdapter INSTANCE = new ClientWsProxyAdapter();
    /**
     * Milliseconds, so 20000; it serves as both the first delay and the period of the ping timer.
     */
    private static final int PING_INTERVAL = 20 * 1000;
    /**
     * SessionData does not override equals, so the set compares entries by identity. A session
     * that connects twice is held twice, and lookups take whichever entry the stream yields first.
     */
    private final Collection<SessionData> sessions = ConcurrentHashMap.newKeySet();
    /**
     * Not final; it stays null until setWsServer runs, and every task send goes through it.
     */
    private AgentConnector wsServer;
    /**
     * Maps the UUID of a proxied query to its context. The entry is removed only when a SUCCEEDED,
     * STOPPED or FAILED report arrives.
     */
    private final Map<String, ExecutionContext> contextMap = new ConcurrentHashMap<>();
    /**
     * Several UUIDs can map to the same monitor, one for each agent session that a broadcast
     * discovery was sent to.
     */
    private final Map<String, DiscoveryTasksExecutor.DiscoveryMonitor> contextDiscoveryMap = new ConcurrentHashMap<>();

    public static ClientWsProxyAdapter get() {
        return INSTANCE;
    }

    private ClientWsProxyAdapter() {
        Timer timer = new Timer();
        // The task runs on the timer's own thread while sessions may be changing, which the
        // concurrent key set tolerates. Sessions that are no longer open are skipped but stay
        // registered until closeSession removes them.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                sessions.forEach(s -> {
                    try {
                        if (s.getSession().isOpen()) {
                            // The ping payload is the session id encoded with the platform default
                            // charset.
                            s.getSession().getAsyncRemote().sendPing(ByteBuffer.wrap(s.getSessionId().getBytes()));
                        }
                    } catch (IOException e) {
                        LOGGER.log(Level.SEVERE, "Exception sending ping", e);
                    }
                });
            }
        }, PING_INTERVAL, PING_INTERVAL);
        // Cancels the ping timer when the JVM shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread(timer::cancel));
    }

    public void setWsServer(AgentConnector wsServer) {
        this.wsServer = wsServer;
    }

    public void connect(Session session, AgentCredentials credentials) {
        // The agent's IP is picked from the comma-separated AGENT_IP value by getIpAddress.
        String ip = getIpAddress(credentials.getAdditionalParams().get(Constants.AGENT_IP));
        String localNetwork = "169.254.255.255";
        // The fixed default is kept unless exactly one local network is given. With zero networks
        // or with several, the default is used.
        if (credentials.getLocalNetworks().size() == 1) {
            localNetwork = credentials.getLocalNetworks().iterator().next();
        }
        sessions.add(new SessionData(ip, localNetwork, session));
    }

    /**
     * Finds the agent whose registered IP equals the request's IP_ADDRESS and forwards the request
     * after rewriting it to the link-local address. The context is stored before sending, so a
     * fast reply can already be routed. If no session matches, the method throws and nothing is
     * stored.
     */
    public void sendQuery(ClientRequest data, ExecutionContext executionContext) throws UnableToStartTaskException {
        String ipAddress = ConfigParam.IP_ADDRESS.get(data.getConfigParams()).getValue();
        Optional<SessionData> sessionData = sessions.stream().filter(s -> Objects.equals(s.getIpAddress(), ipAddress)).findFirst();
        if (sessionData.isPresent()) {
            ClientRequest request = getLinkLocalClientRequest(data);
            String uuid = UUID.randomUUID().toString();
            contextMap.put(uuid, executionContext);
            wsServer.sendTask(sessionData.get().getSession(), new TaskData<>(uuid, TaskTypeReferences.QUERY, request));
            return;
        }
        throw new UnableToStartTaskException("Session assigned with IP " + ipAddress + " not found");
    }

    public void sendBroadcastDiscovery(ClientDiscoveryRequest data, DiscoveryTasksExecutor.DiscoveryMonitor monitor) {
        ImmutableCollection<AddressRange> ranges = data.getRange();
        // Only sessions whose registered IP lies in at least one requested range receive the
        // request. Each copy is narrowed to a single broadcast range, that session's local
        // network.
        sessions.stream().filter(s -> isSessionIpInRanges(ranges, s))
                .forEach(s -> {
                    ClientDiscoveryRequest request = new ClientDiscoveryRequest(
                            Collections.singleton(new BroadcastRangeImpl(s.getLocalNetwork())),
                            1L,
                            data.getTimeout(),
                            data.getInterval(),
                            data.getQueryParam(),
                            data.getRequestParams(),
                            data.getConfigParams());
                    String uuid = UUID.randomUUID().toString();
                    contextDiscoveryMap.put(uuid, monitor);
                    // The count goes up before the send, so the monitor's expected onFinish count
                    // includes this agent before its reply can arrive.
                    monitor.incrementSentProxyRequests();
                    wsServer.sendTask(s.getSession(), new TaskData<>(uuid, TaskTypeReferences.DISCOVER, request));
                });
    }

    /**
     * Works on a copy of the config. For example, {IP_ADDRESS: A, LINK_LOCAL_IP_ADDRESS: L,
     * HOSTNAME: h} becomes {IP_ADDRESS: L}, so the agent addresses the device by its link-local
     * IP.
     */
    private ClientRequest getLinkLocalClientRequest(ClientRequest clientRequest) {
        String linkLocalIp = ConfigParam.LINK_LOCAL_IP_ADDRESS.get(clientRequest.getConfigParams()).getValue();
        Map<ConfigParam, ParamValue> config = new HashMap<>(clientRequest.getConfigParams());
        config.remove(ConfigParam.LINK_LOCAL_IP_ADDRESS);
        config.remove(ConfigParam.HOSTNAME);
        config.put(ConfigParam.IP_ADDRESS, ConfigParam.IP_ADDRESS.getValidValue(linkLocalIp));
        return new ClientRequest(clientRequest.getParams(), config);
    }

    private boolean isSessionIpInRanges(ImmutableCollection<AddressRange> ranges, SessionData s) {
        return ranges.stream().anyMatch(r -> r.contains(s.getIpAddress()));
    }

    /**
     * Query contexts are checked first, and any id not found there is treated as a discovery. For
     * a query, the data is reported first, then progress, then the state. Terminal states end the
     * context and drop the mapping, and any other state just flushes. For a discovery, every state
     * except RUNNING counts as that agent finishing.
     */
    public void reportResult(Session session, TaskResponse<?> report) {
        Serializable data = report.getData();
        if (data instanceof ClientResponse) {
            // Responses are rewritten before routing, so both contexts and monitors see the
            // registered IP instead of the link-local one.
            data = updateIpAddressInResponse(session, (ClientResponse) data);
        }
        ExecutionContext executionContext = contextMap.get(report.getId());
        if (executionContext != null) {
            executionContext.reportResult(data);
            if (report.getProgress() != null) {
                executionContext.reportProgress(report.getProgress());
            }
            if (report.getState().equals(TaskStateReferences.SUCCEEDED)) {
                executionContext.succeeded();
                contextMap.remove(report.getId());
            } else if (report.getState().equals(TaskStateReferences.STOPPED)) {
                executionContext.stopped();
                contextMap.remove(report.getId());
            } else if (report.getState().equals(TaskStateReferences.FAILED)) {
                // On failure, the agent's data, usually its error text, becomes the exception
                // message.
                executionContext.failed(new RuntimeException(String.valueOf(data)));
                contextMap.remove(report.getId());
            } else {
                executionContext.flush();
            }
        } else {
            DiscoveryTasksExecutor.DiscoveryMonitor discoveryMonitor = contextDiscoveryMap.get(report.getId());
            if (data instanceof ClientResponse) {
                discoveryMonitor.onResult((ClientResponse) data);
            }
            if (!report.getState().equals(TaskStateReferences.RUNNING)) {
                discoveryMonitor.onFinish();
                contextDiscoveryMap.remove(report.getId());
            }
        }
    }

    /**
     * Reverses the rewrite done by getLinkLocalClientRequest. A response whose IP_ADDRESS is L
     * leaves with LINK_LOCAL_IP_ADDRESS L and IP_ADDRESS set to the sending session's registered
     * IP. If the session is not registered, get() throws NoSuchElementException.
     */
    private ClientResponse updateIpAddressInResponse(Session session, ClientResponse data) {
        String linkLocalIp = ConfigParam.IP_ADDRESS.get(data.getConfig()).getValue();
        String ipAddress = sessions.stream()
                .filter(s -> Objects.equals(s.getSessionId(), session.getId()))
                .findFirst()
                .map(SessionData::getIpAddress)
                .get();
        Map<ConfigParam, ParamValue> config = new HashMap<>(data.getConfig());
        config.put(ConfigParam.LINK_LOCAL_IP_ADDRESS, ConfigParam.LINK_LOCAL_IP_ADDRESS.getValidValue(linkLocalIp));
        config.put(ConfigParam.IP_ADDRESS, ConfigParam.IP_ADDRESS.getValidValue(ipAddress));
        return new ClientResponse(data.getValue(), ImmutableMap.copyOf(config));
    }

    public void closeSession(Session session) {
        // Removes every entry carrying this session id, including duplicates from repeated
        // connects.
        sessions.removeIf(s -> Objects.equals(s.getSessionId(), session.getId()));
    }

    private static String getIpAddress(String ips) {
        return Arrays.stream(ips.split(",")).filter(s -> !s.startsWith("169.254"))
                .sorted().findFirst()
                .orElse("127.0.0.1");
    }

    /**
     * Copies the session id at construction, so lookups and removal compare by id rather than by
     * Session object.
     */
    private static class SessionData {
        private String ipAddress;
        private String localNetwork;
        private String sessionId;
        private Session session;

        public SessionData(String ipAddress, String localNetwork, Session session) {
            this.ipAddress = ipAddress;
            this.localNetwork = localNetwork;
            this.sessionId = session.getId();
            this.session = session;
        }

        public String getIpAddress() {
            return ipAddress;
        }

        public String getLocalNetwork() {
            return localNetwork;
        }

        public String getSessionId() {
            return sessionId;
        }

        public Session getSession() {
            return session;
        }
    }
}
