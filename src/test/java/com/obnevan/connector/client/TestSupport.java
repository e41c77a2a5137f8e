/*
 * Provides the peers an agent talks to in these tests, plus helpers that build agent folders and
 * requests. Commander is a websocket endpoint: start binds it to a free local port and publishes
 * its ws URL. Login messages are queued for credentials(), and task responses are queued by task
 * id so that send, cancel, untilEnd, last and run can drive a task and wait for its end over the
 * session of the latest login. SnmpDevice answers SNMP GETs from a value table, http serves a
 * fixed reply while recording paths, and folder, write and config build the files and config maps
 * an agent and its requests read.
 */
package com.obnevan.connector.client;

import com.obnevan.connector.api.v1.AgentCredentials;
import com.obnevan.connector.api.v1.TaskData;
import com.obnevan.connector.api.v1.TaskResponse;
import com.obnevan.connector.api.v1.TaskStateReferences;
import com.obnevan.connector.api.v1.TaskTypeReference;
import com.obnevan.connector.api.v1.encoder.CredentialsEncoder;
import com.obnevan.connector.api.v1.encoder.TaskDataEncoder;
import com.obnevan.connector.api.v1.encoder.TaskResponseEncoder;
import com.obnevan.envoy.api.client.ClientRequest;
import com.obnevan.envoy.api.client.ClientResponse;
import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.ParamValue;
import com.obnevan.envoy.api.common.snmp.SnmpParam;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.websocket.OnMessage;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.glassfish.tyrus.server.Server;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertNotNull;

/** Stand-ins for the hosts an agent talks to (commanding server, SNMP and HTTP devices) and agent folders. */
public final class TestSupport {

    /**
     * Written into the certificate file by folder(); the tests expect the agent to report it on
     * login.
     */
    static final String CERTIFICATE = "CERT-1";
    static final String USER = "operator";
    static final String AUTH = "auth-secret";
    static final String PRIV = "priv-secret";
    static final OID SYS_OBJECT_ID = new OID("1.3.6.1.2.1.1.2.0");
    static final OID SYS_NAME = new OID("1.3.6.1.2.1.1.5.0");
    /**
     * Upper bound on each wait for a login or a task response before the test fails.
     */
    private static final long WAIT_SECONDS = 30;

    private TestSupport() { }

    /** The commanding server: keeps credentials, responses by task id and the session of the last agent that logged in. */
    @ServerEndpoint(value = "/connector/v1",
            encoders = {CredentialsEncoder.class, TaskDataEncoder.class, TaskResponseEncoder.class},
            decoders = {CredentialsEncoder.class, TaskDataEncoder.class, TaskResponseEncoder.class})
    public static class Commander {
        // Static because the websocket container, not the tests, creates Commander instances, and
        // this state must be shared between those instances and the test code.
        private static final BlockingQueue<AgentCredentials> CREDENTIALS = new LinkedBlockingQueue<>();
        // One queue per task id, created on first use by whichever comes first, the message
        // handler or a waiting test.
        private static final Map<String, BlockingQueue<TaskResponse<?>>> RESPONSES = new ConcurrentHashMap<>();
        // Volatile because a container thread sets it and test threads read it; each new login
        // replaces it.
        private static volatile Session session;
        private static Server server;
        static String url;

        static void start() throws Exception {
            // The statics outlive stop(), so leftovers from an earlier test class are dropped
            // here.
            CREDENTIALS.clear();
            RESPONSES.clear();
            int port = freePort();
            // Context path / plus the endpoint value serves the endpoint at /connector/v1 on the
            // chosen port.
            server = new Server("127.0.0.1", port, "/", null, Commander.class);
            server.start();
            url = "ws://127.0.0.1:" + port;
        }

        static void stop() {
            server.stop();
        }

        @OnMessage
        public void credentials(Session agent, AgentCredentials credentials) {
            // The session is stored before the credentials are queued, so a test returning from
            // credentials() can already send.
            session = agent;
            CREDENTIALS.add(credentials);
        }

        @OnMessage
        public void response(Session agent, TaskResponse<?> response) {
            queue(response.getId()).add(response);
        }

