/*
 * Fetches the agent's certificate bundle using a license key and unpacks it into the configuration
 * directory. downloadCertificate reads the key from the license file, and downloadAgentConfig and
 * download turn it into a server address and issue an HTTP GET. That request goes through a client
 * that buildClient configures from the proxy and SSL settings. extractConfiguration then writes
 * the returned zip entries and deletes the license file. keyFileExists and certificateExists let
 * the caller decide whether to download and whether it may continue.
 */
package com.obnevan.connector.client.configuration;

import com.obnevan.keyutil.AddressInfo;
import com.obnevan.keyutil.KeyUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;

public final class ConfigurationDownloader {

    public static final String KEY_FILE = "license";
    /**
     * The downloaded archive must hold exactly this many entries, or extraction fails.
     */
    public static final int ZIP_ENTRIES_COUNT = 2;
    /**
     * Request header that carries the agent version on every download request.
     */
    public final static String CLIENT_VERSION_HEADER = "Agent-version";

    private static final Logger LOGGER = Logger.getLogger(ConfigurationDownloader.class.getName());

    private final Path configurationDirectory;
    private final String agentVersion;

    public ConfigurationDownloader(Path configurationDirectory, String agentVersion) {
        this.configurationDirectory = configurationDirectory;
        this.agentVersion = agentVersion;
    }

    public boolean keyFileExists(){
        return Files.exists(configurationDirectory.resolve(KEY_FILE));
    }

    public boolean certificateExists(){
        return Files.exists(configurationDirectory.resolve("certificate"));
    }

    public void downloadCertificate(AgentConfiguration proxyConfiguration){
        Path configFile = configurationDirectory.resolve(KEY_FILE);
        byte[] agentConfiguration = downloadAgentConfig(configFile, proxyConfiguration);
        // A null result means the download failed but an older certificate is still present, so
        // that certificate is kept and the license file stays for the next start.
        if ( agentConfiguration != null ) {
            extractConfiguration(configFile, agentConfiguration);
        }
    }

