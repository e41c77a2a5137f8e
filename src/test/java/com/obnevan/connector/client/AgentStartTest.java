/*
 * Starts real agents from temporary folders against the commanding server in TestSupport and
 * checks what start-up does. The tests cover the credentials an agent sends when it logs in, which
 * broken folders abort the start and with which cause, the rewriting of a plain proxy password
 * into an encrypted form, and the licence server lookup that a licence key triggers. The
 * commanding server lives for the whole class. Each test's agents are collected in a list and
 * stopped after that test, and the licence server property is cleared at the same time.
 */
package com.obnevan.connector.client;

import com.obnevan.connector.api.v1.AgentCredentials;
import com.obnevan.connector.api.v1.Constants;
import com.obnevan.connector.client.TestSupport.Commander;
import com.obnevan.connector.client.configuration.Configurator;
import com.obnevan.connector.client.util.AddressResolver;
import com.sun.net.httpserver.HttpServer;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.obnevan.connector.client.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Jobs 1-5: start, configuration, proxy password, activation, credentials. */
public class AgentStartTest {

    /**
     * Fresh root folder for each test; tests that need several agent folders take extra subfolders
     * with newFolder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds the agents started by start(Path) so stopAgents can stop them even after a failed
     * assertion; an agent whose start throws is never added.
     */
    private final List<AgentService> agents = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        Commander.start();
    }

    @AfterClass
    public static void stopServer() {
        Commander.stop();
    }

    @After
    public void stopAgents() {
        agents.forEach(AgentService::stop);
        // Cleared here so the value set by the licence test does not reach agents started by later
        // tests.
        System.clearProperty("license.server.url");
    }

    @Test
    public void startedAgentLogsInWithItsCredentials() throws Exception {
        start(folder(tmp.getRoot(), Commander.url, true, "remotePanel=true"));

        // Blocks until the agent's login reaches the commanding server, up to the wait set in
        // TestSupport, and fails if no login arrives.
        AgentCredentials credentials = Commander.credentials();
        assertEquals(CERTIFICATE, credentials.getCertificate());
        assertEquals(AddressResolver.getAddresses(), credentials.getLocalNetworks());
        assertEquals(AddressResolver.getLocalAddresses().get(Constants.AGENT_IP),
                credentials.getAdditionalParams().get(Constants.AGENT_IP));
        assertNotNull(credentials.getAdditionalParams().get(Constants.AGENT_HOSTNAME));
        // The remotePanel=true line that folder() wrote to agent.config comes back as this string
        // flag.
        assertEquals("true", credentials.getAdditionalParams().get(Constants.REMOTE_PANEL_ENABLED));
    }

    @Test
    public void invalidConfigurationStopsTheStart() throws Exception {
        // Each broken case gets its own subfolder and overwrites exactly one file that folder()
        // wrote, so the other files stay valid.
        Path loud = folder(tmp.newFolder(), Commander.url, true);
        write(loud, "logging.config", "level=LOUD");
        assertStartFails(loud, "Unable to configure logging. Stopping.");

        Path noServer = folder(tmp.newFolder(), Commander.url, true);
        // The key is server rather than the serverUrl that folder() writes, so the deployment file
        // lacks the entry that folder() normally supplies.
        write(noServer, "deployment.config", "server=" + Commander.url);
        assertStartFails(noServer, "Unable to configure. Stopping.");

        assertStartFails(folder(tmp.newFolder(), Commander.url, false), "Certificate not found. Stopping.");
    }

    @Test
    public void plainProxyPasswordIsReplacedByItsEncryptedForm() throws Exception {
        Path dir = folder(tmp.getRoot(), Commander.url, true);
        write(dir, "proxy.properties", "proxyPassword=secret");
        start(dir);
        // The file is read only after login, which relies on the rewrite having finished by then.
        Commander.credentials();

        Properties stored = new Properties();
        try (Reader reader = Files.newBufferedReader(dir.resolve("proxy.properties"))) {
            stored.load(reader);
        }
        assertNull(stored.getProperty("proxyPassword"));
        assertNotNull(stored.getProperty("proxyPasswordHash"));
        // A fresh Configurator on the same folder turns the stored hash back into the original
        // password.
        assertEquals("secret", new Configurator(dir).getAgentConfiguration().get().getProxyPassword());
    }

    @Test
    public void licenceKeyAsksTheLicenceServerForTheCertificate() throws Exception {
        // Synchronized because the HTTP handler thread appends while the test thread reads.
        List<String> paths = Collections.synchronizedList(new ArrayList<>());
        int port = freePort();
        // Licence server that refuses every request with 403 and records each requested path.
        HttpServer licenceServer = http("127.0.0.1", port, 403, "refused", paths);
        try {
            System.setProperty("license.server.url", "http://127.0.0.1:" + port);
            Path bare = folder(tmp.newFolder(), Commander.url, false);
            write(bare, "license", "key=abcd-efgh");
            // With no certificate file the agent has to ask the licence server, and the 403 shows
            // up in the cause's message.
            Throwable cause = assertStartFails(bare, null);
            assertTrue(cause.getMessage(), cause.getMessage().contains("403"));
            // The key abcd-efgh arrives as ABCDEFGH, with the hyphen removed and the letters
            // uppercased, under /connector/v1/.
            assertEquals(Collections.singletonList("/connector/v1/ABCDEFGH"), paths);

            Path certified = folder(tmp.newFolder(), Commander.url, true);
            write(certified, "license", "key=abcd-efgh");
            start(certified);
            assertEquals(CERTIFICATE, Commander.credentials().getCertificate());
            // Even with a certificate file the agent asks the licence server once more, and
            // despite the 403 it starts with the certificate from the file.
            assertEquals(2, paths.size());
        } finally {
            licenceServer.stop(0);
        }
    }

    /**
     * The agent is added only after run returns, so a failed start leaves nothing to stop.
     */
    private void start(Path dir) {
        AgentService agent = new AgentService(dir.toString());
        agent.run();
        agents.add(agent);
    }

    /** Start fails with a cause of the message (any message if null); returns the cause. */
    private Throwable assertStartFails(Path dir, String message) {
        try {
            start(dir);
        } catch (RuntimeException e) {
            assertNotNull(e.getCause());
            if (message != null) {
                assertEquals(message, e.getCause().getMessage());
            }
            return e.getCause();
        }
        // fail throws, so the return below is never reached.
        fail("agent started on " + dir);
        return null;
    }
}
