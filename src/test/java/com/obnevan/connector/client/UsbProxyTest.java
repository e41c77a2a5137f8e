/*
 * Checks that tasks sent by the Commander reach SNMP devices through the proxy agent and the
 * client agent joined to it. Setup starts the Commander, one SNMP device, a proxy agent pointed at
 * the Commander's URL, then a client agent pointed at the proxy's local websocket port, and waits
 * until the client has joined. All three tests share the static fields set there and check each
 * answer's state, IP_ADDRESS and LINK_LOCAL_IP_ADDRESS.
 */
package com.obnevan.connector.client;

import com.obnevan.connector.api.v1.Constants;
import com.obnevan.connector.api.v1.TaskResponse;
import com.obnevan.connector.client.TestSupport.Commander;
import com.obnevan.connector.client.TestSupport.SnmpDevice;
import com.obnevan.connector.client.proxy.ClientWsProxyBootstrap;
import com.obnevan.connector.client.util.AddressResolver;
import com.obnevan.envoy.api.client.ClientResponse;
import com.obnevan.envoy.api.client.discovery.ClientDiscoveryRequest;
import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.discovery.IpRangeImpl;
import com.obnevan.envoy.api.common.snmp.SnmpParam;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.obnevan.connector.api.v1.TaskStateReferences.*;
import static com.obnevan.connector.api.v1.TaskTypeReferences.*;
import static com.obnevan.connector.client.TestSupport.*;
import static com.obnevan.envoy.api.common.ConfigParam.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 10-11: a USB proxy agent forwards link-local tasks to the proxy client agent connected to it. */
public class UsbProxyTest {

    /**
     * One temporary root for the class: each agent gets its own subfolder from newFolder, and
     * JUnit deletes the tree after the last test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static SnmpDevice device;
    private static AgentService proxy;
    private static AgentService client;
    /** The client's AGENT_IP as the proxy picks it. */
    private static String agentIp;

    @BeforeClass
    public static void startAgents() throws Exception {
        Commander.start();
        device = new SnmpDevice("device-2", "127.0.0.2");
        proxy = start(folder(tmp.newFolder(), Commander.url, true, "usbProxyEnabled=true"));
        Commander.credentials();
        client = start(folder(tmp.newFolder(), "ws://127.0.0.1:" + ClientWsProxyBootstrap.PORT, false,
                "usbProxyClientMode=true", "usbNetwork=127.255.255.255"));
        agentIp = Arrays.stream(AddressResolver.getLocalAddresses().get(Constants.AGENT_IP).split(","))
                .filter(ip -> !ip.startsWith("169.254")).sorted().findFirst().orElse("127.0.0.1");
        // Polls every 200 ms for at most 20 seconds. At the deadline, setup goes on without error,
        // so a client that never joined shows up as failing tests.
        long end = System.currentTimeMillis() + 20_000;
        while (String.valueOf(linkLocalQuery("127.0.0.2").getData()).contains("Session assigned")
                && System.currentTimeMillis() < end) {
            Thread.sleep(200); // the client agent has not joined the proxy yet
        }
    }

    @AfterClass
    public static void stopAgents() throws Exception {
        client.stop();
        proxy.stop();
        device.close();
        Commander.stop();
    }

    @Test
    public void linkLocalQueryIsAnsweredThroughTheClientAgent() throws Exception {
        TaskResponse<?> response = linkLocalQuery("127.0.0.2");
        // The data text is the assertion message, so a failed state prints what the task returned.
        assertEquals(String.valueOf(response.getData()), SUCCEEDED, response.getState());
        assertEquals("device-2", value(response.getData()).toString());
        // The answer must carry the client agent's address and the queried device's address.
        assertEquals(agentIp, configValue(response.getData(), IP_ADDRESS));
        assertEquals("127.0.0.2", configValue(response.getData(), LINK_LOCAL_IP_ADDRESS));
    }

    @Test
    public void linkLocalQueryOfASilentDeviceFails() throws Exception {
        TaskResponse<?> response = linkLocalQuery("127.0.0.9");
        assertEquals(FAILED, response.getState());
        assertTrue(String.valueOf(response.getData()).contains("127.0.0.9"));
    }

    @Test
    public void discoveryOfTheClientAgentIsForwardedAsABroadcastBeforeTheLocalOneEnds() throws Exception {
        try (SnmpDevice broadcastDevice = new SnmpDevice("device-7", "127.0.0.7", "127.255.255.255")) {
            List<TaskResponse<?>> responses = Commander.untilEnd(Commander.send(DISCOVER, new ClientDiscoveryRequest(
                    Arrays.asList(new IpRangeImpl(agentIp, agentIp), new IpRangeImpl("127.0.0.2", "127.0.0.2")), 2, 200, 500,
                    new SnmpParam(SYS_OBJECT_ID), Collections.<Param>singletonList(new SnmpParam(SYS_NAME)),
                    Collections.emptyMap())));
            // Only ClientResponse data is counted. Two are expected, and only the device-7 one is
            // checked field by field.
            List<Serializable> found = responses.stream().map(TaskResponse::getData)
                    .filter(ClientResponse.class::isInstance).collect(Collectors.toList());
            assertEquals(2, found.size());
            // get() throws if no device-7 answer arrived, so the test errors rather than fails.
            Serializable forwarded = found.stream().filter(r -> "device-7".equals(value(r).toString())).findFirst().get();
            assertEquals(agentIp, configValue(forwarded, IP_ADDRESS));
            assertEquals("127.0.0.7", configValue(forwarded, LINK_LOCAL_IP_ADDRESS));
            assertEquals(SUCCEEDED, responses.get(responses.size() - 1).getState());
        }
    }

    /**
     * Sends an SNMP QUERY for the given link-local device, addressed to the client agent by
     * agentIp. Setup also calls this to poll for the join.
     */
    private static TaskResponse<?> linkLocalQuery(String device) throws Exception {
        return Commander.run(QUERY, snmpQuery(IP_ADDRESS, agentIp, LINK_LOCAL_IP_ADDRESS, device));
    }
}