    private void extractConfiguration(Path configFile, byte[] agentConfiguration) {
        try {
            ZipInputStream zipStream = new ZipInputStream(new ByteArrayInputStream(agentConfiguration));
            ZipEntry entry = null;
            int entriesCount = 0;
            Path baseDirectory = configurationDirectory.toAbsolutePath().normalize();
            while((entry = zipStream.getNextEntry()) != null){
                // Each entry name is resolved against the normalized base directory; names whose
                // .. parts climb out, absolute names, and names that point at the directory itself
                // are rejected before anything is written for that entry.
                Path target = baseDirectory.resolve(entry.getName()).normalize();
                if (!target.startsWith(baseDirectory) || target.equals(baseDirectory)) {
                    throw new IOException("Configuration archive entry is outside the configuration directory: " + entry.getName());
                }
                FileOutputStream file = new FileOutputStream(target.toFile());
                BufferedOutputStream bos = new BufferedOutputStream(file);
                byte[] buffer = new byte[2048];
                int size = buffer.length;
                while ((size = zipStream.read(buffer, 0, size)) != -1) {
                    bos.write(buffer, 0, size);
                }
                bos.flush();
                bos.close();
                entriesCount++;
            }
            // The count is checked only after all entries are written, so a bad archive leaves its
            // files on disk but keeps the license file, since the delete below is skipped.
            if(entriesCount != ZIP_ENTRIES_COUNT){
                throw new RuntimeException("Configuration archive is invalid. File count doesn't match.");
            }
            zipStream.close();
            LOGGER.info("Removing key file");
            Files.delete(configFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private byte[] downloadAgentConfig(Path configFile, AgentConfiguration agentConfiguration) {
        try {
            // Only the text after the first = is the key, so key=ABC yields ABC; with no = the
            // indexOf result is -1, and the whole file content is used.
            String fileContent = new String(Files.readAllBytes(configFile));
            String key = KeyUtil.normalizeKey(fileContent.substring(fileContent.indexOf("=") + 1));
            LOGGER.info("Downloading certificates for license key.");
            return download(key, agentConfiguration);
        } catch (Exception e) {
            // A failed download is fatal only when no certificate exists yet; otherwise the
            // existing one is reused.
            if(certificateExists()){
                LOGGER.log(Level.WARNING, "Error downloading agent certificates", e);
                return null;
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    private byte[] download(String key, AgentConfiguration agentConfiguration){
        try {
            AddressInfo address = KeyUtil.getAddress(key);
            HttpClient client = buildClient(agentConfiguration);
            LOGGER.fine("Connecting to: " + address.getUrlString());
            // The key selects both the server, through KeyUtil.getAddress, and the resource path,
            // giving <server>/connector/v1/<key>.
            HttpGet request = new HttpGet(address.getUrlString() + "/connector/v1" + "/" + key);
            return client.execute(request, response -> {
                int statusCode = response.getStatusLine().getStatusCode();
                // Any 2xx status returns the body as the archive bytes; any other status fails
                // with the response body text in the message, or UNKNOWN when there is no body.
                if(statusCode >= 200 && statusCode < 300){
                    return IOUtils.toByteArray(response.getEntity().getContent());
                } else {
                    String error = "UNKNOWN";
                    if(response.getEntity() != null && response.getEntity().getContent() != null){
                        error = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
                    }
                    throw new RuntimeException("Invalid response code " + statusCode + ": " + error);
                }
            });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private HttpClient buildClient(AgentConfiguration agentConfiguration) {
        HttpClientBuilder clientBuilder = HttpClientBuilder.create();
        // Trust-all mode accepts any server certificate and hostname; if the SSL context cannot be
        // built, a warning is logged and the default SSL setup remains.
        if(AgentConfiguration.isSslTrustAll(agentConfiguration)){
            try {
                clientBuilder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
                SSLContext sslCtx = SSLContextBuilder.create().loadTrustMaterial(TrustAllStrategy.INSTANCE).build();
                SSLConnectionSocketFactory connectionFactory = new SSLConnectionSocketFactory(sslCtx, NoopHostnameVerifier.INSTANCE);
                clientBuilder.setSSLSocketFactory(connectionFactory);
            } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
                LOGGER.log(Level.WARNING, "Exception configuring SSL support", e);
            }
        }
        if (AgentConfiguration.isProxyEnabled(agentConfiguration)) {
            LOGGER.info(() -> "Connecting via proxy: " + agentConfiguration.getProxyHost());
            HttpHost proxyHost = HttpHost.create(agentConfiguration.getProxyHost());
            clientBuilder.setProxy(proxyHost);
            if (AgentConfiguration.isProxyAuthRequired(agentConfiguration)) {
                CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                // Credentials are scoped to the proxy host only, so they are offered for proxy
                // authentication and not to the target server.
                credentialsProvider.setCredentials(
                        new AuthScope(proxyHost),
                        new UsernamePasswordCredentials(
                                agentConfiguration.getProxyUser(),
                                agentConfiguration.getProxyPassword()));
                clientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                clientBuilder.setProxyAuthenticationStrategy(ProxyAuthenticationStrategy.INSTANCE);
            }
        }
        // Thirty seconds, in milliseconds, used for both the connect timeout and the socket read
        // timeout.
        int timeout = 30000;
        RequestConfig requestConfig = RequestConfig.custom()
                .setSocketTimeout(timeout)
                .setConnectTimeout(timeout)
                .build();
        // LaxRedirectStrategy follows redirects for the download, and the interceptor is added
        // first so every request, redirected ones included, carries the version header.
        return clientBuilder
                .setRedirectStrategy(new LaxRedirectStrategy())
                .setDefaultRequestConfig(requestConfig)
                .addInterceptorFirst((HttpRequestInterceptor)this::getRequestInterceptor)
                .build();
    }

    /**
     * Falls back to UNKNOWN-WEBSOCKET when the package manifest gave no implementation version and
     * agentVersion is therefore null.
     */
    private void getRequestInterceptor(HttpRequest request, HttpContext context) {
        String version = agentVersion != null ? agentVersion : "UNKNOWN-WEBSOCKET";
        request.addHeader(CLIENT_VERSION_HEADER, version);
    }

}
