// Stand-in for the commanding server (the real one cannot be had here and is not rebuilt): serves /connector/v1,
// prints the agents' credentials and task responses, and sends the tasks typed on standard input.
// Run: java -cp target/connector-agent-1.0.0.jar stubs/ConsoleServer.java <port>

import com.google.common.net.InetAddresses;
import com.obnevan.connector.api.v1.AgentCredentials;
import com.obnevan.connector.api.v1.TaskData;
import com.obnevan.connector.api.v1.TaskResponse;
import com.obnevan.connector.api.v1.TaskTypeReference;
import com.obnevan.connector.api.v1.TaskTypeReferences;
import com.obnevan.connector.api.v1.encoder.CredentialsEncoder;
import com.obnevan.connector.api.v1.encoder.TaskDataEncoder;
import com.obnevan.connector.api.v1.encoder.TaskResponseEncoder;
import com.obnevan.connector.api.v1.remotepanel.HttpRequestDto;
import com.obnevan.connector.api.v1.remotepanel.HttpResponseDto;
import com.obnevan.envoy.api.client.ClientRequest;
import com.obnevan.envoy.api.client.ClientResponse;
import com.obnevan.envoy.api.client.discovery.ClientDiscoveryRequest;
import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.ParamValue;
import com.obnevan.envoy.api.common.SnmpVersion;
import com.obnevan.envoy.api.common.discovery.AddressRange;
import com.obnevan.envoy.api.common.discovery.BroadcastRangeImpl;
import com.obnevan.envoy.api.common.discovery.IpRangeImpl;
import com.obnevan.envoy.api.common.http.HttpParam;
import com.obnevan.envoy.api.common.http.HttpRequest;
import com.obnevan.envoy.api.common.snmp.SnmpParam;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.glassfish.tyrus.server.Server;
import org.snmp4j.smi.OID;

public class ConsoleServer {

    static final Set<Session> SESSIONS = ConcurrentHashMap.newKeySet();

    static final String HELP = String.join("\n",
            "commands:",
            "  query-snmp <ip> <oid> [community]",
            "  query-snmp3 <ip> <oid> <user> [authPassword [privPassword]]",
            "  query-http <host> <path>",
            "  query-link <agentIp> <linkLocalIp> <oid> [community]",
            "  discover <fromIp> <toIp> <oid> [community]",
            "  discover-broadcast <broadcastAddress> <oid> [community]",
            "  panel <METHOD> <url>",
            "  cancel <taskId> | ALL_TASKS | SHUTDOWN");

    @ServerEndpoint(value = "/connector/v1",
            encoders = {CredentialsEncoder.class, TaskDataEncoder.class, TaskResponseEncoder.class},
            decoders = {CredentialsEncoder.class, TaskDataEncoder.class, TaskResponseEncoder.class})
    public static class Endpoint {

        @OnOpen
        public void open(Session session) {
            SESSIONS.add(session);
            System.out.println("session " + session.getId() + " opened");
        }

        @OnClose
        public void close(Session session) {
            SESSIONS.remove(session);
            System.out.println("session " + session.getId() + " closed");
        }

        @OnMessage
        public void credentials(Session session, AgentCredentials c) {
            System.out.println("credentials from session " + session.getId() + ": certificate " + c.getCertificate()
                    + ", version " + c.getVersion() + ", local networks " + c.getLocalNetworks()
                    + ", additional params " + c.getAdditionalParams());
        }

