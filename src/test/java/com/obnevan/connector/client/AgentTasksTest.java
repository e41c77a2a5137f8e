/*
 * Runs one agent with the remote panel on, backed by the commanding server, two SNMP devices and
 * an HTTP page on loopback addresses. Each test sends tasks through the commanding server and
 * checks the responses. Everything is started once in startAgent and torn down in stopAgent, so
 * all tests share the agent and its websocket session and must not depend on their order. The
 * queries cover SNMP v1 and v3, HTTP with and without a body, an untrusted HTTPS certificate and a
 * silent address. Further tests cover discovery over an address range, remote panel forwarding,
 * cancelling, and a task module built with the remote panel off refusing a remote panel task.
 */
package com.obnevan.connector.client;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.obnevan.connector.api.v1.Constants;
import com.obnevan.connector.api.v1.TaskData;
import com.obnevan.connector.api.v1.TaskResponse;
import com.obnevan.connector.api.v1.remotepanel.HttpRequestDto;
import com.obnevan.connector.api.v1.remotepanel.HttpResponseDto;
import com.obnevan.connector.client.TestSupport.Commander;
import com.obnevan.connector.client.TestSupport.SnmpDevice;
import com.obnevan.connector.client.proxy.ClientWsProxyAdapter;
import com.obnevan.connector.client.task.TasksExecutorModule;
import com.obnevan.connector.client.task.UnableToStartTaskException;
import com.obnevan.envoy.api.client.ClientRequest;
import com.obnevan.envoy.api.client.ClientResponse;
import com.obnevan.envoy.api.client.discovery.ClientDiscoveryRequest;
import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.discovery.IpRangeImpl;
import com.obnevan.envoy.api.common.http.HttpParam;
import com.obnevan.envoy.api.common.http.HttpRequest;
import com.obnevan.envoy.api.common.http.HttpResponse;
import com.obnevan.envoy.api.common.snmp.SnmpParam;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.obnevan.connector.api.v1.TaskStateReferences.*;
import static com.obnevan.connector.api.v1.TaskTypeReferences.*;
import static com.obnevan.connector.client.TestSupport.*;
import static com.obnevan.envoy.api.common.ConfigParam.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 6-9: tasks sent to one running agent with the remote panel on. */
public class AgentTasksTest {

    /**
     * Class-wide folder because a single agent serves all tests; the keystore test also writes its
     * key file here.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Two SNMP devices on separate loopback addresses; the discovery test expects exactly these
     * two to answer.
     */
    private static SnmpDevice device2;
    private static SnmpDevice device4;
    /**
     * Page on port 80 at its own address, shared by the HTTP query and remote panel tests.
     */
    private static HttpServer panel;
    private static AgentService agent;

    @BeforeClass
    public static void startAgent() throws Exception {
        Commander.start();
        device2 = new SnmpDevice("device-2", "127.0.0.2");
        device4 = new SnmpDevice("device-4", "127.0.0.4");
        panel = http("127.0.0.3", 80, 200, "panel-page", new ArrayList<>());
        agent = start(folder(tmp.getRoot(), Commander.url, true, "remotePanel=true"));
        // Waits for the login so the commanding server holds the agent's session before any test
        // sends a task; send always uses the session of the last login.
        Commander.credentials();
    }

    @AfterClass
    public static void stopAgent() throws Exception {
        agent.stop();
        panel.stop(0);
        device2.close();
        device4.close();
        Commander.stop();
    }

    @Test
    public void snmpV1QueryReadsTheDevice() throws Exception {
        // run sends the task and waits through RUNNING responses, returning the first response in
        // any other state.
        TaskResponse<?> response = Commander.run(QUERY, snmpQuery(IP_ADDRESS, "127.0.0.2", SNMP_VERSION, "SNMP_V1"));
        assertEquals(SUCCEEDED, response.getState());
        // value unwraps the single value of the ClientResponse, here the name the device was built
        // with.
        assertEquals("device-2", value(response.getData()).toString());
    }