        static AgentCredentials credentials() throws InterruptedException {
            // poll returns null once the wait expires, and the assert turns that into a test
            // failure.
            AgentCredentials credentials = CREDENTIALS.poll(WAIT_SECONDS, SECONDS);
            assertNotNull("no agent logged in", credentials);
            return credentials;
        }

        static String send(TaskTypeReference type, Serializable data) throws Exception {
            String id = UUID.randomUUID().toString();
            // Needs an earlier login, because session stays null until the first credentials
            // arrive.
            session.getBasicRemote().sendObject(new TaskData<>(id, type, data));
            return id;
        }

        static void cancel(String id) throws IOException {
            // Cancels are plain text, either one task id or ALL_TASKS, whereas tasks go through
            // the TaskData encoder.
            session.getBasicRemote().sendText(id);
        }

        /** The responses of a task, up to the one that ends it. */
        static List<TaskResponse<?>> untilEnd(String id) throws InterruptedException {
            List<TaskResponse<?>> responses = new ArrayList<>();
            TaskResponse<?> response;
            do {
                response = queue(id).poll(WAIT_SECONDS, SECONDS);
                assertNotNull("task " + id + " did not end", response);
                responses.add(response);
            } while (TaskStateReferences.RUNNING.equals(response.getState()));
            return responses;
        }

        static TaskResponse<?> last(String id) throws InterruptedException {
            List<TaskResponse<?>> responses = untilEnd(id);
            return responses.get(responses.size() - 1);
        }

        static TaskResponse<?> run(TaskTypeReference type, Serializable data) throws Exception {
            return last(send(type, data));
        }

        private static BlockingQueue<TaskResponse<?>> queue(String id) {
            // A response that arrives before anyone waits creates the queue itself, so no response
            // is lost.
            return RESPONSES.computeIfAbsent(id, k -> new LinkedBlockingQueue<>());
        }
    }

    /**
     * An SNMP device on port 161 of its addresses: answers GETs from loopback peers, v1 community "public" or the
     * v3 user (own USM), always from its first address (so one can listen on the broadcast address too).
     */
    static final class SnmpDevice implements CommandResponder, Closeable {
        /**
         * Answers by OID; a requested OID missing from this map gets a Null value.
         */
        private final Map<OID, Variable> values = new HashMap<>();
        private final Snmp snmp;
        /**
         * Transport of the first address; every reply leaves through it.
         */
        private final DefaultUdpTransportMapping replyTransport;

        SnmpDevice(String name, String... addresses) throws IOException {
            values.put(SYS_OBJECT_ID, new OID("1.3.6.1.4.1.99999"));
            values.put(SYS_NAME, new OctetString(name));
            // Adds the default auth and privacy protocols to a singleton shared by every device.
            SecurityProtocols.getInstance().addDefaultProtocols();
            USM usm = new USM(SecurityProtocols.getInstance(),
                    new OctetString(MPv3.createLocalEngineID(new OctetString(name))), 0);
            usm.addUser(new OctetString(USER), new UsmUser(new OctetString(USER),
                    AuthSHA.ID, new OctetString(AUTH), PrivAES128.ID, new OctetString(PRIV)));
            MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
            dispatcher.addMessageProcessingModel(new MPv1());
            dispatcher.addMessageProcessingModel(new MPv3(usm));
            snmp = new Snmp(dispatcher);
            // The second argument, true, allows address reuse, so another socket may bind the same
            // address and port.
            replyTransport = new DefaultUdpTransportMapping(new UdpAddress(addresses[0] + "/161"), true);
            snmp.addTransportMapping(replyTransport);
            // Extra addresses only listen; their requests are still answered through
            // replyTransport.
            for (int i = 1; i < addresses.length; i++) {
                snmp.addTransportMapping(new DefaultUdpTransportMapping(new UdpAddress(addresses[i] + "/161"), true));
            }
            snmp.addCommandResponder(this);
            snmp.listen();
        }

