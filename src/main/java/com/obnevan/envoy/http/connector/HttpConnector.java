/*
 * Sends HTTP GET, POST and PUT requests described by HttpParam values to one host taken from the
 * config. Each reply becomes an HttpResponse holding the body bytes, content type, status code and
 * headers. The constructor builds one pooled Apache HttpClient, with the SSL setup and a
 * follow-all-redirects strategy, and it serves every call until shutdown closes it. For each
 * parameter, getRequest maps the method name to a RequestType that builds the Apache request, and
 * translateResponse reads the reply. Any failure ends the whole call as a NoResponseException.
 */
package com.obnevan.envoy.http.connector;

import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.Bytes;
import com.obnevan.envoy.api.client.Connector;
import com.obnevan.envoy.api.client.ConnectorResult;
import com.obnevan.envoy.api.client.HostnameResolver;
import com.obnevan.envoy.api.client.NoResponseException;
import com.obnevan.envoy.api.common.ConfigParam;
import com.obnevan.envoy.api.common.Param;
import com.obnevan.envoy.api.common.ParamValue;
import com.obnevan.envoy.api.common.http.HttpParam;
import com.obnevan.envoy.api.common.http.HttpRequest;
import com.obnevan.envoy.api.common.http.HttpResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpMessage;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;

public class HttpConnector implements Connector<HttpRequest, HttpResponse> {

    /**
     * Builds the Apache request for one HttpRequest; each RequestType constant supplies one as a
     * lambda.
     */
    private interface RequestProvider {
        HttpRequestBase getRequest(HttpRequest request);
    }

    /**
     * The supported methods; a constant's name is matched against the request's method string.
     */
    private enum RequestType {
        GET(request -> {
            HttpGet req = new HttpGet(request.getPath());
            configureHeaders(req, request.getHeaders());
            return req;
        }),
        /**
         * POST and PUT send the request content as a body, while GET sends none.
         */
        POST(request -> {
            HttpPost req = new HttpPost(request.getPath());
            configureHeaders(req, request.getHeaders());
            req.setEntity(prepareEntity(request));
            return req;
        }),
        PUT(request -> {
            HttpPut req = new HttpPut(request.getPath());
            configureHeaders(req, request.getHeaders());
            req.setEntity(prepareEntity(request));
            return req;
        });

        private RequestProvider provider;

        /**
         * Wraps the raw content bytes as the body. Content-Length comes from the array length, so
         * an empty array gives 0, and the media type string becomes the Content-Type.
         */
        private static BasicHttpEntity prepareEntity(HttpRequest request) {
            BasicHttpEntity entity = new BasicHttpEntity();
            entity.setContent(new ByteArrayInputStream(request.getContent()));
            entity.setContentLength(request.getContent().length);
            entity.setContentType(request.getMediaType());
            return entity;
        }

        /**
         * A null header map adds nothing. addHeader appends, so headers that share a name are all
         * sent.
         */
        private static void configureHeaders(HttpMessage request, Map<String, String> headers) {
            if (headers != null) {
                headers.forEach(request::addHeader);
            }
        }

        RequestType(RequestProvider provider) {
            this.provider = provider;
        }

        /**
         * Matching ignores case, so "post" and "POST" both give POST, and an unknown name such as
         * "DELETE" gives null.
         */
        public static RequestType getByName (String name) {
            return Arrays.stream(RequestType.values())
                    .filter(r -> r.name().equalsIgnoreCase(name))
                    .findFirst()
                    .orElse(null);
        }
    }

    /**
     * Milliseconds: 10 s both for waiting on a pooled connection and for socket reads, 3 s for
     * connecting.
     */
    private static final int TIMEOUT = 10_000;
    private static final int CONNECT_TIMEOUT = 3_000;

    private static final Logger LOGGER = Logger.getLogger(HttpConnector.class.getName());

    private final CloseableHttpClient httpClient;

    public HttpConnector() {
        HttpClientBuilder httpClientBuilder = HttpClients.custom();
        // Caps the pool at 100 connections across all hosts.
        httpClientBuilder.setMaxConnTotal(100);
        initializeSsl(httpClientBuilder);

        // Returning true makes redirects followed for every method, not only GET and HEAD.
        httpClientBuilder.setRedirectStrategy(new DefaultRedirectStrategy() {
            @Override
            protected boolean isRedirectable(final String method) {
                return true;
            }
        });
        httpClient = httpClientBuilder.build();
    }

    @Override
    public Collection<Param<HttpRequest, HttpResponse>> getSupported(Collection<Param> params) {
        // ImmutableSet.copyOf drops duplicates and throws on null elements, and only HttpParam
        // instances pass the filter.
        return ImmutableSet.copyOf(params).stream()
                .filter(HttpParam.class::isInstance).map(HttpParam.class::cast).collect(Collectors.toSet());
    }