    @Test
    public void snmpV3QueryReadsTheDeviceOnlyWithTheUsersPasswords() throws Exception {
        // The auth password matches the one the device's user was created with; the response data
        // is printed if the state differs.
        TaskResponse<?> response = Commander.run(QUERY, v3Query("127.0.0.4", AUTH));
        assertEquals(String.valueOf(response.getData()), SUCCEEDED, response.getState());
        assertEquals("device-4", value(response.getData()).toString());

        // Same user and privacy password, but the device's user was created with a different auth
        // password, so the request is not answered as that user and the task ends FAILED.
        assertEquals(FAILED, Commander.run(QUERY, v3Query("127.0.0.4", "wrong-secret")).getState());
    }

    @Test
    public void httpQueryReadsThePage() throws Exception {
        TaskResponse<?> response = Commander.run(QUERY, httpQuery("127.0.0.3"));
        assertEquals(SUCCEEDED, response.getState());
        // The value of an HTTP query is an HttpResponse whose content bytes are the page body.
        assertEquals("panel-page", new String(((HttpResponse) value(response.getData())).getContent(), UTF_8));

        // Second server answering 204 with an empty body, to check that a reply without content
        // still succeeds and keeps its status.
        HttpServer empty = http("127.0.0.7", 80, 204, "", new ArrayList<>());
        try {
            response = Commander.run(QUERY, httpQuery("127.0.0.7"));
            assertEquals(String.valueOf(response.getData()), SUCCEEDED, response.getState());
            assertEquals(204, ((HttpResponse) value(response.getData())).getStatus());
        } finally {
            empty.stop(0);
        }
    }