        @OnMessage
        public void response(Session session, TaskResponse<?> r) {
            Object data = r.getData();
            String text;
            if (data instanceof byte[]) {
                HttpResponseDto http = HttpResponseDto.deserialize((byte[]) data);
                text = "status " + http.getStatus() + ", headers " + http.getHeaders() + ", body:\n"
                        + (http.getBody() == null ? "" : new String(http.getBody(), StandardCharsets.UTF_8));
            } else {
                text = String.valueOf(data); // a ClientResponse, or a failed task's stack trace
            }
            System.out.println("response to task " + r.getId() + ": state " + r.getState()
                    + ", progress " + r.getProgress() + ", data " + text);
        }
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server("0.0.0.0", Integer.parseInt(args[0]), "/", Collections.emptyMap(), Endpoint.class);
        server.start();
        System.out.println("serving ws://0.0.0.0:" + args[0] + "/connector/v1");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                handle(line.trim().split("\\s+"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Thread.sleep(Long.MAX_VALUE);
    }

    static void handle(String[] a) throws Exception {
        switch (a[0]) {
            case "query-snmp": {
                Map<ConfigParam, ParamValue> config = snmpV1(a.length > 3 ? a[3] : "public");
                config.put(ConfigParam.IP_ADDRESS, ConfigParam.IP_ADDRESS.getValidValue(a[1]));
                send(TaskTypeReferences.QUERY, new ClientRequest(Collections.singletonList(new SnmpParam(new OID(a[2]))), config));
                break;
            }
            case "query-snmp3": {
                Map<ConfigParam, ParamValue> config = new HashMap<>();
                config.put(ConfigParam.IP_ADDRESS, ConfigParam.IP_ADDRESS.getValidValue(a[1]));
                config.put(ConfigParam.SNMP_VERSION, ConfigParam.SNMP_VERSION.getValidValue(SnmpVersion.SNMP_V3.name()));
                config.put(ConfigParam.SNMP_USER, ConfigParam.SNMP_USER.getValidValue(a[3]));
                if (a.length > 4) {
                    config.put(ConfigParam.SNMP_AUTH_PASSWORD, ConfigParam.SNMP_AUTH_PASSWORD.getValidValue(a[4]));
                }
                if (a.length > 5) {
                    config.put(ConfigParam.SNMP_PRIV_PASSWORD, ConfigParam.SNMP_PRIV_PASSWORD.getValidValue(a[5]));
                }
                send(TaskTypeReferences.QUERY, new ClientRequest(Collections.singletonList(new SnmpParam(new OID(a[2]))), config));
                break;
            }
            case "query-http": {
                Map<ConfigParam, ParamValue> config = new HashMap<>();
                config.put(ConfigParam.IP_ADDRESS, ConfigParam.IP_ADDRESS.getValidValue(a[1]));
                HttpParam param = new HttpParam(new HttpRequest("GET", a[2], Collections.emptyMap(), new byte[0], null));
                send(TaskTypeReferences.QUERY, new ClientRequest(Collections.singletonList(param), config));
                break;
            }
            case "query-link": {
                Map<ConfigParam, ParamValue> config = snmpV1(a.length > 4 ? a[4] : "public");
                config.put(ConfigParam.IP_ADDRESS, ConfigParam.IP_ADDRESS.getValidValue(a[1]));
                config.put(ConfigParam.LINK_LOCAL_IP_ADDRESS, ConfigParam.LINK_LOCAL_IP_ADDRESS.getValidValue(a[2]));
                send(TaskTypeReferences.QUERY, new ClientRequest(Collections.singletonList(new SnmpParam(new OID(a[3]))), config));
                break;
            }
            case "discover": {
                long count = toLong(a[2]) - toLong(a[1]) + 1;
                discover(new IpRangeImpl(a[1], a[2]), count, a[3], a.length > 4 ? a[4] : "public");
                break;
            }
            case "discover-broadcast":
                discover(new BroadcastRangeImpl(a[1]), 1, a[2], a.length > 3 ? a[3] : "public");
                break;
            case "panel":
                send(TaskTypeReferences.REMOTE_PANEL, new HttpRequestDto(a[1], a[2], Collections.emptyMap(), new byte[0]).serialize());
                break;
            case "cancel":
                sendText(a[1]);
                break;
            case "ALL_TASKS":
            case "SHUTDOWN":
                sendText(a[0]);
                break;
            default:
                System.out.println(HELP);
        }
    }

    static Map<ConfigParam, ParamValue> snmpV1(String community) {
        Map<ConfigParam, ParamValue> config = new HashMap<>();
        config.put(ConfigParam.SNMP_VERSION, ConfigParam.SNMP_VERSION.getValidValue(SnmpVersion.SNMP_V1.name()));
        config.put(ConfigParam.SNMP_COMMUNITY, ConfigParam.SNMP_COMMUNITY.getValidValue(community));
        return config;
    }

    static void discover(AddressRange range, long count, String oid, String community) throws Exception {
        SnmpParam param = new SnmpParam(new OID(oid));
        send(TaskTypeReferences.DISCOVER, new ClientDiscoveryRequest(Collections.singletonList(range), count, 1000, 50,
                param, Collections.singletonList(param), snmpV1(community)));
    }

    static long toLong(String ip) {
        return InetAddresses.coerceToInteger(InetAddresses.forString(ip)) & 0xFFFFFFFFL;
    }

    static void send(TaskTypeReference type, Serializable data) throws Exception {
        String id = UUID.randomUUID().toString();
        for (Session session : SESSIONS) {
            if (session.isOpen()) {
                session.getBasicRemote().sendObject(new TaskData<>(id, type, data));
            }
        }
        System.out.println("sent task " + id + " (" + type + ") to " + SESSIONS.size() + " session(s)");
    }

    static void sendText(String text) throws Exception {
        for (Session session : SESSIONS) {
            if (session.isOpen()) {
                session.getBasicRemote().sendText(text);
            }
        }
        System.out.println("sent " + text + " to " + SESSIONS.size() + " session(s)");
    }
}
