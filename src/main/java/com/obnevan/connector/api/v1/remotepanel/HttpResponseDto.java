/*
 * Carries a web panel's answer back as a status code, headers and body bytes, converted to bytes
 * and back with serialize and deserialize.
 */
package com.obnevan.connector.api.v1.remotepanel;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;

/** A device's web panel answer; it travels as the bytes of its Java serialization. */
public final class HttpResponseDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int status;
    /**
     * When RemotePanelClient builds it, the map has one entry per header name, with repeated
     * values joined by CRLF.
     */
    private final Map<String, String> headers;
    /**
     * RemotePanelClient passes an empty array here when the response has no entity.
     */
    private final byte[] body;

    public HttpResponseDto(int status, Map<String, String> headers, byte[] body) {
        this.status = status;
        this.headers = headers;
        this.body = body;
    }

    public static HttpResponseDto deserialize(byte[] bytes) {
        return SerializationUtils.deserialize(bytes);
    }

    public byte[] serialize() {
        return SerializationUtils.serialize(this);
    }

    public int getStatus() {
        return status;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }
}