    @Test
    public void httpQueryRefusesADeviceCertificateThatNothingTrusts() throws Exception {
        Path store = tmp.getRoot().toPath().resolve("device.p12");
        char[] password = "device".toCharArray();
        // keytool from the running JDK makes an RSA key pair in a PKCS12 store, with the IP as a
        // subject alternative name so the host name matches and only trust in the certificate is
        // in question.
        new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "device", "-keyalg", "RSA",
                "-dname", "CN=127.0.0.8", "-ext", "san=ip:127.0.0.8").inheritIO().start().waitFor();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and null random: the server only has to present its own key.
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.8", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        https.start();
        // Plain HTTP on port 80, where the query goes, redirects to the HTTPS server, so the
        // certificate is reached only if the redirect is followed.
        HttpServer redirect = HttpServer.create(new InetSocketAddress("127.0.0.8", 80), 0);
        redirect.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Location", "https://127.0.0.8/");
            exchange.sendResponseHeaders(301, -1);
            exchange.close();
        });
        redirect.start();
        try {
            // Nothing the agent trusts signed this certificate, so the task is expected to fail.
            assertEquals(FAILED, Commander.run(QUERY, httpQuery("127.0.0.8")).getState());
        } finally {
            redirect.stop(0);
            https.stop(0);
        }
    }

    @Test
    public void queryOfASilentDeviceFails() throws Exception {
        // Nothing listens on this address, so the query gets no answer and the failure data must
        // name the address.
        TaskResponse<?> response = Commander.run(QUERY, snmpQuery(IP_ADDRESS, "127.0.0.9"));
        assertEquals(FAILED, response.getState());
        assertTrue(String.valueOf(response.getData()).contains("127.0.0.9"));
    }

    @Test
    public void discoveryReportsTheAnsweringDevicesWithTheirParams() throws Exception {
        // send returns the task id at once, and untilEnd then gathers every RUNNING response plus
        // the final one.
        List<TaskResponse<?>> responses = Commander.untilEnd(
                Commander.send(DISCOVER, discovery("127.0.0.2", "127.0.0.6", 50)));
        Map<Object, String> found = new HashMap<>();
        for (TaskResponse<?> response : responses) {
            // Only ClientResponse data reports an answering device; responses with other data are
            // skipped.
            if (response.getData() instanceof ClientResponse) {
                // Keyed by the IP address in the response config, so each device appears once,
                // mapped to its name.
                found.put(configValue(response.getData(), IP_ADDRESS), value(response.getData()).toString());
            }
        }
        // Only the two SNMP devices in the range answer; the HTTP page's address and the unused
        // addresses stay out of the map.
        assertEquals(ImmutableMap.of("127.0.0.2", "device-2", "127.0.0.4", "device-4"), found);
        TaskResponse<?> last = responses.get(responses.size() - 1);
        assertEquals(SUCCEEDED, last.getState());
        // The final response must report full progress.
        assertEquals(1.0, last.getProgress(), 0.0);
    }

    @Test
    public void remotePanelForwardsTheRequestToTheDevice() throws Exception {
        // Remote panel task data is a serialized HttpRequestDto, and the reply data is a
        // serialized HttpResponseDto.
        byte[] request = new HttpRequestDto("GET", "http://127.0.0.3/", Collections.emptyMap(), new byte[0]).serialize();
        TaskResponse<?> response = Commander.run(REMOTE_PANEL, request);
        assertEquals(SUCCEEDED, response.getState());
        HttpResponseDto page = HttpResponseDto.deserialize((byte[]) response.getData());
        assertEquals(200, page.getStatus());
        assertEquals("panel-page", new String(page.getBody(), UTF_8));
    }

    @Test
    public void cancelStopsOneTaskOrAllTasks() throws Exception {
        // With interval 2000 the three-address discovery is expected to still be running when the
        // cancel arrives, so its final state is STOPPED.
        String one = Commander.send(DISCOVER, discovery("127.0.0.10", "127.0.0.12", 2000));
        // cancel sends the bare task id as a text message.
        Commander.cancel(one);
        assertEquals(STOPPED, Commander.last(one).getState());

        String two = Commander.send(DISCOVER, discovery("127.0.0.10", "127.0.0.12", 2000));
        String three = Commander.send(DISCOVER, discovery("127.0.0.13", "127.0.0.15", 2000));
        // Sending ALL_TASKS as the text stops both running discoveries.
        Commander.cancel(Constants.ALL_TASKS);
        assertEquals(STOPPED, Commander.last(two).getState());
        assertEquals(STOPPED, Commander.last(three).getState());
    }

    @Test(expected = UnableToStartTaskException.class)
    public void remotePanelTaskIsRefusedWhenTheRemotePanelIsOff() throws Exception {
        // The module is built directly with the remote panel flag false, so startTask must throw
        // the exception named in the test annotation.
        TasksExecutorModule module = new TasksExecutorModule(null, ClientWsProxyAdapter.get(), false);
        try {
            byte[] request = new HttpRequestDto("GET", "http://127.0.0.3/", Collections.emptyMap(), new byte[0]).serialize();
            module.startTask(new TaskData<>("panel", REMOTE_PANEL, request), null);
        } finally {
            // Runs in finally because the expected exception leaves the try block.
            module.stop();
        }
    }

    private static ClientRequest httpQuery(String address) {
        // GET of / with no headers and an empty body; the target host comes only from the
        // IP_ADDRESS config.
        HttpParam page = new HttpParam(new HttpRequest("GET", "/", Collections.emptyMap(), new byte[0], null));
        return new ClientRequest(Collections.<Param>singletonList(page), config(IP_ADDRESS, address));
    }

    private static ClientRequest v3Query(String address, String authPassword) {
        // v3 config with the device's user and privacy password, and the auth password under test.
        return snmpQuery(IP_ADDRESS, address, SNMP_VERSION, "SNMP_V3",
                SNMP_USER, USER, SNMP_AUTH_PASSWORD, authPassword, SNMP_PRIV_PASSWORD, PRIV);
    }

    private static ClientDiscoveryRequest discovery(String from, String to, long interval) {
        // Iterables.size counts the addresses in the range, e.g. three for a range of three
        // consecutive addresses. SYS_OBJECT_ID is passed on its own, and SYS_NAME is the only
        // requested param, with SNMP v1 config.
        IpRangeImpl range = new IpRangeImpl(from, to);
        return new ClientDiscoveryRequest(Collections.singletonList(range), Iterables.size(range), 1000, interval,
                new SnmpParam(SYS_OBJECT_ID), Collections.<Param>singletonList(new SnmpParam(SYS_NAME)),
                config(SNMP_VERSION, "SNMP_V1"));
    }
}