    @Override
    public ConnectorResult<HttpRequest, HttpResponse> retrieveParameters(
            Collection<? extends Param<HttpRequest, HttpResponse>> params,
            Map<ConfigParam, ParamValue> configParams) throws NoResponseException {
        Map<Param<HttpRequest, HttpResponse>, ParamValue<HttpResponse>> result = new HashMap<>();

        // One host, resolved from the config, serves every parameter in this call.
        HttpHost host = new HttpHost(HostnameResolver.getFromConfig(configParams));
        // Parameters are fetched one after another on the calling thread.
        for (Param<HttpRequest, HttpResponse> p : params) {
            try {
                HttpRequest parameter = p.getParameter();

                RequestConfig requestConfig = RequestConfig.custom()
                        .setConnectionRequestTimeout(TIMEOUT)
                        .setConnectTimeout(CONNECT_TIMEOUT)
                        .setSocketTimeout(TIMEOUT)
                        .build();

                HttpRequestBase request = getRequest(parameter);
                request.setConfig(requestConfig);

                // Using translateResponse as a response handler lets the client consume the body
                // and release the connection once the handler returns.
                HttpResponse response = httpClient.execute(host, request, this::translateResponse);

                result.put(p, p.getValidValue(response));
            } catch (Exception e) {
                // Any failure, including an unsupported method from getRequest, discards the
                // values gathered for earlier parameters. It is reported as a NoResponseException
                // naming only the host, and the cause goes to the FINE log.
                LOGGER.log(Level.FINE, e.getMessage(), e);
                throw new NoResponseException("No response from address: " + host.toHostString());
            }
        }

        return new ConnectorResult<>(result, configParams);
    }

    private static void initializeSsl(HttpClientBuilder httpClientBuilder) {
        SSLContextBuilder builder = new SSLContextBuilder();
        httpClientBuilder.setSSLHostnameVerifier(SSLConnectionSocketFactory.getDefaultHostnameVerifier());

        try {
            // false: a certificate is trusted only when the default trust store trusts it
            builder.loadTrustMaterial(null, (x509Certificates, s) -> false);

            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
                    builder.build(),
                    SSLConnectionSocketFactory.getDefaultHostnameVerifier()
            );
            // The default socket factory is replaced only if the SSL context builds. If it fails,
            // the builder keeps its defaults and the warning below is logged.
            httpClientBuilder.setSSLSocketFactory(sslsf);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception setting custom SSL trust strategy, https connections may fail", e);
        }
    }

    private HttpResponse translateResponse(org.apache.http.HttpResponse resp) throws IOException {
        List<Byte> res = new LinkedList<>();

        // A response without an entity is read as an empty body.
        InputStream content = resp.getEntity() != null ? resp.getEntity().getContent() : new ByteArrayInputStream(new byte[0]);
        byte[] buf = new byte[4096];
        while (true) {
            int read = content.read(buf);

            // Reading stops at end of stream (-1) and also on a zero-byte read.
            if (read <= 0) {
                break;
            }

            // Bytes are boxed one by one into the list, and Bytes.toArray unboxes them into an
            // array afterwards.
            for (int i = 0; i < read; i++) {
                res.add(buf[i]);
            }
        }

        // Repeated header names merge into one entry with the values joined by CRLF: two
        // Set-Cookie headers "a" and "b" give "a\r\nb".
        Map<String, String> headers = Arrays.stream(resp.getAllHeaders()).collect(Collectors.toMap(
                Header::getName,
                Header::getValue,
                (s, s2) -> s + "\r\n" + s2
        ));
        // The content type is null when there is no entity or the entity has no Content-Type.
        return new HttpResponse(Bytes.toArray(res),
                resp.getEntity() != null && resp.getEntity().getContentType() != null ? resp.getEntity().getContentType().getValue() : null,
                resp.getStatusLine().getStatusCode(),
                headers
        );
    }

    @Override
    public void shutdown() {
        try {
            // Closing the client releases its pooled connections.
            httpClient.close();
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Exception closing the HTTP client", e);
        }
    }

    /**
     * An unsupported method throws a RuntimeException, which retrieveParameters turns into a
     * NoResponseException.
     */
    private static HttpRequestBase getRequest(HttpRequest request) {
        RequestType requestType = RequestType.getByName(request.getMethod());
        if (requestType != null) {
            return requestType.provider.getRequest(request);
        } else {
            throw new RuntimeException("Unsupported request type: " + request.getMethod());
        }
    }
}
