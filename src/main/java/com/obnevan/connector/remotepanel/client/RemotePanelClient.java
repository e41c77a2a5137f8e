/*
 * Replays an HttpRequestDto through one shared Apache HttpClient and packs the device's reply into
 * an HttpResponseDto.
 */
package com.obnevan.connector.remotepanel.client;

import com.obnevan.connector.api.v1.remotepanel.HttpRequestDto;
import com.obnevan.connector.api.v1.remotepanel.HttpResponseDto;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/** Forwards a request to a device's web panel and returns its answer. */
public class RemotePanelClient {

    /**
     * One default client lives as long as this object, so its connection pool is reused across
     * calls.
     */
    private final CloseableHttpClient httpClient = HttpClients.createDefault();

    public HttpResponseDto execute(HttpRequestDto request) throws IOException {
        // RequestBuilder.create accepts any method name, so the method string from the DTO is
        // passed through unchanged.
        RequestBuilder builder = RequestBuilder.create(request.getMethod()).setUri(request.getUrl());
        if (request.getHeaders() != null) {
            // Each map entry becomes one request header; a null header map or a null body leaves
            // them out.
            request.getHeaders().forEach(builder::addHeader);
        }
        if (request.getBody() != null) {
            builder.setEntity(new ByteArrayEntity(request.getBody()));
        }
        // The response handler reads the status, headers and body inside execute, and the client
        // then releases the connection. Headers with the same name are merged with a CRLF between
        // their values, so two Set-Cookie headers a and b become one entry; a response with no
        // entity gets an empty body.
        return httpClient.execute(builder.build(), response -> new HttpResponseDto(
                response.getStatusLine().getStatusCode(),
                Arrays.stream(response.getAllHeaders()).collect(Collectors.toMap(
                        Header::getName, Header::getValue, (s, s2) -> s + "\r\n" + s2)),
                response.getEntity() != null ? EntityUtils.toByteArray(response.getEntity()) : new byte[0]));
    }
}