        @Override
        @SuppressWarnings("unchecked")
        public void processPdu(CommandResponderEvent event) {
            PDU request = event.getPDU();
            boolean v1 = event.getMessageProcessingModel() == MPv1.ID;
            // Ignores non-GET requests, peers off loopback, and v1 requests whose community is not
            // public. Since && binds tighter than ||, the community check applies only to v1.
            if (request == null || request.getType() != PDU.GET
                    || !((UdpAddress) event.getPeerAddress()).getInetAddress().isLoopbackAddress()
                    || v1 && !"public".equals(new String(event.getSecurityName(), UTF_8))) {
                return;
            }
            // The clone keeps the request id and bindings, so only the type and the values change.
            PDU response = (PDU) request.clone();
            response.setType(PDU.RESPONSE);
            for (VariableBinding binding : response.getVariableBindings()) {
                // E.g. SYS_NAME gets the device name, and SYS_OBJECT_ID gets the OID set in the
                // constructor.
                binding.setVariable(values.getOrDefault(binding.getOid(), new Null()));
            }
            // Whichever transport received the request, the reply goes out through the first
            // address's transport.
            event.getStateReference().setTransportMapping(replyTransport);
            try {
                event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                        event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response,
                        event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
            } catch (MessageException e) {
                throw new IllegalStateException(e);
            }
            // Marks the event handled once the reply has been sent.
            event.setProcessed(true);
        }

        @Override
        public void close() throws IOException {
            snmp.close();
        }
    }

    /** An HTTP server answering every request with the status and body; it keeps the paths asked. */
    static HttpServer http(String host, int port, int status, String body, List<String> paths) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", exchange -> {
            // The path is recorded before answering, so the caller's list holds it once the reply
            // arrives.
            paths.add(exchange.getRequestURI().getPath());
            byte[] bytes = body.getBytes(UTF_8);
            // The length is in bytes of the UTF-8 body, e.g. 7 for "refused".
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick a free port; the socket closes on return so the caller can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /** An agent folder: logging, deployment for the server, agent.config lines if any, the certificate if asked. */
    static Path folder(File dir, String serverUrl, boolean certificate, String... agentConfig) throws IOException {
        Path path = dir.toPath();
        write(path, "logging.config", "level=INFO");
        // The agent finds the commanding server through this serverUrl entry.
        write(path, "deployment.config", "serverUrl=" + serverUrl);
        if (agentConfig.length > 0) {
            // agent.config is written only when lines are given, one per line.
            write(path, "agent.config", String.join("\n", agentConfig));
        }
        if (certificate) {
            // Without this file the start tests see the agent either fail or ask the licence
            // server.
            write(path, "certificate", CERTIFICATE);
        }
        return path;
    }

    static void write(Path dir, String file, String text) throws IOException {
        // Overwrites any existing file, which lets the start tests break one file that folder()
        // wrote.
        Files.write(dir.resolve(file), text.getBytes(UTF_8));
    }

    static AgentService start(Path dir) {
        AgentService agent = new AgentService(dir.toString());
        // The start tests expect run to return once start-up is done and to throw when it fails.
        agent.run();
        return agent;
    }

    /** Config from pairs of ConfigParam and string value. */
    static Map<ConfigParam, ParamValue> config(Object... pairs) {
        Map<ConfigParam, ParamValue> config = new HashMap<>();
        // Pairs in order: an even index holds a ConfigParam and the next index holds its string,
        // e.g. SNMP_VERSION then "SNMP_V1". An odd count fails on the missing string.
        for (int i = 0; i < pairs.length; i += 2) {
            ConfigParam<?> param = (ConfigParam<?>) pairs[i];
            // getValidValue turns the string into the param's own value type.
            config.put(param, param.getValidValue((String) pairs[i + 1]));
        }
        return config;
    }

    static ClientRequest snmpQuery(Object... config) {
        // Always asks for SYS_NAME; the pairs become the request's config.
        return new ClientRequest(Collections.<Param>singletonList(new SnmpParam(SYS_NAME)), config(config));
    }

    /** The only value of a ClientResponse. */
    static Object value(Serializable response) {
        // Takes the first entry of the value map and throws if the map is empty.
        return ((ClientResponse) response).getValue().values().iterator().next().getValue();
    }

    static Object configValue(Serializable response, ConfigParam<?> param) {
        // Reads one param's value from the config echoed in the response, e.g. IP_ADDRESS in the
        // discovery test.
        return param.get(((ClientResponse) response).getConfig()).getValue();
    }
}
