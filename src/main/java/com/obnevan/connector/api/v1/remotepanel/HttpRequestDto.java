/*
 * Carries one HTTP request for RemotePanelClient: the method name, URL, header map and raw body
 * bytes. serialize and deserialize convert it to bytes and back.
 */
package com.obnevan.connector.api.v1.remotepanel;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;

/** A request for a device's web panel; it travels as the bytes of its Java serialization. */
public final class HttpRequestDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String method;
    private final String url;
    private final Map<String, String> headers;
    private final byte[] body;

    public HttpRequestDto(String method, String url, Map<String, String> headers, byte[] body) {
        this.method = method;
        this.url = url;
        // Headers and body are stored as passed and may be null; RemotePanelClient checks both for
        // null before using them.
        this.headers = headers;
        this.body = body;
    }

    /**
     * Reads back bytes made by serialize; the result type comes from the return type, so bytes of
     * some other serialized class fail with ClassCastException.
     */
    public static HttpRequestDto deserialize(byte[] bytes) {
        return SerializationUtils.deserialize(bytes);
    }

    public byte[] serialize() {
        return SerializationUtils.serialize(this);
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }
}
